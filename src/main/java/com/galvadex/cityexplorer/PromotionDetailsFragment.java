/*
 * Shows one promotion in detail and logs each view of it to the local database. The detail covers
 * its HTML body in a WebView, its image, its points or price, a seller list and a map button. The
 * promotion is held in a static field that every instance shares: newInstance sets it directly,
 * while newInstanceForItem clears it. In that case onCreateView starts FeedLoadTask, which fetches
 * the item, stores it with its locations and calls populateView when done. Taps on sellers, the
 * map button, links in the body and the share action lead to other screens, added over this
 * fragment on the back stack or started as activities.
 */
package com.galvadex.cityexplorer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galvadex.custom.ListViews.ExpandableHeightListView;

import com.cocosw.bottomsheet.BottomSheet;
import com.galvadex.cex.adapter.SellerAdapter;
import com.galvadex.cex.database.LogDao;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.database.PromoDao;
import com.galvadex.cex.database.PromoGpsDao;
import com.galvadex.cex.model.InboxMessage;
import com.galvadex.cex.model.ItemInfo;
import com.galvadex.cex.model.LocationInfo;
import com.galvadex.cex.parser.PromoXmlHandler;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.HttpUtils;
import com.galvadex.cex.utils.LoadingDialog;
import com.galvadex.cex.utils.MessageDialogFragment;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.XMLReader;

@SuppressLint("SetJavaScriptEnabled")
public class PromotionDetailsFragment extends Fragment {

    /**
     * Holds the class's toString, so it reads "class " followed by the full class name.
     */
    public final String tag = this.getClass().toString();

    /**
     * Set only by newInstance, so getInstance returns the most recently created fragment, whether
     * or not it is on screen.
     */
    private static PromotionDetailsFragment instance;

    /**
     * Static, so a later newInstance call replaces what every live instance displays.
     */
    private static InboxMessage promotion;

    private WebView webView;
    private ImageView promoImage;
    private ImageView featuredImage;
    private ProgressBar imageProgress;
    private TextView titleView;
    private TextView subtitleView;
    private TextView dateView;
    private TextView pointsView;
    private TextView mapButton;
    private TextView sellerLabel;
    private ExpandableHeightListView sellerList;

    /**
     * Filled by populateView from PromoGpsDao and handed to MapFragment when the map button is
     * tapped.
     */
    List<LocationInfo> locations;

    public static Fragment getInstance() {
        return instance;
    }

    public static PromotionDetailsFragment newInstance(String title, String feedId, InboxMessage item) {
        instance = new PromotionDetailsFragment();
        // newInstanceForItem passes null here, which is what makes onCreateView log the item_id
        // instead of a promotion id.
        promotion = item;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("feed_id", feedId);
        instance.setArguments(args);
        return instance;
    }

    /**
     * The item is loaded by feed_id and pid before it is shown; feedId may be "".
     */
    public static PromotionDetailsFragment newInstanceForItem(String title, String feedId, String itemId) {
        PromotionDetailsFragment fragment = newInstance(title, feedId, null);
        // The presence of this key makes onCreateView load from the network instead of calling
        // populateView.
        fragment.getArguments().putString("item_id", itemId);
        return fragment;
    }

