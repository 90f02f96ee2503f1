/*
 * Builds the home screen: a banner slider and a location picker from the settings JSON, the
 * signed-in user's points header, and a deals list loaded from a remote XML feed. Settings come
 * from AppState.settingsJson. While AppState.loadState reports they are not ready, a Handler polls
 * every second and, on failure, starts SettingsLoadTask, whose success calls loadHomeData again.
 * FeedLoadTask fetches, parses and caches deals on a background thread and hands the list to the
 * adapter on the main thread, falling back to the PromoDao cache on failure. Banner taps, deal
 * taps and QR scans hide this fragment and add a detail fragment on the "Home" back stack.
 */
package com.galvadex.cityexplorer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import galvadex.custom.ListViews.ExpandableHeightListView;

import com.galvadex.cex.adapter.DealsAdapter;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.database.PromoDao;
import com.galvadex.cex.database.PromoGpsDao;
import com.galvadex.cex.model.HomeConfig;
import com.galvadex.cex.model.HomeConfig.VersionInfo;
import com.galvadex.cex.model.InboxMessage;
import com.galvadex.cex.model.LocationInfo;
import com.galvadex.cex.parser.PromoXmlHandler;
import com.galvadex.cex.utils.AppState;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.HttpUtils;
import com.galvadex.cex.utils.RequestHelper;
import com.galvadex.cex.utils.SettingsStore;
import com.cocosw.bottomsheet.BottomSheet;
import com.daimajia.slider.library.SliderLayout;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

public class HomeFragment extends Fragment {
    /**
     * Holds the fragment made by the most recent newInstance call, so getInstance returns that one
     * until another is created.
     */
    private static HomeFragment instance;

    public static Fragment newInstance() {
        instance = new HomeFragment();
        return instance;
    }

    public final String logTag = this.getClass().toString();
    /**
     * Static so the static updateUserHeader can read the user's name; it is assigned in
     * onCreateView before that method is first called from here.
     */
    private static LoginDao userSession;

    static RequestHelper helper = new RequestHelper();
    HomeConfig homeData;

    BottomSheet.Builder dialogBuilder;
    DisplayMetrics displayMetrics;

    /**
     * Both are created by startSettingsPolling and are later used by onPause and onResume to stop
     * or re-arm the poll; they stay null if settings were already loaded.
     */
    Handler handler;
    Runnable pollRunnable;

    private SliderLayout slider;
    ProgressBar sliderProgress;
    TextView locationText;
    RelativeLayout loginView;
    /**
     * These are static so updateUserHeader can reach them without an instance; they point at the
     * views of the most recently created layout and stay null until onCreateView runs.
     */
    private static TextView usernameView;
    private static TextView userPointsView;
    RelativeLayout merchantSliderRow;
    ExpandableHeightListView dealsList;
    ProgressBar dealsProgress;
    TextView dealsAllButton;

    PromoDao dealCache;
    private DealsAdapter dealsAdapter;

    FeedLoadTask feedTask;
    SettingsLoadTask settingsTask;
    boolean settingsLoaded = false;

    /**
     * The same id is sent as feed_id, stamped on every parsed item as its type, used as the key
     * for deleting and reading cached promos, and passed to the detail screen.
     */
    private String feedId = "rw_PVC";

    private void openBanner(int index) {
        //handle slider events
        String url = homeData.getSliders().get(index).getUrl();
        Log.i("Slider url", url);

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                .hide(this)
                .addToBackStack("Home");

        Fragment fragment = null;
        String tag = "";

        //browser
        if(url.startsWith("http://") || url.startsWith("https://")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            startActivity(browserIntent);
        }

        //promo url
        else if(url.startsWith("promo://")) {
            tag = "Detail";
            Map<String, String> data = AppUtils.parseQuery(url.replace("promo://", ""), "&amp;");
            fragment = PromotionDetailsFragment.newInstanceForItem(tag, "", data.get("pid"));
        }
        //merchant url
        else if(url.startsWith("outlet://")) {
            tag = "Store Locators";
            fragment = MerchantListFragment.newViewByInstance(url.replace("outlet://", ""));
        }
        else if(url.startsWith("event://")) {
            //event links are not handled
        }

        if(fragment != null) {
            fragmentTransaction.add(R.id.container, fragment, tag).commit();
        }
    }

