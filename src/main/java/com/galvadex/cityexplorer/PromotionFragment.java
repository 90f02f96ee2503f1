/*
 * Shows a swipe-to-refresh, paged list of promotions for one feed. Cached rows appear first, then
 * a background LoadTask fetches fresh rows from a server XML feed. onCreateView reads the feed id
 * from the arguments, builds the location picker from the settings JSON, fills the adapter from
 * PromoDao and wires up refresh, scroll and item clicks; onResume starts a reload and onStop
 * cancels a running task. Every trigger starts a new LoadTask only when none exists or the last
 * one has finished, so at most one load runs at a time. LoadTask sends the selected location with
 * its request, parses the reply, rewrites the cache for the feed and hands the resulting list to
 * the adapter on the main thread.
 */
package com.galvadex.cityexplorer;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvadex.cex.adapter.PromotionAdapter;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.database.PromoDao;
import com.galvadex.cex.database.PromoGpsDao;
import com.galvadex.cex.model.HomeConfig;
import com.galvadex.cex.model.InboxMessage;
import com.galvadex.cex.model.LocationInfo;
import com.galvadex.cex.parser.PromoXmlHandler;
import com.galvadex.cex.utils.AppState;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.HttpUtils;
import com.galvadex.cex.utils.SettingsStore;
import com.cocosw.bottomsheet.BottomSheet;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.XMLReader;

/**
 * The arguments "title", "arg_feed_id", "search_text" and "is_search" are read on every load and
 * in several callbacks, so instances must be created through newInstance, which sets all four.
 */
public class PromotionFragment extends Fragment {

    /**
     * Static, so it holds the fragment most recently built by newInstance, whichever screen that
     * belongs to.
     */
    private static PromotionFragment instance;
    /**
     * Static and overwritten in onCreateView; LoadTask sends, stamps and caches rows under this
     * value, and search submits pass it on to the new instance.
     */
    private static String feedId = "";
    public final String tag = getClass().toString();
    /**
     * The list total at which load-more last fired; onScroll ignores events while the total is
     * unchanged, so reaching the end of one page sends at most one request for the next.
     */
    int lastItemCount = 0;
    /**
     * Set only for the "rw_OTS" feed, where the location label is also hidden; passed to the
     * adapter when it is built.
     */
    boolean isVoucherFeed = false;
    /**
     * Built once in setupLocationDialog and shown each time the location label is tapped.
     */
    BottomSheet.Builder dialogBuilder;
    /**
     * Parsed from AppState.settingsJson; LoadTask and the picker index it with country and the
     * stored location index.
     */
    HomeConfig locations;
    // the country whose locations the picker lists, and so the one its index is read in
    int country = 0;
    /**
     * emptyView starts with a "no result" icon and a feed-specific message; LoadTask swaps its
     * icon and text on network or response errors.
     */
    TextView locationView, emptyView;

    private SwipeRefreshLayout refreshLayout;
    private PromotionAdapter adapter;
    private ListView listView;
    /**
     * The current or most recent task; every caller checks it for null or FINISHED before
     * replacing it.
     */
    private LoadTask loadTask;


    /**
     * Mode 0 reloads from offset 0 and replaces the feed's cache; mode 1 appends the next page
     * after the adapter's current count. doInBackground returns one of the result codes below, and
     * onPostExecute switches on it to update the UI.
     */
    private class LoadTask extends
            AsyncTask<Void, Void, Integer> {


        private Context context;

        /**
         * -1 is never a valid mode; the constructor always overwrites it with the caller's value.
         */
        private int mode = -1;
        private int offset = 0;
        /**
         * For a search this text is sent as "q"; for a non-empty non-search value it goes through
         * AppUtils.addParams in place of feed_id.
         */
        private String query = "";
        private Boolean isSearch = false;

        // result codes
        private final int resultInvalidRequest = 0;
        private final int resultNoConnection = 1;
        private final int resultBadResponse = 2;
        private final int resultRefresh = 3;
        private final int resultPopBack = 4;


        /**
         * context is used for the database, resources and toasts, so it must stay usable until the
         * task ends.
         */
        public LoadTask(Context context, int mode, String query, Boolean isSearch) {
            this.context = context;
            this.mode = mode;
            this.query = query;
            this.isSearch = isSearch;
        }

        // the loaded list, handed to the adapter on the main thread
        private List<InboxMessage> loaded;

        // show swipe progress bar
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner change is queued through the layout's own message queue, so it runs on
            // the main thread after any pending layout work.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
        }


