/*
 * Hosts the app's single-activity shell: a toolbar, a navigation drawer and a fragment container
 * that each screen is swapped into. Drawer picks arrive through onNavigationDrawerItemSelected,
 * which clears the back stack and replaces the container's fragment. onBackPressed walks that back
 * stack, falls back to Home, and then needs a second press to exit. The launch intent and later
 * intents both pass through handleIntent, which can show a push-message dialog and open a merchant
 * list or promotion detail from deep-link extras. A lazily opened SQLite database and a lazily
 * initialised image loader are kept in static fields for all callers, and onDestroy closes the
 * database and clears its field.
 */
package com.galvadex.cityexplorer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvadex.cex.database.DatabaseManager;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.model.FilterOption;
import com.galvadex.cex.utils.AppState;
import com.galvadex.cex.utils.FontUtils;
import com.galvadex.cex.utils.ImageUtils;
import com.galvadex.cex.utils.SettingsStore;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Activity that owns the toolbar, the drawer fragment and the R.id.container slot, and receives
 * drawer picks as the drawer fragment's callback.
 */
@SuppressLint("NewApi")
public class Activity_Base extends AppCompatActivity
        implements Fragment_NavigationDrawer.NavigationDrawerCallbacks {

    /**
     * Drawer fragment looked up in onCreate; onPostCreate depends on it already being set.
     */
    private Fragment_NavigationDrawer drawerFragment;
    /**
     * Shared by all instances and static callers; null until the first getDatabase call and again
     * after onDestroy.
     */
    private static SQLiteDatabase database;
    /**
     * Cached library singleton, set by the first getImageLoader call.
     */
    private static com.nostra13.universalimageloader.core.ImageLoader imageLoader;

    /**
     * True during the 2000 ms window after the first back press on Home.
     */
    private boolean backPressArmed = false;
    /**
     * Static flag set back to false when the user exits through back; nothing in this class sets
     * it to true.
     */
    public static boolean homeSettingsLoaded = false;
    /**
     * Tag of the visible screen, compared with "Home" in onBackPressed; this class only reads it.
     */
    public static String currentScreen = "";

    /**
     * Per-instance string from Class.toString, e.g. "class
     * com.galvadex.cityexplorer.Activity_Base" for this class itself.
     */
    public final String className = getClass().toString();

    /**
     * Opens the database through DatabaseManager on first use and returns the cached handle
     * afterwards; once onDestroy nulls the field, the next call opens it again.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        if (database == null) {
            database = DatabaseManager.getDatabase(context);
        }
        return database;
    }

    /**
     * Moves the push subscription to the GlobalAndroid topic once and stores that choice, so later
     * launches do nothing here. A stored "GlobalUAT" leads to unsubscribing GlobalUAT, subscribing
     * GlobalAndroid and saving it; a stored "GlobalAndroid" skips the whole block.
     */
    private void registerChannel(){
        String chnl = SettingsStore.getPushChannel(this);

        // The empty check is already covered by the inequality, so the condition amounts to "not
        // yet on GlobalAndroid".
        if (chnl.equals("") || !chnl.equals("GlobalAndroid")) {
            if (!chnl.equals("")) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(chnl);    // unsubscribe from old channel
            }
            else {
                // With no stored channel there is no name to drop, so both Global and GlobalUAT
                // are unsubscribed.
                FirebaseMessaging.getInstance().unsubscribeFromTopic("Global");
                FirebaseMessaging.getInstance().unsubscribeFromTopic("GlobalUAT");
            }

            // subscribe to new channel
            FirebaseMessaging.getInstance().subscribeToTopic("GlobalAndroid");

            // save new channel
            SettingsStore.setPushChannel(this, "GlobalAndroid");
            Log.i("chnl", "GlobalAndroid");
        }
    }

    /**
     * Reads push and deep-link extras, each defaulting to an empty string when absent. A non-empty
     * push_text shows the message dialog; independently, an outlet id or else a promotion id opens
     * the matching screen over Home, so one intent can do both.
     */
    private void handleIntent(Intent intent) {
        String pushTitle = intent.getExtras().getString("push_title", ""); // dialog title
        final String pushText = intent.getExtras().getString("push_text", ""); // dialog content
        final String pushItemId = intent.getExtras().getString("push_item_id", "");
        final String pushImage = intent.getExtras().getString("push_item_img", "");
        final String pushFeedId = intent.getExtras().getString("push_feed_id", "");

        final String URLpromoId = intent.getExtras().getString("url_scheme_promo_id","");
        final String URLoutletId = intent.getExtras().getString("url_scheme_outlet_id","");
        final String URLoutletType = intent.getExtras().getString("url_scheme_type","");


        Log.i("on new intent",URLoutletId);
        // Only the message text decides whether a dialog appears; title, image and ids are
        // optional.
        if(pushText.length() > 0 ){
            final Dialog pushDialog = new Dialog(Activity_Base.this);
            pushDialog.setContentView(R.layout.custom_push_dialog);
            // Not cancelable, so the dialog closes only through its buttons.
            pushDialog.setCancelable(false);
            LayoutParams pushDialogParams = pushDialog.getWindow().getAttributes();
            pushDialogParams.width = LayoutParams.MATCH_PARENT;

            TextView dialogTitle = (TextView)pushDialog.findViewById(R.id.push_dialog_title);
            // An empty title falls back to the app name.
            dialogTitle.setText(pushTitle.equals("") ? getResources().getString(R.string.app_name) : pushTitle);

            TextView contentText = (TextView)pushDialog.findViewById(R.id.push_dialog_msg);
            contentText.setText(pushText);

            Button pushBtn1 = (Button)pushDialog.findViewById(R.id.push_dialog_btn1);
            Button pushBtn2 = (Button)pushDialog.findViewById(R.id.push_dialog_btn2);

            // The image loads asynchronously with Picasso only when a URL was sent; otherwise the
            // image view is left as laid out.
            if(!pushImage.equals("")){
                ImageView dialogImage = (ImageView)pushDialog.findViewById(R.id.push_dialog_img);
                com.squareup.picasso.Picasso.with(this).load(pushImage).into(dialogImage);
            }

            // Both the feed id and the item id are needed to open a detail screen; with either one
            // missing the dialog offers only Ok.
            if(pushItemId.length() > 0  && pushFeedId.length() > 0){
                pushBtn1.setText("Dismiss");
                pushBtn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pushDialog.dismiss();
                    }
                });

                pushBtn2.setText("Show");
                pushBtn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pushDialog.dismiss();
                        // Uses add rather than replace, so HomeFragment stays in the container but
                        // hidden, and popping the entry named Home shows it again.
                        getSupportFragmentManager()
                                .beginTransaction()
                                .hide(HomeFragment.getInstance())
                                .addToBackStack("Home")
                                .add(R.id.container, PromotionDetailsFragment.newInstanceForItem("City Explorer", pushFeedId, pushItemId),"Detail")
                                .commit();

                        Log.i("test1","success id : "+pushItemId);

                    }
                });
            }
            else{
                // The first button is hidden and the second becomes a plain Ok.
                pushBtn1.setVisibility(View.GONE);
                pushBtn2.setText("Ok");
                pushBtn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pushDialog.dismiss();
                    }

                });
            }

            pushDialog.show();
        }
        // Outlet links take precedence: when both outlet and promo ids are present, only the
        // merchant list opens.
        if(URLoutletId.length() > 0){
            // The query key depends on the link type: outlet id 42 with type "m" gives
            // "merchant_id=42", and any other type gives "id=42".
            String queryStr = "id="+URLoutletId;
            if(URLoutletType.equals("m")){
                queryStr = "merchant_id="+URLoutletId;
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .hide(HomeFragment.getInstance())
                    .addToBackStack("Home")
                    .replace(R.id.container, MerchantListFragment.newViewByInstance(queryStr),"Store Locators")
                    .commit();

        }
        else if(URLpromoId.length() > 0){
            // Promotion links pass an empty feed id and use the promo id as the item id.
            getSupportFragmentManager()
                    .beginTransaction()
                    .hide(HomeFragment.getInstance())
                    .addToBackStack("Home")
                    .replace(R.id.container, PromotionDetailsFragment.newInstanceForItem("Detail", "", URLpromoId),"Detail")
                    .commit();

        }
    }

    /**
     * On the first call, initialises the library singleton with ImageUtils' config, destroying any
     * earlier initialisation so that this config is the one in effect; later calls return the
     * cached instance.
     */
    public static com.nostra13.universalimageloader.core.ImageLoader getImageLoader(Context context) {
        if (imageLoader == null) {
            if (com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited()) com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(ImageUtils.createLoaderConfig(context));
            imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        }
        return imageLoader;
    }


    //set the Drawer with the Navigation option
    @Override
    public void onNavigationDrawerItemSelected(int navIndex) {
        // The transaction is built before the back stack is cleared and is committed by at most
        // one branch; the call dialog and unknown indices return without committing it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);

        try {
            // Clears every back-stack entry and runs the pops now, so the new screen replaces a
            // root fragment instead of sitting above stale entries.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().executePendingTransactions();

            List<Fragment> currentFragments = getSupportFragmentManager().getFragments();
            String[] drawerItems = getResources().getStringArray(R.array.drawer_menu);
            if(currentFragments.size() > 1){
                switch(navIndex){
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        break;
                    case 3:
                        break;
                    case 4:
                        break;
                    case 5:
                        break;
                    case 6:
                        break;
                    case 7:
                        break;
                    case 8:

                        break;
                }
            }
            // -2 means Home, -1 means My Account, and 0 and up index into the drawer_menu string
            // array.
            if(navIndex == -2){
                ft.replace(R.id.container, HomeFragment.newInstance(), "Home");
                ft.commit();
            }
            //My Account
            else{
                LoginDao loginDao = new LoginDao(getDatabase(getApplicationContext()));
                if(navIndex == -1){
                    // A stored user opens the profile dashboard; otherwise the login screen opens.
                    if(loginDao.hasUser()){
                        ft.replace(R.id.container, DashboardFragment.newInstance("My Profile"),"My Profile");
                        ft.commit();
                    }
                    else{
                        ft.replace(R.id.container, LoginFragment.newInstance("User Login"), "User Login").commit();
                    }
                }
                else{
                    final ActionBar actionBar = getSupportActionBar();
                    // An index outside drawer_menu throws here and lands in the catch block, which
                    // shows Home; e.g. -3 ends up like -2.
                    String selectedItem = drawerItems[navIndex];

                    FragmentTransaction reft = null;
                    switch (navIndex) {
                        //home
                        case 0:
                            reft = ft.replace(R.id.container, HomeFragment.newInstance(), "Home");
                            break;
                        case 1:
                            reft = ft.replace(R.id.container, CategoryFragment.newInstance(selectedItem, 0), selectedItem);
                            break;
                        case 2:
                            // The merchant list starts with a selected, position-0 filter named
                            // Card Merchants with an empty value and label.
                            FilterOption option = new FilterOption();
                            option.setName("Card Merchants");
                            option.setValue("");
                            option.setLabel("");
                            option.setPosition(0);
                            option.setSelected(true);

                            reft = ft.replace(R.id.container, MerchantListFragment.newInstance(option, "MY", null), "Store Locators");
                            break;

                        case 3:
                            reft = ft.replace(R.id.container, PointsFragment.newInstance("Redeem Points", 0),selectedItem);
                            break;
                        case 4:
                        	reft = ft.replace(R.id.container, EventsFragment.newInstance("What's Happening", "", false), selectedItem);
                        	break;
                        case 5:
                            reft = ft.replace(R.id.container, MenuFragment.newInstance(), selectedItem);
                            break;
                        case 6:
                            // Shows a call prompt instead of a screen and returns, so the
                            // transaction is never committed and the current screen stays.
                            new AlertDialog.Builder(this)
                                    .setMessage("Speak to us by call this number 1-700-00-0000")
                                    .setPositiveButton("Call", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            Intent intent = new Intent(Intent.ACTION_DIAL);
                                            intent.setData(Uri.parse("tel:1700000000"));
                                            // The resolveActivity check covers devices with no
                                            // dialer app, where startActivity would throw; those
                                            // get a toast instead.
                                            if(intent.resolveActivity(getPackageManager()) != null){
                                                startActivity(intent);
                                            }else{
                                                Toast.makeText(Activity_Base.this, "Your device does not support this feature", Toast.LENGTH_SHORT).show();
                                            }

                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }})
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                            return;
                        case 7:
                            reft = ft.replace(R.id.container, SettingsFragment.newInstance(selectedItem), selectedItem);
                            break;
                        case 8:
                        	reft = ft.replace(R.id.container, AboutUsFragment.newInstance(selectedItem, 0), selectedItem);
                        	break;
                        default:
                            // Indices past 8 that still exist in drawer_menu leave the screen
                            // unchanged.
                            return;
                    }

                    reft.commit();
                }
            }
        } catch (Exception e) {
            // Any failure while clearing the stack or building the screen ends on Home, using the
            // same transaction.
            e.printStackTrace();
            ft.replace(R.id.container, HomeFragment.newInstance(), "Home").commit();
    }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // When the Toolbar Back is tapped
    @Override
    public void onBackPressed() {
        // Back-stack depth picks the action: more than one entry pops and keeps the up arrow,
        // exactly one pops back to a root screen and restores the drawer icon, and zero means a
        // root screen is showing.
        final FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
            Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);
        }
        else if (fragmentManager.getBackStackEntryCount() == 1) {
            fragmentManager.popBackStack();
            Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(true);
        }
        else if (fragmentManager.getBackStackEntryCount() == 0) {
            final String HOME_FRAGMENT = "Home";
            if (!currentScreen.equals(HOME_FRAGMENT)) {
                // Any root screen other than Home goes back to Home through drawer index -2
                // instead of leaving the app.
                Fragment_NavigationDrawer.selectItem(-2);
            } else {
                if (Fragment_NavigationDrawer.isDrawerOpen()) {
                    // On Home, an open drawer is closed before any exit handling.
                    Fragment_NavigationDrawer.closeDrawer();
                } else {
                    // A second press within 2000 ms of the first one finishes the activity and
                    // resets the shared position and homeSettingsLoaded.
                    if (backPressArmed == true) {
                        super.onBackPressed();
                        AppState.currentPosition = -1;
                        homeSettingsLoaded = false;
                        return;
                    } else {
                        backPressArmed = true;
                        Toast.makeText(this, "Tap back again to exit.", Toast.LENGTH_SHORT).show();
                        // The Handler posts on the main thread's looper and disarms the flag after
                        // 2000 ms, so a later single press shows the toast again.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                backPressArmed = false;
                            }
                        }, 2000);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_base);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Enables the home/up button that the drawer toggle drives.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // apply the app font to the toolbar title through its private title view
        try {
            // If the field is absent or inaccessible, the exception is swallowed and the title
            // keeps the default font.
            Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
            titleField.setAccessible(true);
            TextView title = (TextView) titleField.get(toolbar);
            title.setTypeface(FontUtils.getTypeface(this));
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) { }

        drawerFragment = (Fragment_NavigationDrawer)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // setUp wires the drawer to this layout and toolbar; onPostCreate later syncs the drawer
        // toggle and relies on this having run.
        drawerFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        // The launch intent goes through the same handling as intents delivered later to
        // onNewIntent.
        handleIntent(getIntent());

        registerChannel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the shared database and clears the cached handle, so a later getDatabase call
        // opens a new one instead of returning a closed handle.
        DatabaseManager.close();
        database = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Extras from an intent delivered to the running activity get the same dialog and
        // deep-link handling as the launch intent.
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer toggle icon with the drawer's state once creation and state restore
        // have finished.
        drawerFragment.getDrawerToggle().syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