    /**
     * Points are saved to SettingsStore first, so the value is kept even when no home view exists
     * yet to show it.
     */
    public static void updateUserHeader(Context context, String strPoints) {
        SettingsStore.setUserPoint(context, strPoints);
        if(userPointsView == null) return; //no Home shown yet (first run signs in from the login screen)
        userPointsView.setText(strPoints + " Points");
        // Falls back to the literal "username" when no user row exists.
        usernameView.setText(userSession.hasUser() ? userSession.getUser().getUsername() : "username");
    }

    /**
     * Shows a dialog that cannot be dismissed when the installed versionCode is below the server's
     * user version. For example, installed 12 against "14" prompts, while 14 against "14" does
     * not.
     */
    private void showVersionDialog(final VersionInfo ver) {
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // A non-numeric version string throws NumberFormatException here; it is not caught in
            // this method and ends in loadHomeData's catch, so no dialog appears.
            if(pInfo.versionCode < Integer.parseInt(ver.getUserVersion())) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.app_name))
                        .setMessage(getResources().getString(R.string.home_version_chk_dlg))
                        .setIcon(R.drawable.ic_launcher)
                        .setCancelable(false);

                alert.setPositiveButton("Go to Store", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.openPlayStore(getActivity());
                        getActivity().finish();
                    }
                });
                // When the update is forced, the only ways out are the store or closing the
                // activity; otherwise "Later" just dismisses.
                alert.setNegativeButton(ver.isForceUpdate() ? "Exit" : "Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(ver.isForceUpdate()) getActivity().finish();
                    }
                });

                alert.show();
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    /**
     * Returns null if newInstance has never been called.
     */
    public static HomeFragment getInstance() {
        return instance;
    }

    /**
     * Waits 2 s, then checks AppState.loadState once per second: -1 re-posts the check, 1 marks
     * settings loaded and rebuilds from AppState.settingsJson, and any other value stops polling
     * and starts a SettingsLoadTask unless one is still running.
     */
    private void startSettingsPolling() {
        // Once settings have loaded for the activity, later home views skip polling entirely.
        if(Activity_Base.homeSettingsLoaded) return;

        //wait for settings to finish loading (success or fail)
        handler = new Handler();
        // Each call replaces handler and pollRunnable, so onPause and onResume act only on the
        // latest pair.
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                if(AppState.loadState == -1) { //busy

                    handler.postDelayed(this, 1000); //try again in 1 second

                } else if (AppState.loadState == 1) { //success

                    Activity_Base.homeSettingsLoaded = true;
                    // Clears any other queued copies of this runnable so the rebuild happens only
                    // once.
                    handler.removeCallbacks(pollRunnable);
                    loadHomeData(AppState.settingsJson); //state in memory
                } else { //fail

                    handler.removeCallbacks(pollRunnable);

                    if(settingsTask == null || settingsTask.getStatus() == AsyncTask.Status.FINISHED) {
                        settingsTask = new SettingsLoadTask(getActivity(), 1);
                        settingsTask.execute();
                    }
                }
            }
        };

        handler.postDelayed(pollRunnable, 2 * 1000);
    }

    /**
     * Rebuilds the slider, sizes it, and prepares the location bottom sheet from homeData. It is
     * called again whenever new settings arrive, so it must not rely on earlier state. It always
     * returns true, so loadHomeData's polling check depends only on loadState.
     */
    private boolean setupSlider() {
        dialogBuilder = new BottomSheet.Builder(getActivity());

        // Without this, reloading settings would append a second copy of every slide.
        slider.removeAllSliders(); //clear previous

        for(int i = 0; i < homeData.getSliders().size(); i++) {
            com.daimajia.slider.library.SliderTypes.TextSliderView item = new com.daimajia.slider.library.SliderTypes.TextSliderView(getActivity());

            item
                    .image(homeData.getSliders().get(i).getImageUrl())
                    .description(homeData.getSliders().get(i).getDescription())
                    .setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.Fit)
                    .setOnSliderClickListener(new com.daimajia.slider.library.SliderTypes.BaseSliderView.OnSliderClickListener() {
                        @Override
                        public void onSliderClick(com.daimajia.slider.library.SliderTypes.BaseSliderView baseSliderView) {
                            int index = baseSliderView.getBundle().getInt("extra");
                            openBanner(index);
                        }
                    })
                    .setOnImageLoadListener(new com.daimajia.slider.library.SliderTypes.BaseSliderView.ImageLoadListener() {
                        @Override
                        public void onStart(com.daimajia.slider.library.SliderTypes.BaseSliderView baseSliderView) { }

                        @Override
                        public void onEnd(boolean b, com.daimajia.slider.library.SliderTypes.BaseSliderView baseSliderView) { }
                    });

            // The slide's index is stored under "extra" so the click listener can find the
            // matching entry in homeData.getSliders().
            if(item.getBundle() == null) {
                item.bundle(new Bundle());
            }

            item.getBundle().putInt("extra", i);
            slider.addSlider(item);
        }

        // The slider's height is half of the screen width minus 20 dp. For example, a 1080 px wide
        // screen at density 3 gives (1080 - 60) / 2 = 510 px.
        int diff = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        android.view.ViewGroup.LayoutParams param = slider.getLayoutParams();
        param.height = (displayMetrics.widthPixels - diff) / 2;

        addLocationItems();

        dialogBuilder
                .title("Locations")
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the tapped sheet id, which is the index within the "MY" country's
                        // locations, then shows the name at that index from the first country's
                        // location list.
                        SettingsStore.setLocation(getActivity(), which);
                        locationText.setText(homeData.getCountries().get(0).getLocations().get(SettingsStore.getLocation(getActivity())).getName());
                    }
                })
                .build();

        // The spinner stays visible while settings are still pending or there are no slides, and
        // is hidden only when both conditions are met.
        if(homeData.getSliders().size() > 0 && AppState.loadState == 1) sliderProgress.setVisibility(View.GONE);

        return true;
    }

    /**
     * Adds one sheet entry per location of every country whose code equals "MY", using the
     * location's list index as the entry id; other countries add nothing.
     */
    private void addLocationItems() {
        for(int i = 0; i < homeData.getCountries().size(); i++) {
            if (homeData.getCountries().get(i).getCode().equals("MY")) {
                for(int x = 0; x < homeData.getCountries().get(i).getLocations().size(); x++) {
                    dialogBuilder.sheet(x, homeData.getCountries().get(i).getLocations().get(x).getName());
                }
            }
        }
    }

    /**
     * An empty string is ignored. Otherwise the JSON is parsed with Gson into homeData and the
     * slider is rebuilt. Any exception, such as malformed JSON, a missing list or a bad version
     * number, is printed and swallowed. The method always returns true.
     */
    public boolean loadHomeData(String strResponse) {
        if (!strResponse.equals("")) {
            try {
                homeData = new com.google.gson.GsonBuilder().create().fromJson(strResponse, HomeConfig.class);

                // Polling starts only when this JSON was read before settings finished loading.
                if(setupSlider() && AppState.loadState != 1) {
                    startSettingsPolling();
                }

                // The version check runs only on settings that are known to be loaded, so a stale
                // copy never triggers an update prompt.
                if (AppState.loadState == 1) {
                    //show version dialog (if any)
                    VersionInfo ver = homeData.getVersions();
                    if (ver != null) {
                        showVersionDialog(ver);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //enable drawer button, enable options menu
        Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(true);
        setHasOptionsMenu(true);

        //hide ime
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView() is non-null here because onCreateView has already returned the root layout.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go to super in the else branch.
        com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            //scan result received
            if (scanResult.getContents() == null) {
                Log.d("TopupMain", "Cancelled scan");
                Toast.makeText(getContext(), "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                Log.d("TopupMain", "Scanned");
                String result = scanResult.getContents();

                // A scan is accepted only if it contains one of the two accepted host markers and
                // has at least two path segments; this also guarantees params.get(1) below exists.
                if((!result.contains("://staging.example") && !result.contains("://api.example")) || Uri.parse(result).getPathSegments().size() < 2) {
                    Toast.makeText(getActivity(), "Invalid Qrcode, please rescan.", Toast.LENGTH_SHORT).show();
                    return;
                }

                Uri uri = Uri.parse(result);
                if(uri != null) {
                    String domain = uri.getHost();
                    List<String> params = uri.getPathSegments();

                    Fragment fragment = null;
                    // The first segment picks the target and the second is the id. For example, a
                    // path of p/55 opens promotion 55, o/12 lists outlet id=12 and m/3 lists
                    // merchant_id=3. Any other type only logs.
                    String type = params.get(0);
                    String id = params.get(1);

                    if(type.equals("o")) {
                        fragment = MerchantListFragment.newViewByInstance("id=" + id);
                    } else if(type.equals("m")) {
                        fragment = MerchantListFragment.newViewByInstance("merchant_id=" + id);
                    } else if(type.equals("p")) {
                        fragment = PromotionDetailsFragment.newInstanceForItem("Detail", "",id);
                    }

                    Log.i("url scheme", domain + "/" + type + "/" + id);

                    if(fragment != null) {
                        //push fragment into stack

                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .hide(HomeFragment.this)
                                .addToBackStack("Home")
                                .add(R.id.container, fragment)
                                .commit();
                    }
                }
            }
        } else {
            //not a scan result
            Log.d("TopupMain", "Weird");
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu first stops items added by other fragments from stacking with the home
        // actions.
        menu.clear();

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("Home");

        inflater.inflate(R.menu.action_menu_home, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.getDensityBucket(getActivity());

        // The steps below run in order: the display metrics, slider and spinner must be bound
        // before loadHomeData, because setupSlider reads them.
        View root = inflater.inflate(R.layout.fragment_main_view_v3, container, false);

        displayMetrics = new android.util.DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        //init variables
        usernameView = (TextView) root.findViewById(R.id.main_view_username);
        userPointsView = (TextView) root.findViewById(R.id.main_view_userpoints);
        loginView = (RelativeLayout) root.findViewById(R.id.main_view_loginview);
        dealsAllButton = (TextView) root.findViewById(R.id.main_view_deals_all_bottom);

        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment_NavigationDrawer.selectItem(-1);
            }
        });
        root.findViewById(R.id.main_view_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment_NavigationDrawer.selectItem(-1);
            }
        });
        root.findViewById(R.id.main_view_mywallet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the whole back stack and then replacing the container makes the
                // dashboard the root, so back does not return to a hidden home.
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_right)
                        .replace(R.id.container, DashboardFragment.newInstance("My Profile", 0), "My Profile")
                        .commit();
            }
        });

        //setup slider
        slider = (SliderLayout) root.findViewById(R.id.slider);
        slider.setPresetTransformer(com.daimajia.slider.library.SliderLayout.Transformer.Accordion);
        slider.setPresetIndicator(com.daimajia.slider.library.SliderLayout.PresetIndicators.Center_Bottom);
        slider.setDuration(4000);

        sliderProgress = (ProgressBar) root.findViewById(R.id.main_view_slider_pb);
        merchantSliderRow = (RelativeLayout) root.findViewById(R.id.fragment_menu_merchant_slider_row);

        //load home data
        loadHomeData(AppState.settingsJson);

        // Created before the feed task can finish, because onPostExecute reads it for the offline
        // fallback.
        dealCache = new PromoDao(Activity_Base.getDatabase(getActivity()));

        //setup deals list
        dealsList = (ExpandableHeightListView) root.findViewById(R.id.main_view_deals_lv);
        dealsProgress = (ProgressBar) root.findViewById(R.id.main_view_deals_pb);

        dealsList.setFocusable(false);
        dealsList.setExpanded(true);

        dealsAdapter = new DealsAdapter(getActivity(), getActivity(), new ArrayList<InboxMessage>(), true);
        dealsList.setAdapter(dealsAdapter);

        dealsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The details fragment is added over the hidden home, and the "Home" back stack
                // entry lets back reveal this view with its state intact.
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                        .hide(HomeFragment.this)
                        .addToBackStack("Home");
                fragmentTransaction
                        .add(R.id.container, PromotionDetailsFragment.newInstance("Detail", feedId, (InboxMessage) parent.getItemAtPosition(position)), "Instant Redemption")
                        .commit();
            }
        });

        root.findViewById(R.id.main_view_deals_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment_NavigationDrawer.selectItem(1);
            }
        });
        dealsAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment_NavigationDrawer.selectItem(1);
            }
        });

        // A new clean-load task starts only if none is still running, so recreating the view does
        // not start a second request.
        if(feedTask == null || feedTask.getStatus() == AsyncTask.Status.FINISHED) {
            feedTask = new FeedLoadTask(getActivity(), 0, "", false);
            feedTask.execute();
        }

        // userSession must be assigned before updateUserHeader, which reads it statically.
        userSession = new LoginDao(Activity_Base.getDatabase(getActivity()));
        if(userSession.hasUser()) {
            loginView.setVisibility(View.GONE);
            updateUserHeader(inflater.getContext(), SettingsStore.getUserPoint(inflater.getContext()));
        } else
            loginView.setVisibility(View.VISIBLE);

        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_action_info) {
            getActivity().startActivity(new Intent(getActivity(), Activity_WalkThrough.class));
        } else if(item.getItemId() == R.id.menu_action_qr) {
            // Starting the scan from this support fragment routes the result back to this
            // fragment's onActivityResult.
            com.google.zxing.integration.android.IntentIntegrator.forSupportFragment(this).initiateScan();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing currentScreen while paused means "Home" is set only while this screen is
        // resumed.
        Activity_Base.currentScreen = "";

        // Stops the settings poll and cancels a running settings request, so neither callback runs
        // against a paused screen.
        if(handler != null) handler.removeCallbacks(pollRunnable);
        if(settingsTask != null && settingsTask.getStatus() == AsyncTask.Status.RUNNING) {
            settingsTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity_Base.currentScreen = "Home";

        if(slider != null) slider.moveNextPosition(true);
        // The poll is re-armed after 1 s only when one was set up and settings are still not
        // loaded; removeCallbacks first prevents two pending copies.
        if(handler != null && !Activity_Base.homeSettingsLoaded) {
            handler.removeCallbacks(pollRunnable);
            handler.postDelayed(pollRunnable, 1000);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Loads one page of deals. Mode 0 replaces the list from offset 0, and mode 1 appends from the
     * adapter's current count. The network, parsing and database work runs in the background, and
     * only the result code and the loaded list cross over to the main thread.
     */
    private class FeedLoadTask extends AsyncTask<Void, Void, Integer> {
        private Context context;
        private int mode = -1; //clean load = 0, append = 1

        private int offset = 0;

        private String query = "";
        private Boolean exactMatch = false;
        // the loaded list, handed to the adapter on the main thread
        private List<InboxMessage> loaded;

        /**
         * Result codes returned by loadFeed and handled in onPostExecute.
         */
        private final int codeInvalidRequest = 0;
        private final int codeNoConnection = 1;
        private final int codeBadResponse = 2;
        private final int codeLoaded = 3;
        private final int codeLoadedWithQuery = 4;

        public FeedLoadTask(Context context, int mode, String query, Boolean exactMatch) {
            this.context = context;
            this.mode = mode;
            this.query = query;
            this.exactMatch = exactMatch;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dealsProgress.setVisibility(View.VISIBLE);
        }

        protected Integer loadFeed(Void... arg0) {
            // Any mode other than 0 or 1 is refused before any network work.
            if(mode < 0 || mode > 1) {
                return codeInvalidRequest;
            }

            try {
                switch (mode) {
                    case 0 : //clean load
                        offset = 0;
                        break;
                    case 1 : //append
                        offset = dealsAdapter.getCount();
                        break;
                }

                List<NameValuePair> nvpairs = new ArrayList<NameValuePair>();
                LoginDao loginSession = new LoginDao(Activity_Base.getDatabase(context));
                if(loginSession.hasUser()) {
                    nvpairs.add(new BasicNameValuePair("user_id", Integer.toString(loginSession.getUser().getId())));
                }
                 // With exactMatch, q carries the trimmed query. Free text without exactMatch goes
                 // through AppUtils.addParams instead of feed_id, so an exact-match request sends
                 // both q and feed_id. The call in onCreateView sends only feed_id.
                 if(exactMatch) {
                    nvpairs.add(new BasicNameValuePair("q", query.trim()));
                }
                if(query.trim().length() > 0 && exactMatch == false) {
                    AppUtils.addParams(nvpairs, query.trim());
                } else {
                    nvpairs.add(new BasicNameValuePair("feed_id", feedId));
                }

                // Pages are 15 items long. For example, appending after 30 loaded rows asks for
                // limit_start 30.
                nvpairs.add(new BasicNameValuePair("limit_start", Integer.toString(offset)));
                nvpairs.add(new BasicNameValuePair("limit_dur", Integer.toString(15)));
                nvpairs.add(new BasicNameValuePair("loc_cat", "MY"));

                String strResponse = HttpUtils.fetchString("http://api.example/genrss_ts.php", nvpairs, 0);

                // An empty body is treated as no connection, the same as an unknown host.
                if(strResponse.length() == 0) return codeNoConnection;

                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();

                PromoXmlHandler myXMLHandler = new PromoXmlHandler();
                xr.setContentHandler(myXMLHandler);
                xr.parse(HttpUtils.createInputSource(strResponse));

                List<InboxMessage> items = myXMLHandler.getItems();
                for(InboxMessage inbox : items) {
                    inbox.setType(feedId);

                    // Each expiry string is parsed with the English day-name pattern and rewritten
                    // as a fourteen-digit yyyyMMddHHmmss group key in the device's default time
                    // zone. One unparseable date aborts the whole load as a bad response.
                    Date expiryDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(inbox.getExpiryDate());
                    inbox.setGroup(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(expiryDate));
                }

                List<LocationInfo> gpsItems = myXMLHandler.getGpsItems();

                PromoDao promoDao = new PromoDao(Activity_Base.getDatabase(context));
                PromoGpsDao gpsDao = new PromoGpsDao(Activity_Base.getDatabase(context));

                // A clean load deletes every cached promo and GPS row for this feed before
                // inserting, so the cache mirrors the latest first page. An append only inserts
                // the new rows.
                if (mode == 0) {
                    promoDao.deleteByFeedId(feedId);
                    gpsDao.deleteByFeedId(feedId);

                    promoDao.insertAll(items);
                    gpsDao.insertAll(gpsItems);

                    loaded = items;
                } else if (mode == 1) {
                    // Builds a new list of existing deals plus the new ones, so the adapter's list
                    // is not changed from the background thread.
                    List<InboxMessage> lst = new ArrayList<InboxMessage>(dealsAdapter.getDeals());
                    for(InboxMessage i_item : items) {
                        lst.add(i_item);
                    }

                    promoDao.insertAll(items);
                    gpsDao.insertAll(gpsItems);

                    loaded = lst;
                }

                if(query.trim().length() > 0 && exactMatch == false) {
                    // A free-text search with exactly one total result reports
                    // codeLoadedWithQuery, which onPostExecute applies without a toast or the
                    // loaded-case updates.
                    if(myXMLHandler.getTotalResultCount() == 1) {
                        return codeLoadedWithQuery;
                    }
                }

                return codeLoaded;
            }catch (UnknownHostException e) {
                return codeNoConnection;
            }catch (Exception e) {
                e.printStackTrace();
                return codeBadResponse;
            }
        }

        /**
         * loaded stays null on every failure path, so the adapter keeps its rows and the cache
         * fallback below replaces it instead.
         */
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (loaded != null) dealsAdapter.setDeals(loaded);
            dealsProgress.setVisibility(View.GONE);

            if(result != codeLoaded && result != codeLoadedWithQuery) {
                // On any failure, the adapter is rebuilt from the cached rows for this feed, so
                // the screen shows the last saved deals.
                dealsAdapter = new DealsAdapter(getActivity(), getActivity(), dealCache.getByFeedId(feedId), true);
                dealsList.setAdapter(dealsAdapter);
            }

            switch(result) {
                case codeInvalidRequest:
                    Toast.makeText(context, "Invalid request", Toast.LENGTH_SHORT).show();
                    break;
                case codeNoConnection:
                    Toast.makeText(context, context.getResources().getString(R.string.dlg_msg_no_conn), Toast.LENGTH_SHORT).show();
                    break;
                case codeBadResponse:
                    Toast.makeText(context, context.getResources().getString(R.string.dlg_msg_invalid_response), Toast.LENGTH_SHORT).show();
                    break;
                case codeLoaded:
                    // Only a clean load scrolls back to the top; appends keep the user's position.
                    if(mode == 0) {
                        dealsList.setSelection(0);
                    }

                    dealsAdapter.notifyDataSetChanged();
                    // The "all deals" button shows only when at least one deal is listed.
                    if(dealsAdapter.getCount() > 0) {
                        dealsAllButton.setVisibility(View.VISIBLE);
                    } else {
                        dealsAllButton.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        /**
         * AsyncTask skips onPostExecute after cancel, and this override adds no UI work either.
         */
        @Override
        protected void onCancelled() {

        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            return loadFeed(arg0);
        }
    }

    /**
     * Fetches the settings JSON again when polling reports a failed load. A response whose code is
     * 100 is saved through AppUtils.writeEncodedFile and then applied to the home view.
     */
    private class SettingsLoadTask extends AsyncTask<Void, Void, Integer> {
        private Context context;
        private int mode = -1;
        private final int codeFailed = 0;
        private final int codeSuccess = 1;

        String response = "";
        JSONObject json;
        RequestHelper dialogHelper = new RequestHelper();

        public SettingsLoadTask(Context context, int mode) {
            this.context = context;
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Integer fetchSettings(Void... arg0) {
            int result = codeFailed;
            try {
                // A null parameter list is passed, so this request carries no query fields.
                response = HttpUtils.fetchString("http://api.example/app_settings.php", null, 0);

                json = new JSONObject(response);
                // An empty JSON object leaves the result at codeFailed. Any other code gives -1,
                // and exceptions (network or JSON) also leave codeFailed.
                if (json.length() != 0) {
                    int code = json.getInt("code");
                    if (code == 100) {//ok
                        AppUtils.writeEncodedFile(context, response, "appsetting");
                        result = codeSuccess;
                    } else {
                        result = -1;
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // A result of -1 matches no case, so an unsuccessful server code shows no message and
            // leaves the spinner as it is.
            switch(result) {
                case codeFailed :
                    Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();

                    if(sliderProgress != null) sliderProgress.setVisibility(View.GONE);
                    break;
                case codeSuccess :
                    //update
                    AppState.loadState = 1;
                    Activity_Base.homeSettingsLoaded = true;
                    loadHomeData(response);
                    break;
            }
        }
        @Override
        protected Integer doInBackground(Void... arg0) {
            // fetchSettings is called with no arguments because it never reads them.
            return fetchSettings();
        }
    }
}
