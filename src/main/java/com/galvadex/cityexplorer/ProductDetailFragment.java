/*
 * Shows one catalogue item's detail screen: an HTML body in a WebView, a title and points line, a
 * full-width image slider, a redeem row, and favourite and share actions. newInstance stores the
 * item and the caller's row view in static fields, so the item is shared by every instance and by
 * the background tasks, and a later newInstance call replaces it for all of them. onCreateView
 * either renders that item at once or first runs FeedLoadTask to fetch and store the feed, then
 * renders the item it returns. FavouriteTask posts the favourite toggle to the server and then
 * updates the local store, the menu icon and the row's icon.
 */
package com.galvadex.cityexplorer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.galvadex.cex.model.InboxMessage;
import com.galvadex.cex.model.ItemInfo;
import com.galvadex.cex.model.LocationInfo;
import com.galvadex.cex.database.LogDao;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.database.PromoDao;
import com.galvadex.cex.database.PromoGpsDao;
import com.galvadex.cex.parser.PromoXmlHandler;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.HttpUtils;
import com.galvadex.cex.utils.LoadingDialog;
import com.galvadex.cex.utils.MessageDialogFragment;
import com.daimajia.slider.library.SliderLayout;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

@SuppressLint("SetJavaScriptEnabled")
public class ProductDetailFragment extends Fragment {

    public final String tag = this.getClass().toString();

    private WebView webView;
    private SliderLayout slider;
    private ProgressBar toolbarProgress;
    private ProgressBar sliderProgress;

    /**
     * Holds whichever instance newInstance built last, which is what getInstance returns.
     */
    private static ProductDetailFragment instance;

    /**
     * Read by renderContent, the menu, the redeem row, the share action and both tasks;
     * FeedLoadTask replaces it with the first fetched item before the content is rendered.
     */
    private static InboxMessage product;

    /**
     * The row view handed to newInstance; its favourite icon is the one FavouriteTask updates
     * after a successful toggle.
     */
    private static View view;

    LoginDao session;

    TextView titleView;
    TextView pointsView;

    List<LocationInfo> relatedItems;

    /**
     * These three arrays are indexed in step, one entry per slider image, and are passed whole to
     * the gallery screen when a slide is tapped.
     */
    String[] imageUrls;
    String[] imageIds;
    boolean[] image360Flags;


    /**
     * Returns the most recently created instance.
     */
    public static Fragment getInstance() {
        return instance;
    }


    /**
     * Only "title" goes into the arguments here, so onCreateView takes the feed-loading path only
     * when "item_id" and "rw_PDR" have been added to the arguments by other means.
     */
    public static Fragment newInstance(String title, InboxMessage item, View itemView) {
        instance = new ProductDetailFragment();
        product = item;
        view = itemView;
        Bundle args = new Bundle();
        args.putString("title", title);
        instance.setArguments(args);
        return instance;
    }