        @Override
        protected Integer doInBackground(Void... voids) {

            // only reload (0) and load more (1) are valid requests
            if (mode < 0 || mode > 1)
                return resultInvalidRequest;

            // get the actual offset to be requested
            if (mode == 0)
                offset = 0;
            else if (mode == 1)
                offset = adapter.getCount();

            // request feeds from the server.
            try {
                // Parameters are added in order: optional user_id, "q" for searches, then either
                // the query-derived parameters or feed_id, then the paging window and the location
                // code.
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                LoginDao loginDao = new LoginDao(Activity_Base.getDatabase(context));
                // user_id is added only when a login row exists; without one the request goes out
                // anonymously.
                if (loginDao.hasUser())
                    params.add(new BasicNameValuePair("user_id", Integer.toString(loginDao.getUser().getId())));
                if (isSearch)
                    params.add(new BasicNameValuePair("q", query.trim()));
                // Cases: search "pizza" gives q=pizza plus feed_id; non-search "pizza" goes
                // through AppUtils.addParams with no feed_id; an empty non-search query gives
                // feed_id only.
                if (query.trim().length() > 0 && !isSearch)
                    AppUtils.addParams(params, query.trim());
                else
                    params.add(new BasicNameValuePair("feed_id", feedId));
                // Pages are 15 rows, which matches the 15-item minimum in onScroll; with 30 rows
                // already shown, mode 1 asks for rows starting at offset 30.
                params.add(new BasicNameValuePair("limit_start", Integer
                        .toString(offset)));
                params.add(new BasicNameValuePair("limit_dur", Integer
                        .toString(15)));

                // Relies on setupLocationDialog having parsed locations and chosen country before
                // any task runs; an out-of-range stored index throws and ends up as
                // resultBadResponse.
                params.add(new BasicNameValuePair("loc_cat", locations.getCountries().get(country).getLocations().get(SettingsStore.getLocation(getActivity())).getCode()));

                // An empty reply is read as a network failure rather than as an empty feed.
                String xml = HttpUtils.fetchString("http://api.promotions.example/genrss_ts.php", params, 0);

                // check if xml is empty = network error
                if (xml.length() == 0)
                    return resultNoConnection;

                // parse xml to InboxMessage objects
                SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                // SAX parsing streams the XML into PromoXmlHandler, which collects the promotions,
                // GPS entries and the total result count.
                XMLReader xr = sp.getXMLReader();
                PromoXmlHandler pxh = new PromoXmlHandler();
                xr.setContentHandler(pxh);
                xr.parse(HttpUtils.createInputSource(xml));

                List<InboxMessage> promotions = pxh.getItems();

                // Each row is tagged with the feed id and given a group key. The expiry date is
                // parsed from the English "EEE, dd MMM yyyy HH:mm:ss Z" form and re-formatted as
                // fixed-width "yyyyMMddHHmmss" digits, which sort as text in time order. A
                // malformed date throws ParseException, and the whole page then ends as
                // resultBadResponse.
                for (InboxMessage promo : promotions) {
                    // set the promo category from feedId
                    promo.setType(feedId);
                    // set the group from the parsed date
                    Date d = (new SimpleDateFormat(
                            "EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH))
                            .parse(promo.getExpiryDate());
                    promo.setGroup((new SimpleDateFormat("yyyyMMddHHmmss",
                            Locale.ENGLISH)).format(d));
                }

                // GPS entries arrive in the same reply and are cached next to the promotions.
                List<LocationInfo> promoGps = pxh.getGpsItems();

                // create data access objects for promo
                PromoDao promoDao = new PromoDao(Activity_Base.getDatabase(context));

                PromoGpsDao promoGpsDao = new PromoGpsDao(Activity_Base.getDatabase(context));

                // write-through promo into cache based on feedId
                if (mode == 0) {
                    // On reload, both tables are cleared for this feed before insertion, so the
                    // cache holds only the first page of the latest reply.
                    promoDao.deleteByFeedId(feedId);
                    promoGpsDao.deleteByFeedId(feedId);

                    promoDao.insertAll(promotions);

                    promoGpsDao.insertAll(promoGps);

                    loaded = promotions;
                } else if (mode == 1) {
                    // A new list is built from the rows already shown plus this page, so the
                    // adapter's own list changes only when onPostExecute hands it over.
                    List<InboxMessage> promos = new ArrayList<InboxMessage>(adapter.getPromotions());
                    for (InboxMessage promo : promotions)
                        promos.add(promo);

                    // write-through promo into cache based on feedId
                    promoDao.insertAll(promotions);

                    promoGpsDao.insertAll(promoGps);

                    loaded = promos;
                }

                // A non-search query whose reply reports exactly one result in total skips the
                // list: onPostExecute opens that item's details instead.
                if (query.trim().length() > 0 && !isSearch && pxh.getTotalResultCount() == 1) {
                    return resultPopBack;
                }


            } catch (UnknownHostException uhe) {

                // A host lookup failure counts as no connection, like an empty reply.
                return resultNoConnection;
            } catch (Exception ex) {
                // Any other failure, including XML, date and index errors, counts as a bad
                // response; loaded stays null, so no partial page is shown.
                ex.printStackTrace();

                return resultBadResponse;
            }

            // Only reached when the reply was parsed and cached without error.
            return resultRefresh;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            super.onPostExecute(result);
            // The new list is applied before the switch, so the refresh and pop-back branches both
            // see it, including adapter.getPromotion(0).
            if (loaded != null) adapter.setPromotions(loaded);

            int imgRes;
            String message;

            // The case labels compile because the result codes are final ints with constant
            // initializers.
            switch (result) {
                case resultInvalidRequest:
                    Toast.makeText(context, "Invalid request", Toast.LENGTH_SHORT).show();
                    break;
                // Besides the toast, the empty view takes the error icon and text, so an empty
                // list shows why it is empty.
                case resultNoConnection:
                    message = context.getResources().getString(
                            R.string.dlg_msg_no_conn);
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    imgRes = R.drawable.no_connection;
                    emptyView.setCompoundDrawablesWithIntrinsicBounds(0,
                            imgRes, 0, 0);
                    emptyView.setText(message);
                    break;
                case resultBadResponse:
                    message = context
                            .getResources()
                            .getString(
                                    R.string.dlg_msg_invalid_response);
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    imgRes = R.drawable.response_error;
                    emptyView.setCompoundDrawablesWithIntrinsicBounds(0,
                            imgRes, 0, 0);
                    emptyView.setText(message);
                    break;
                case resultRefresh:
                    // Only a reload jumps back to the top; load-more keeps the scroll position.
                    if (mode == 0)
                        listView.setSelection(0);
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(adapter.getCount() > 0 ? View.GONE
                            : View.VISIBLE);
                    break;
                case resultPopBack:

                    // The spinner is stopped here directly, before the fragment transactions
                    // replace this screen.
                    refreshLayout.setRefreshing(false);

                    try {

                        // Pops the top back-stack entry and everything above it by its id, then
                        // adds the details of the single result. An empty back stack makes
                        // getBackStackEntryAt(-1) throw; that exception is caught and logged and
                        // this list stays on screen.
                        int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                        int index = getActivity().getSupportFragmentManager().getBackStackEntryAt(count -1).getId();
                        getActivity().getSupportFragmentManager().popBackStack(index, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        // Same animations and back-stack name as an item click, but the title
                        // comes from this fragment's arguments instead of the item.
                        getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                                .hide(PromotionFragment.this)
                                .addToBackStack("Mobile Info")
                                .add(R.id.container, PromotionDetailsFragment.newInstance(getArguments().getString("title"), getArguments().getString("arg_feed_id"), adapter.getPromotion(0)), "Mobile Info")
                                .commit();

                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }

            // dismiss the refresh layout
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });

            // show result/empty view based on item count
            emptyView.setVisibility(listView.getAdapter().getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute after cancel, so a cancelled task
         * never hands over its list or touches emptyView.
         */
        @Override
        protected void onCancelled() {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Parses the settings JSON into HomeConfig, finds the country whose code is "MY" and adds one
     * sheet row per location, using the location index as the row id.
     */
    private void setupLocationDialog() {

        dialogBuilder = (new BottomSheet.Builder(
                getActivity()));


        String cfg = AppState.settingsJson;
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        locations = gson.fromJson(cfg, HomeConfig.class);


        // With no matching country, country stays 0 and the sheet has no rows; with several
        // matches, the last one wins.
        for (int i = 0; i < locations.getCountries().size(); i++) {
            if(locations.getCountries().get(i).getCode().equals("MY")){
                country = i;
                for (int j = 0; j < locations.getCountries().get(i).getLocations().size(); j++) {
                    // The row id equals the location index, so the listener's which value can be
                    // stored as the location directly.
                    dialogBuilder.sheet(j, locations.getCountries().get(i).getLocations().get(j).getName());

                }
            }
        }

        dialogBuilder.title("Locations").listener(
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is stored before the label and the reload read it back, so
                        // both use the new location.
                        SettingsStore.setLocation(getActivity(), which);
                        locationView.setText(locations.getCountries().get(country).getLocations().get(SettingsStore.getLocation(getActivity())).getName());

                        // If a load is already running, no new one starts; the new location is
                        // used on the next refresh, scroll or resume.
                        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                            loadTask = new LoadTask(getActivity(),
                                    0, getArguments().getString("search_text"), getArguments().getBoolean("is_search"));
                            loadTask.execute();
                        }
                    }
                }).build();

        // The label starts from the stored index, so locationView must be assigned before this
        // method runs.
        locationView.setText(locations.getCountries().get(country).getLocations().get(SettingsStore.getLocation(getActivity())).getName());
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The drawer indicator shows only when search_text is empty; searches and query lists show
        // the back arrow instead.
        Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(getArguments().getString("search_text").equals(""));
        setHasOptionsMenu(true);

        // Hides any keyboard left open by the search that led here.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.fragment_promotion, container, false);

        // Set before the adapter reads the cache and before any task can run, since both use it.
        feedId = getArguments().getString("arg_feed_id");

        // configure swipe to refresh
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.menu_promotion_ptr);
        // add color schemes to refresh indicator
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_green_light);
        // A pull while a load is running does nothing; that load's onPostExecute stops the
        // spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                    loadTask = new LoadTask(getActivity(),
                            0, getArguments().getString("search_text"), getArguments().getBoolean("is_search"));
                    loadTask.execute();
                }
            }
        });


        locationView = (TextView) view.findViewById(R.id.fragment_promotion_loc);
        // Must run after locationView is found, because it sets the label's text.
        setupLocationDialog();
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogBuilder.show();
            }
        });

        emptyView = ((TextView) view.findViewById(R.id.promotion_no_item));
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.list_no_result, 0, 0);
        String emptyMessage = "No Items Found.";

        // Feed ids not listed keep the default message.
        switch (getArguments().getString("arg_feed_id")) {
            case "rw_OFF":
                emptyMessage = "No Info Found.";
                break;
            case "rw_VCH":
                emptyMessage = "No Items Found.";
                break;
            case "rw_EVV":
                emptyMessage = "No Items Found.";
                break;
            case "rw_OTS":
                locationView.setVisibility(View.GONE);
                isVoucherFeed = true;
                emptyMessage = "No Voucher Found.";
                break;
        }

        // A search replaces the feed message with one that names the search text.
        if (getArguments().getBoolean("is_search")) {
            emptyMessage = "No Items Found for '" + getArguments().getString("search_text") + "'";
        }

        emptyView.setText(emptyMessage);

        // create data access object for promo
        PromoDao promoDao = new PromoDao(Activity_Base.getDatabase(inflater.getContext()));

        // The adapter is filled from the cache on the main thread, so cached rows show before the
        // network reply.
        adapter = new PromotionAdapter(inflater.getContext(), getActivity(), promoDao.getByFeedId(feedId), isVoucherFeed);

        listView = ((ListView) view.findViewById(R.id.menu_promotion_listview));

        listView.setAdapter(adapter);

        // The list is hidden rather than replaced and the transaction goes on the back stack, so
        // back returns to it as it was.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                        .hide(PromotionFragment.this)
                        .addToBackStack("Mobile Info")
                        .add(R.id.container, PromotionDetailsFragment.newInstance(((InboxMessage) adapterView.getItemAtPosition(position)).getCreatedAt(), getArguments().getString("arg_feed_id"), ((InboxMessage) adapterView.getItemAtPosition(position))), "Mobile Info")
                        .commit();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView,
                                 int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 15 rows, first visible 8 with 7 visible: 8 + 7 = 15 >= 14, so the next
                // page loads and lastItemCount becomes 15. Nothing more fires until the count
                // changes, for example to 30. lastItemCount is set even when a task is busy, so
                // that trigger waits until the count changes.
                if (totalItemCount != 0 && adapter != null) {

                    if (lastItemCount == totalItemCount)
                        return;

                    // minimum total item
                    if (totalItemCount < 15)
                        return;


                    // Fires when the last visible row is at or just before the final item.
                    boolean loadMore =
                            firstVisibleItem + visibleItemCount >= totalItemCount - 1;

                    if (loadMore) {
                        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                            loadTask = new LoadTask(getActivity(),
                                    1, getArguments().getString("search_text"), getArguments().getBoolean("is_search"));
                            loadTask.execute();
                        }
                        lastItemCount = totalItemCount;
                    }
                }
            }
        });



        return view;
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

        // Cleared so that only this fragment's items show, not ones left by the activity or a
        // previous screen.
        menu.clear();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getArguments().getString("title"));

        // show search widget
        if (getArguments().getString("arg_feed_id").equals("rw_OTS"))
            return;

        inflater.inflate(R.menu.action_menu_search, menu);

        // Searchable info is attached only when the search service is available.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_action_search));
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint("Search");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // clearFocus closes the keyboard before the new screen is pushed.
                searchView.clearFocus();
                // Pushes a new instance of this fragment for the same feed with is_search set and
                // hides this one; back returns to the unfiltered list.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .hide(PromotionFragment.this)
                        .addToBackStack(getArguments().getString("title"))
                        .add(R.id.container, PromotionFragment.newInstance("Search " + query, feedId, query, true), getArguments().getString("title"))
                        .commit();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Text changes are consumed without filtering; only submit runs a search.
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden for any menu action, and home acts as back.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads from offset 0 on every resume, while the cached rows stay on screen.
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new LoadTask(getActivity(),
                    0, getArguments().getString("search_text"), getArguments().getBoolean("is_search"));
            loadTask.execute();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels with interruption so a running request can stop early; onCancelled then only
        // stops the spinner.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);
    }

    public static Fragment newInstance(String title, String feedId, String search, boolean isSearch) {
        // Also replaces the static instance read by getInstance.
        instance = new PromotionFragment();
        Bundle bun = new Bundle();
        bun.putString("title", title);
        bun.putString("arg_feed_id", feedId);
        bun.putString("search_text", search);
        bun.putBoolean("is_search", isSearch);
        instance.setArguments(bun);
        return instance;
    }

    /**
     * Returns the fragment most recently built by newInstance, or null before the first call.
     */
    public static PromotionFragment getInstance() {
        return instance;
    }
}