    /**
     * Fills every view from the static promotion, so it must run after onCreateView has bound the
     * views and after promotion is set. The title view takes createdAt, the subtitle takes the
     * tag, the date view takes title plus body, the image comes from category, and the sellers
     * come from region and code.
     */
    private void populateView() {
        String html = "<html><body bgcolor='#FFFFFF' style='font-size:1.1em;color:#76787A;text-align:left !important;'>"
                + promotion.getLinkUrl()
                + "<br/><br/><br/></body></html>";
        // Relative references in the HTML resolve against the app's asset folder; the body text is
        // whatever getLinkUrl holds.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "");

        titleView.setText(promotion.getCreatedAt());
        subtitleView.setText(promotion.getTag());
        dateView.setText(promotion.getTitle() + " - " + promotion.getBody());
        // The featured badge shows only for a remark of exactly "Y".
        featuredImage.setVisibility(promotion.getRemark().equals("Y") ? View.VISIBLE : View.GONE);

        // Price for action type "D", else the points, as PromotionAdapter shows them
        String points = promotion.getLikeCount().split("\\.")[0];
        if (promotion.getActionType().equals("D")) {
            pointsView.setText("RM " + promotion.getCommentCount());
        } else if (points.length() > 0 && !points.equals("0")) {
            pointsView.setText(points + "pts");
        } else {
            pointsView.setVisibility(View.GONE);
        }

        final String imageUrl = promotion.getCategory().trim();
        // A blank or whitespace-only category leaves the launcher icon in place and hides the
        // spinner, with no network load.
        if (imageUrl.length() > 0) {
            // Both callbacks hide the progress bar; on error the launcher icon is set again.
            Picasso.with(getActivity()).load(imageUrl).placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).into(promoImage, new Callback() {
                @Override
                public void onSuccess() {
                    imageProgress.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    imageProgress.setVisibility(View.GONE);
                    promoImage.setImageResource(R.drawable.ic_launcher);
                }
            });
            // Opens the gallery on a one-image set: each array holds a single entry and position 0
            // selects it.
            promoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), Activity_Gallery.class);
                    intent.putExtra("mode", 2);
                    intent.putExtra("position", 0);
                    intent.putExtra("title", promotion.getCreatedAt().trim());
                    intent.putExtra("image_url", new String[]{imageUrl});
                    intent.putExtra("image_id", new String[]{promotion.getId()});
                    intent.putExtra("image_360", new boolean[]{false});
                    startActivity(intent);
                }
            });
        } else {
            promoImage.setImageResource(R.drawable.ic_launcher);
            imageProgress.setVisibility(View.GONE);
        }

        // Looked up by promotion id; the map button appears only when at least one location
        // exists.
        locations = new PromoGpsDao(Activity_Base.getDatabase(getActivity())).findByPid(promotion.getId());
        mapButton.setVisibility(locations.size() > 0 ? View.VISIBLE : View.GONE);

        // Sellers: the merchant from merchant_info, else each outlet of seller_info ("id;name;img;addr|...")
        List<String[]> sellers = new ArrayList<>();
        // A non-empty region wins, and the code string is then ignored.
        if (!promotion.getRegion().equalsIgnoreCase("")) {
            String[] seller = promotion.getRegion().split(";");
            // Entries with no ";" are skipped. copyOf pads to four slots with null or cuts extra
            // fields, so "12;Shop;logo.png" becomes merchant_id|12, Shop, logo.png, null.
            if (seller.length > 1) {
                seller[0] = "merchant_id|" + seller[0];
                sellers.add(Arrays.copyOf(seller, 4));
            }
        } else {
            String[] outlets = promotion.getCode().split("\\|");
            // For example "5;A|6;B;b.png" yields two rows keyed id|5 and id|6.
            for (int i = 0; i < outlets.length; i++) {
                String[] seller = outlets[i].split(";");
                if (seller.length > 1) {
                    seller[0] = "id|" + seller[0];
                    sellers.add(Arrays.copyOf(seller, 4));
                }
            }
        }
        sellerList.setAdapter(new SellerAdapter(getActivity(), sellers));
        // Expanded so the list shows every seller at full height inside the scrolling page.
        sellerList.setExpanded(true);
        // The label hides when neither source gave a seller.
        sellerLabel.setVisibility(sellers.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turned off here; PointsFragment turns it back on when it is shown.
        Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        // Hides any keyboard left open by the previous screen; getView is non-null here because
        // onCreateView has already returned.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by other fragments, so only the share menu remains.
        menu.clear();
        inflater.inflate(R.menu.action_menu_share, menu);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        // Title comes from the arguments, not the promotion, so it is known even before
        // FeedLoadTask finishes.
        actionBar.setTitle(getArguments().getString("title"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_promotion_details, container, false);

        webView = (WebView) rootView.findViewById(R.id.fragment_promo_details_webview);
        // Resources that the body refers to are loaded without the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets the WebView hand JavaScript dialogs and page events to a client rather than
        // dropping them.
        webView.setWebChromeClient(new WebChromeClient());
        // Routes every link tap through UrlOverrideClient instead of letting the WebView navigate
        // on its own.
        webView.setWebViewClient(new UrlOverrideClient());

        promoImage = (ImageView) rootView.findViewById(R.id.fragment_promo_details_image);
        featuredImage = (ImageView) rootView.findViewById(R.id.fragment_promo_details_featured);
        imageProgress = (ProgressBar) rootView.findViewById(R.id.promotion_detail_img_progress);
        titleView = (TextView) rootView.findViewById(R.id.fragment_promo_details_title);
        subtitleView = (TextView) rootView.findViewById(R.id.fragment_promo_details_subtitle);
        dateView = (TextView) rootView.findViewById(R.id.fragment_promo_details_date);
        pointsView = (TextView) rootView.findViewById(R.id.fragment_promo_details_points);
        mapButton = (TextView) rootView.findViewById(R.id.fragment_promo_details_map);
        sellerLabel = (TextView) rootView.findViewById(R.id.fragment_promo_details_sellerLabel);
        sellerList = (ExpandableHeightListView) rootView.findViewById(R.id.fragment_promo_details_listView);

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses hide rather than replace, so this fragment keeps its views and state, and
                // popping the back stack entry brings it back when the map closes.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                        .hide(PromotionDetailsFragment.this)
                        .addToBackStack("Detail")
                        .add(R.id.container, MapFragment.newInstance(promotion.getCreatedAt(), locations, false), "Google Map")
                        .commit();
            }
        });

        // A seller row opens the store locator for its "id|..." or "merchant_id|..." key
        sellerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are the String[4] arrays built in populateView, so seller[0] is the
                // prefixed key; "id|5" becomes "id=5" for newViewByInstance.
                String[] seller = (String[]) parent.getItemAtPosition(position);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_right)
                        .hide(PromotionDetailsFragment.this)
                        .addToBackStack("Detail")
                        .add(R.id.container, MerchantListFragment.newViewByInstance(seller[0].replace("|", "=")), "Store Locators")
                        .commit();
            }
        });

        // With item_id, promotion is null until FeedLoadTask succeeds; without it, newInstance
        // must have been given a non-null item.
        if (getArguments().containsKey("item_id")) {
            new FeedLoadTask(getActivity(), getArguments().getString("feed_id"), getArguments().getString("item_id")).execute();
        } else {
            populateView();
        }

        LoginDao session = new LoginDao(Activity_Base.getDatabase(inflater.getContext()));
        LogDao logDao = new LogDao(Activity_Base.getDatabase(inflater.getContext()));

        // Written each time onCreateView runs, including when the view is rebuilt.
        ItemInfo item = new ItemInfo();
        item.setTitle("rss_view");
        // Uses item_id while promotion is still null, since FeedLoadTask sets it only later.
        item.setLink(promotion == null ? getArguments().getString("item_id") : promotion.getId());
        item.setDescription("1");
        // 0 stands for no signed-in user.
        item.setPage(session.hasUser() ? session.getUser().getUserId() : 0);
        // Timestamp.toString gives the JDBC yyyy-mm-dd hh:mm:ss.fffffffff form.
        item.setCategory(new Timestamp(new Date().getTime()).toString());
        logDao.insert(item);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Every menu tap hides the keyboard first.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home behaves as the back key.
            getActivity().onBackPressed();
            return true;
        } else if (id == R.id.menu_action_share) {
            // While FeedLoadTask is still running, promotion is null and the tap is consumed with
            // nothing shown.
            if (promotion != null) {
                AppUtils.addShareOptions(new BottomSheet.Builder(getActivity()).grid().title("Share Url"), getActivity(), promotion.getUpdatedAt(), promotion.getId())
                        .build().show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads a single item by feed id and pid, saves it and its locations to the database, sets the
     * static promotion to the first parsed item, then fills the screen. The steps run in
     * onPreExecute, doInBackground, onPostExecute order, and only doInBackground runs off the main
     * thread.
     */
    private class FeedLoadTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Status codes passed from doInBackground to onPostExecute.
         */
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
            // Shown on the activity's fragment manager, so it does not depend on this fragment's
            // views.
            loadingDialog.show(getActivity().getSupportFragmentManager(), "loading");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                pairs.add(new BasicNameValuePair("feed_id", this.feedId));
                pairs.add(new BasicNameValuePair("pid", this.pid));
                String response = HttpUtils.fetchString("http://api.app.example/genrss_ts.php", pairs, 0);
                // An empty response counts as no connection and skips parsing.
                if (response.length() == 0) {
                    return STATUS_ERROR;
                }

                XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                PromoXmlHandler parser = new PromoXmlHandler();
                xr.setContentHandler(parser);
                // PromoXmlHandler collects the items and their GPS rows as the SAX parser walks
                // the response.
                xr.parse(HttpUtils.createInputSource(response));

                List<InboxMessage> items = parser.getItems();

                for (InboxMessage item : items) {
                    // With no feed id given, the item keeps the feed it names
                    item.setType(this.feedId.length() > 0 ? this.feedId : item.getDeepLink());
                    // Turns the expiry date into a sortable yyyyMMddHHmmss string stored in group;
                    // a malformed date throws ParseException, and the whole load ends as
                    // STATUS_ERROR.
                    Date date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(item.getExpiryDate());
                    item.setGroup(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(date));
                }

                // Items and locations are saved before get(0), so an empty feed reaches this step
                // and then fails on the out-of-range index, which is reported as STATUS_ERROR.
                new PromoDao(Activity_Base.getDatabase(context)).saveAll(items);
                new PromoGpsDao(Activity_Base.getDatabase(context)).upsertAll(parser.getGpsItems());
                // Written from the background thread; populateView reads it only after
                // onPostExecute runs on the main thread.
                promotion = items.get(0);

                return STATUS_OK;
            } catch (Exception e) {
                return STATUS_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            // a rotation or another screen while loading may have taken the dialog or this screen away
            if (loadingDialog.isAdded()) loadingDialog.dismiss();
            // isAdded here belongs to the outer fragment, so results for a screen that has already
            // left are dropped.
            if (!isAdded()) return;

            switch (status) {
                case STATUS_ERROR:
                    errorDialog = MessageDialogFragment.newInstance("ERROR", "No Connection");
                    errorDialog.show(getActivity().getSupportFragmentManager(), "error");
                    break;

                case STATUS_OK:
                    populateView();
                    break;
            }
        }
    }

    /**
     * Decides where a tapped link in the body goes; every branch returns true, so the WebView
     * never also loads the URL by itself.
     */
    private class UrlOverrideClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent;

            if (url.startsWith("http://") || url.startsWith("https://")) {
                // Web links open in the app's own Activity_WebView, not in this page.
                intent = new Intent(getActivity(), Activity_WebView.class);
                intent.putExtra("url", url);
            } else if (url.startsWith("safari://")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url.substring(9)));
            } else if (url.startsWith("tel:")) {
                // ACTION_DIAL only fills the number into the dialer; the user still places the
                // call.
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
            } else {
                // Any other scheme is loaded in this WebView itself.
                view.loadUrl(url);
                return true;
            }

            // Checks that some app handles the intent, because startActivity would throw
            // ActivityNotFoundException otherwise.
            if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                Toast.makeText(getActivity(), "Your device does not support this feature", Toast.LENGTH_SHORT).show();
                return true;
            }
            startActivity(intent);
            return true;
        }
    }
}