    private void renderContent() {
        // The link URL field is placed straight into the page body as HTML markup, and three
        // trailing breaks leave space below the last line.
        final String html = "<html><body bgcolor='#FFFFFF' style='font-size:1.1em;color:#76787A;text-align:left !important;'>"
                + product.getLinkUrl()
                + "<br/><br/><br/></body></html>";
        // A null base URL means relative links in the markup have no origin to resolve against;
        // any link the user taps goes through UrlOverrideClient.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        // The tap-to-zoom listener is added only when the markup holds an img tag. Every ACTION_UP
        // opens the same HTML in a zoomable web view, and returning false lets the WebView go on
        // handling the touch itself, so it still scrolls.
        if(product.getLinkUrl().contains("<img")) {
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            Intent intent = new Intent(getActivity(), Activity_WebView.class);
                            intent.putExtra("data", html);
                            intent.putExtra("zoomable", true);
                            startActivity(intent);
                            break;
                    }
                    return false;
                }
            });
        }

        product.getSummary().trim();
        titleView.setText(product.getCreatedAt());
        // Only the text before the first dot is kept, so a like count of "120.00" shows as
        // "120pts" and "75" shows as "75pts".
        pointsView.setText(product.getLikeCount().split("\\.")[0] +"pts");

        PromoGpsDao promoGpsDao = new PromoGpsDao(Activity_Base.getDatabase(getActivity()));
        // The item id is the key for looking up the related location rows saved for this item.
        String mid = product == null ? "item_id" : product.getId();
        relatedItems = promoGpsDao.findByPid(mid);

        List<String[]> locationIds = new ArrayList<>();
        // A non-empty region is split on ";" and kept only if it has at least two parts, with the
        // first part tagged "merchant_id|". Otherwise the code field is split on "|" and each
        // piece on ";", so "12;A|34;B" gives ["id|12","A"] and ["id|34","B"]. Pieces with no ";"
        // are dropped.
        if(!product.getRegion().equalsIgnoreCase("")) {
            String[] loc = product.getRegion().split(";");
            if(loc.length > 1) {
                loc[0] = "merchant_id|"+loc[0];
                locationIds.add(loc);
            }
        }
        else {
            String[] codes = product.getCode().toString().split("\\|");
            for(int i = 0; i < codes.length; i++) {
                String[] loc = codes[i].split(";");
                if(loc.length > 1) {
                    loc[0] = "id|"+loc[0];
                    locationIds.add(loc);
                }
            }
        }

        loadSliderImages();
    }

    /**
     * The channel field must be a JSON object with a "path" prefix and an "image" array of file
     * names; each full URL is that prefix joined to one name.
     */
    private void loadSliderImages() {
        try {
            JSONObject imageObject = new JSONObject(product.getChannel());
            JSONArray imageArray = imageObject.getJSONArray("image");
            String imagePath = imageObject.getString("path");

            imageUrls = new String[(imageArray.length())];
            imageIds = new String[imageArray.length()];
            image360Flags = new boolean[imageArray.length()];

            // Each slide gets its position in the "extra" bundle key. The click listener reads
            // that key back, so the gallery opens on the tapped image with the full URL, id and
            // 360-flag arrays.
            for(int i = 0; i < imageArray.length(); i++) {
                imageUrls[i] = imagePath + imageArray.getString(i);
                // Image ids take the form itemId_index, so item "55" with two images gives "55_0"
                // and "55_1".
                imageIds[i] = product.getId()+"_"+i;
                image360Flags[i] = false;

                com.daimajia.slider.library.SliderTypes.TextSliderView sliderView = new com.daimajia.slider.library.SliderTypes.TextSliderView(getActivity());
                sliderView
                        .image(imageUrls[i])
                        .setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.Fit)
                        .setOnSliderClickListener(new com.daimajia.slider.library.SliderTypes.BaseSliderView.OnSliderClickListener() {
                            @Override
                            public void onSliderClick(com.daimajia.slider.library.SliderTypes.BaseSliderView baseSliderView) {
                                Intent intent = new Intent(getActivity(), Activity_Gallery.class);
                                intent.putExtra("mode", 2);
                                intent.putExtra("position", ((Integer) baseSliderView.getBundle().get("extra")).intValue());
                                intent.putExtra("title", product.getCreatedAt().trim());
                                intent.putExtra("image_url", imageUrls);
                                intent.putExtra("image_id", imageIds);
                                intent.putExtra("image_360", image360Flags);
                                startActivity(intent);
                            }
                        });

                // The slide's bundle may not exist yet, so one is created before the index is
                // stored in it; otherwise putInt would have nothing to write to.
                if(sliderView.getBundle() == null) {
                    sliderView.bundle(new Bundle());
                }
                sliderView.getBundle().putInt("extra", i);

                slider.addSlider(sliderView);
            }

            // The spinner is hidden only when at least one image was added. With an empty array,
            // or when the JSON fails to parse and the exception is only printed, the spinner stays
            // visible.
            if(imageArray.length() > 0) {
                sliderProgress.setVisibility(View.GONE);
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a share chooser with the item's URL.
     */
    private Intent shareProduct() {
        // Returns an empty intent when there is no item; otherwise the chooser has already been
        // started and the share intent is returned.
        Intent shareIntent = new Intent();
        if (product != null) {
            // The updated-at field is what gets shared as the item's URL.
            shareIntent = AppUtils.createShareIntent(product.getUpdatedAt());
            startActivity(Intent.createChooser(shareIntent, "Share with"));
        }
        return shareIntent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turning off the drawer indicator makes the toolbar's home button arrive in
        // onOptionsItemSelected as android.R.id.home, which goes back.
        Fragment_NavigationDrawer.drawerToggle
                .setDrawerIndicatorEnabled(false);

        // Without this call, onCreateOptionsMenu would not run for this fragment, and the
        // favourite and share actions would not appear.
        setHasOptionsMenu(true);
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items other screens added, so only the favourite and share
        // actions appear.
        menu.clear();
        inflater.inflate(R.menu.action_menu_fav, menu);
        inflater.inflate(R.menu.action_menu_share, menu);
        // Initializing ActionBar
        ActionBar actionBar;
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getArguments().getString("title"));
        // The item's read flag serves as its favourite state here, as it does in FavouriteTask,
        // which flips it and stores it through setFavorite.
        if(product.isRead()) {
            menu.findItem(R.id.menu_action_fav).setIcon(R.drawable.merchant_detl_favourite);
        }
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_product_redeem_details, container, false);

        webView = (WebView) rootView.findViewById(R.id.fragment_promo_details_webview);

        // With caching off, each open fetches whatever the HTML body references again rather than
        // reusing stored copies.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setWebChromeClient(new WebChromeClient());
        // Setting a WebViewClient routes every link the user taps through shouldOverrideUrlLoading
        // instead of loading it in this view.
        webView.setWebViewClient(new UrlOverrideClient());

        titleView = (TextView) rootView.findViewById(R.id.fragment_promo_details_title);
        pointsView = (TextView) rootView.findViewById(R.id.fragment_promo_details_desc);

        // Toolbar progress
        toolbarProgress = (ProgressBar) ((Toolbar) getActivity().findViewById(R.id.toolbar)).findViewById(R.id.toolbar_progress_spinner);
        toolbarProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

        // Make the slider row as high as the screen is wide
        RelativeLayout sliderRow = (RelativeLayout) rootView.findViewById(R.id.product_detail_slider_row);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams lp = sliderRow.getLayoutParams();
        // Setting the height to the screen width in pixels makes the slider row square; a
        // 1080-pixel-wide screen gives a 1080-pixel-tall row.
        lp.height = dm.widthPixels;

        slider = (SliderLayout) rootView.findViewById(R.id.slider);
        slider.setPresetTransformer(SliderLayout.Transformer.Accordion);
        slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        slider.setCustomAnimation(new com.daimajia.slider.library.Animations.DescriptionAnimation());
        // Slides change every 4000 ms, that is every four seconds.
        slider.setDuration(4000);

        sliderProgress = (ProgressBar) rootView.findViewById(R.id.main_view_slider_pb);

        // When both keys are present, the item is fetched by feed id and item id and rendered in
        // FeedLoadTask.onPostExecute; otherwise the item given to newInstance is rendered at once.
        if(getArguments().containsKey("item_id") && getArguments().containsKey("rw_PDR")) {
            new FeedLoadTask(getActivity(), getArguments().getString("rw_PDR"), getArguments().getString("item_id")).execute();
        }
        else {
            renderContent();
        }

        // Redeeming needs a signed-in user; the redeem check reads this session when the row is
        // clicked.
        session = new LoginDao(Activity_Base.getDatabase(inflater.getContext()));
        LogDao logDao = new LogDao(Activity_Base.getDatabase(inflater.getContext()));

        TableRow redeemButton = (TableRow) rootView.findViewById(R.id.fragment_promotion_detail_redeem);
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(session.hasUser()) {
                    // The checkout screen is added over this one, which is hidden rather than
                    // replaced so its view and state survive. The back-stack entry lets back
                    // return here.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.fade_in, R.anim.fade_out,
                                    R.anim.fade_in, R.anim.fade_out)
                            .hide(ProductDetailFragment.this)
                            .addToBackStack("Product Detail")
                            .add(R.id.container, RedeemCheckoutFragment.newInstance("Product Checkout", product), "Product Checkout")
                            .commit();
                }
                else {
                    Toast.makeText(getActivity(), "Please Login to get the voucher.", Toast.LENGTH_SHORT).show();
                    Fragment_NavigationDrawer.selectItem(-1);
                }
            }
        });

        // Each time the view is built, a view event is written to the local log: the action name,
        // the item id, a count of 1, the user id (0 when signed out) and the current timestamp
        // text.
        ItemInfo item=new ItemInfo();
        item.setTitle("rss_view");
        item.setLink(product == null ? "item_id" : product.getId());
        item.setDescription("1");
        item.setPage(session.hasUser() ? session.getUser().getUserId() : 0);
        item.setCategory(new Timestamp(new java.util.Date().getTime()).toString());
        logDao.insert(item);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hide keyboard
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        int id = item.getItemId();
        //respond to menu item selection
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else if (id == R.id.menu_action_fav) {
            // The session is checked again here because sign-in may have changed since the view
            // was built.
            LoginDao session = new LoginDao(Activity_Base.getDatabase(getActivity()));
            if(!session.hasUser()) {
                Toast.makeText(getActivity(), "Please login", Toast.LENGTH_SHORT).show();
                return true;
            }

            // The icon is looked up in the row view passed to newInstance, so the list row's heart
            // changes along with the toolbar icon.
            ImageView favIcon = (ImageView) view.findViewById(R.id.product_redeem_favourite);
            // The current read flag is passed as the state before the toggle; FavouriteTask sends
            // the opposite value and picks icons from it.
            new FavouriteTask(getActivity(), product.getId(), product.isRead(), item, favIcon).execute();
        } else if (id == R.id.menu_action_share) {
            shareProduct();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches one feed from the server, stores its items and locations in the local database, and
     * makes the first item the current product. It shows a loading dialog while it works.
     */
    private class FeedLoadTask extends AsyncTask<Void, Void, Integer> {

        private final int STATUS_ERROR = 0;
        private final int STATUS_OK = 1;

        private LoadingDialog loadingDialog;
        private MessageDialogFragment errorDialog;

        private Context context;
        private String feedId;
        private String pid;

        public FeedLoadTask(Context context, String feedId, String pid) {
            this.context = context;
            this.feedId = feedId;
            this.pid = pid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = LoadingDialog.newInstance(null, "Loading...");
            loadingDialog.show(getActivity().getSupportFragmentManager(), "loading");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
                pairs.add(new BasicNameValuePair("feed_id",this.feedId));
                pairs.add(new BasicNameValuePair("pid",this.pid));
                String response = HttpUtils.fetchString("http://api.app.example/genrss_ts.php", pairs, 0);
                if(response.length() == 0) {
                    return STATUS_ERROR;
                }

                XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                PromoXmlHandler parser = new PromoXmlHandler();
                xr.setContentHandler(parser);
                xr.parse(HttpUtils.createInputSource(response));

                List<InboxMessage> items = parser.getItems();

                for (InboxMessage item : items){
                    item.setType(this.feedId);
                    // The RFC-822-style expiry text is turned into a 14-digit yyyyMMddHHmmss
                    // string stored as the group, which sorts in date order as plain text.
                    Date date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(item.getExpiryDate());
                    item.setGroup(new SimpleDateFormat("yyyyMMddHHmmss",Locale.ENGLISH).format(date));
                }

                List<LocationInfo> gpsItems = parser.getGpsItems();

                PromoDao promoDao = new PromoDao(Activity_Base.getDatabase(context));
                PromoGpsDao gpsDao = new PromoGpsDao(Activity_Base.getDatabase(context));

                // Everything the feed returned is saved, not only the requested item, and location
                // rows are upserted so repeated loads don't add duplicates.
                promoDao.saveAll(items);
                gpsDao.upsertAll(gpsItems);
                product = items.get(0);

                return STATUS_OK;
            }
            catch(Exception e){
                return STATUS_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            // a rotation or another screen while loading may have taken the dialog or this screen away
            if (loadingDialog.isAdded()) loadingDialog.dismiss();
            // If the fragment is no longer attached, getActivity would return null, so the result
            // is dropped before any UI work.
            if (!isAdded()) return;

            if(com.facebook.Session.getActiveSession() != null && com.facebook.Session.getActiveSession().isOpened()) {
                com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
            }

            switch(status) {
                case STATUS_ERROR:
                    errorDialog = MessageDialogFragment.newInstance("ERROR", "No Connection");
                    errorDialog.show(getActivity().getSupportFragmentManager(), "error");
                    break;

                case STATUS_OK:
                    // Rendering now uses the product replaced in doInBackground, not the one given
                    // to newInstance.
                    renderContent();
                    break;
            }
        }
    }

    /**
     * Toggles the favourite state on the server and, once the server returns "OK", in the local
     * database. It hides the menu item and shows the toolbar spinner while the request is running.
     */
    private class FavouriteTask extends AsyncTask<Void, Void, Integer> {

        private final int STATUS_NOT_LOGGED_IN = 0;
        private final int STATUS_CONNECTION_ERROR = 1;
        private final int STATUS_INVALID_RESPONSE = 2;
        private final int STATUS_UPDATE_FAILED = 3;
        private final int STATUS_SUCCESS = 4;

        private Context context;
        private MenuItem menuItem;
        private ImageView icon;
        private String itemId;
        private boolean favourite;

        public FavouriteTask(Context context, String itemId, boolean favourite, MenuItem menuItem, ImageView icon) {
            this.context = context;
            this.itemId = itemId;
            this.favourite = favourite;
            this.menuItem = menuItem;
            this.icon = icon;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            menuItem.setVisible(false);
            toolbarProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // The session is read on the worker thread, so sign-out after the tap is still
                // detected.
                LoginDao session = new LoginDao(Activity_Base.getDatabase(context));
                if(!session.hasUser()) {
                    return STATUS_NOT_LOGGED_IN;
                }

                JSONObject jsonItem = new JSONObject();
                jsonItem.put("user_id", session.getUser().getUserId());
                jsonItem.put("action_cd", "rss_fav");
                jsonItem.put("item_id", itemId);
                // cnt 1 marks the item as a favourite and cnt 0 removes it, the opposite of the
                // state passed in.
                jsonItem.put("cnt", favourite ? 0 : 1);

                JSONArray jsonLst = new JSONArray();
                jsonLst.put(jsonItem);

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                JSONObject jsonObject = new JSONObject();
                // The reference number is the send time as a yyyyMMddHHmmss string.
                jsonObject.put("refno", simpleDateFormat.format(new Date()));
                jsonObject.put("data", jsonLst);

                String response = HttpUtils.postJsonForString("http://api.app.example/users_action.php", jsonObject);
                if(response.length() == 0) {
                    return STATUS_CONNECTION_ERROR;
                }

                JSONObject res = new JSONObject(response);

                Log.i("product fav resp", response);

                // Only a "response" field equal to "OK", in any letter case, counts as success;
                // any other JSON gives STATUS_INVALID_RESPONSE, and JSON that fails to parse gives
                // STATUS_UPDATE_FAILED.
                if(res.has("response")) {
                    if(res.getString("response").equalsIgnoreCase("OK")) {
                        // The shared product's flag is flipped on this worker thread. The item is
                        // inserted if the local store lacks it, or else only its favourite column
                        // is updated.
                        product.setRead(!product.isRead());
                        PromoDao promoDao = new PromoDao(Activity_Base.getDatabase(context));
                        if(!promoDao.hasPromo(product.getId())) {
                            promoDao.insert(product);
                        }
                        else {
                            promoDao.setFavorite(product.getId(), product.isRead());
                        }
                        return STATUS_SUCCESS;
                    }
                }

                return STATUS_INVALID_RESPONSE;
            }
            catch(Exception e) {
                e.printStackTrace();
                return STATUS_UPDATE_FAILED;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            switch(status) {
                case STATUS_NOT_LOGGED_IN:
                    Toast.makeText(context, "Please login", Toast.LENGTH_SHORT).show();
                    break;

                case STATUS_CONNECTION_ERROR:
                    Toast.makeText(context, "Please check your connection again", Toast.LENGTH_SHORT).show();
                    break;

                case STATUS_INVALID_RESPONSE:
                    Toast.makeText(context, "Invalid response from host", Toast.LENGTH_SHORT).show();
                    break;

                case STATUS_UPDATE_FAILED:
                    Toast.makeText(context, "Failed to update to server", Toast.LENGTH_SHORT).show();
                    break;

                case STATUS_SUCCESS:
                    // The icons follow the state before the toggle: a former favourite gets the
                    // empty icons and a former non-favourite gets the filled ones.
                    if(favourite) {
                        menuItem.setIcon(R.drawable.merchant_detl_non_favourite);
                        icon.setImageResource(R.drawable.fav_non_active);
                    }
                    else {
                        menuItem.setIcon(R.drawable.merchant_detl_favourite);
                        icon.setImageResource(R.drawable.fav_active);

                    }
                    icon.invalidate();
                    break;
            }

            // The spinner is hidden and the action shown again on every outcome, so a failed
            // request doesn't leave the menu hidden.
            toolbarProgress.setVisibility(View.GONE);
            menuItem.setVisible(true);
        }
    }

    /**
     * Routes links tapped in the HTML body, always returning true so the WebView never loads a
     * link itself.
     */
    private class UrlOverrideClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent;

            // Web links open in the app's own web view screen.
            if(url.startsWith("http://") || url.startsWith("https://")) {
                intent = new Intent(getActivity(), Activity_WebView.class);
                intent.putExtra("url", url);
            }
            else if(url.startsWith("safari://")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url.substring(9)));

                // If no installed app can handle the intent, a toast is shown instead of starting
                // an activity, which would otherwise throw.
                if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                    Toast.makeText(getActivity(), "Your device does not support this feature", Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
            else if(url.startsWith("tel")) {
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));

                if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                    Toast.makeText(getActivity(), "Your device does not support this feature", Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
            else {
                // Every other scheme also goes to the in-app web view, which is started here so
                // that startActivity at the end is never reached.
                intent = new Intent(getActivity(), Activity_WebView.class);
                intent.putExtra("url", url);
                getActivity().startActivity(intent);
                return true;
            }

            startActivity(intent);
            return true;
        }
    }
}
