/*
 * Shows a list of deals fetched from a remote XML feed, keeps them in a local database, and shows
 * the saved deals again when a fetch fails. Pull-to-refresh, picking a location, applyQuery,
 * becoming visible and scrolling to the end all start a PromotionLoadTask, but only when no
 * earlier task is still running. The task builds the request parameters, fetches and parses the
 * feed, rewrites each expiry date, updates the cache and hands the list to the adapter on the main
 * thread. The location picker reads its list from AppState.settingsJson, so locationView must be
 * found before setupLocationPicker runs.
 */
package com.galvadex.cityexplorer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvadex.cex.adapter.DealsAdapter;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.XMLReader;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass. Use the
 * {@link PromotionFragment3#newInstance} factory method to create an instance
 * of this fragment.
 *
 */
public class PromotionFragment3 extends Fragment {

    /**
     * Bundle keys for the four values newInstance stores and onCreate reads back: tag, category
     * id, query and the auto-load flag.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";
    /**
     * Sent as vch_cat_id only when non-empty; it must be non-null when a load runs, because
     * doInBackground calls equals on it.
     */
    private String categoryId;
    /**
     * Every task is built with search set to !query.equals(""), so any non-empty query makes the
     * request a search with a q parameter; the query must be non-null.
     */
    private String query;
    private boolean autoLoad;
    private SwipeRefreshLayout refreshLayout;
    private ListView dealsList;
    private DealsAdapter dealsAdapter;
    /**
     * The single running task; every start site checks it is null or FINISHED, so a trigger that
     * arrives mid-load is dropped, not queued.
     */
    private PromotionLoadTask loadTask;
    /**
     * Sent as feed_id, stamped on each parsed item as its type, and used as the key for clearing
     * the cache and for reading the fallback list.
     */
    private String feedId = "rw_PVC";
    private String tag;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param tag Tag of the fragment.
     * @param categoryId Category id.
     * @param query Query.
     * @param autoLoad Whether the deals are loaded when the view is created.
     * @return A new instance of fragment PromotionFragment3.
     */
    public static PromotionFragment3 newInstance(String tag, String categoryId, String query, boolean autoLoad) {
        // The arguments bundle is kept by the fragment manager across recreation, so onCreate
        // reads the values from it and not from fields.
        PromotionFragment3 fragment = new PromotionFragment3();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, tag);
        args.putString(ARG_PARAM2, categoryId);
        args.putString(ARG_PARAM3, query);
        args.putBoolean(ARG_PARAM4, autoLoad);
        fragment.setArguments(args);
        return fragment;
    }
    public PromotionFragment3() {
        // Required empty public constructor
    }

    TextView noResultView;
    BottomSheet.Builder locationSheet;
    HomeConfig locations;
    // the country whose locations the picker lists, and so the one its index is read in
    int country = 0;
    /**
     * Full reload from offset 0 (mode 0); it does nothing while an earlier task is still running.
     */
    private void loadDeals(){
        if(loadTask == null || (loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
            loadTask = new PromotionLoadTask(getActivity(), 0, query, !query.equals(""));
            loadTask.execute();
        }
    }

    TextView locationView;

    /**
     * Parses HomeConfig again on each call, takes the country whose code is MY, and fills the
     * bottom sheet with that country's locations; if no country matches, country stays 0.
     */
    private void setupLocationPicker(){
        locationSheet = new BottomSheet.Builder(getActivity());

        String json = AppState.settingsJson;
        Gson gson = new GsonBuilder().create();
        locations = gson.fromJson(json, HomeConfig.class);

        for (int i = 0; i < locations.getCountries().size(); i++) {
            if (locations.getCountries().get(i).getCode().equals("MY")) {
                country = i;
                for (int x = 0; x < locations.getCountries().get(i).getLocations().size(); x++) {
                    // Each sheet item's id is its list index x, so the index the listener receives
                    // is the same index SettingsStore stores and the later get calls use.
                    locationSheet.sheet(x, locations.getCountries().get(i).getLocations().get(x).getName());
                }
            }
        }
        locationSheet.title("Locations").listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The choice is saved before it is read back, so the label and the next request's
                // loc_cat both use the new location.
                SettingsStore.setLocation(getActivity(), i);
                locationView.setText(locations.getCountries().get(country).getLocations().get(SettingsStore.getLocation(getActivity())).getName());
                // Reloads from offset 0 so the list matches the new location, unless a task is
                // already running.
                if (loadTask == null || (loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                    loadTask = new PromotionLoadTask(getActivity(), 0, query, !query.equals(""));
                    loadTask.execute();
                }
            }
        }).build();
        // The saved location index must lie within the chosen country's location list, or get
        // throws here.
        locationView.setText(locations.getCountries().get(country).getLocations().get(SettingsStore.getLocation(getActivity())).getName());
    }
    /**
     * Apply the query and reload the deals
     * @param query the query string
     */
    public void applyQuery(String query){
        // The new query is kept even when loadDeals skips because a task is running; it is then
        // used by the next load that starts.
        this.query = query;
        loadDeals();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, query and categoryId stay null, and a later load fails on equals.
        if (getArguments() != null) {
            tag = getArguments().getString(ARG_PARAM1);
            categoryId = getArguments().getString(ARG_PARAM2);
            query = getArguments().getString(ARG_PARAM3);
            autoLoad = getArguments().getBoolean(ARG_PARAM4);
        }
    }

    PromoDao dealStore;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_deals, container, false);
        dealsList = (ListView)view.findViewById(R.id.menu_promotion_listview);
        // Used only by onPostExecute to show the saved deals when a fetch fails.
        dealStore = new PromoDao(Activity_Base.getDatabase(getActivity()));
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.menu_promotion_ptr);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_green_light);
        // Pulling down runs the same full reload as loadDeals.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDeals();
            }
        });

        locationView = (TextView) view.findViewById(R.id.fragment_promotion_loc);
        setupLocationPicker();

        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locationSheet.show();
            }
        });

        noResultView = (TextView)view.findViewById(R.id.promotion_no_item);
        noResultView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.list_no_result, 0, 0);
        // The adapter starts empty; tasks fill it through setDeals.
        dealsAdapter = new DealsAdapter(getActivity(), getActivity(), new ArrayList<InboxMessage>(), true);
        dealsList.setAdapter(dealsAdapter);
        dealsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Hides this fragment instead of replacing it, so the list and its scroll position
                // survive; popping the Deals back-stack entry shows it again.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                        .hide(PromotionFragment3.this)
                        .addToBackStack("Deals")
                        .add(R.id.container,
                                PromotionDetailsFragment.newInstance("Detail", "rw_PVC", (InboxMessage) adapterView.getItemAtPosition(i)), "Instant Redemption")
                        .commit();
            }
        });
        dealsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisGridItem, int numVisGridItem, int totalGridItems) {
                // Skips paging when the list is empty, when this total already started a page, or
                // when fewer than 15 items (the limit_dur page size) are shown.
                if (totalGridItems == 0 || dealsAdapter == null) return;
                if (lastScrollPosition == totalGridItems) return;
                if(dealsAdapter.getCount() < 15) return;

                // True when the last visible row is the last item: first 10, 6 visible, 15 in
                // total gives 16 >= 15, so the next page is requested.
                boolean loadMore = (firstVisGridItem + numVisGridItem) >= totalGridItems;
                if (loadMore) {
                    if (loadTask == null || (loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                        loadTask = new PromotionLoadTask(getActivity(), 1, query, !query.equals(""));
                        loadTask.execute();
                    }
                    // Recorded even if a running task blocked the request, so the same total never
                    // fires again; paging resumes only after the item count changes.
                    lastScrollPosition = totalGridItems;
                }
            }
        });
        if(autoLoad){
            loadDeals();
        }

        return view;
    }

    int lastScrollPosition = 0;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(true);
        // When shown and made visible, takes the query from CategoryFragment's selected category,
        // refreshes the location label and reloads; when not visible, a running task is cancelled.
        if(isVisible()){
            if(isVisibleToUser){
                query = CategoryFragment.getSelectedCategory();
                locationView.setText(locations.getCountries().get(country).getLocations().get(SettingsStore.getLocation(getActivity())).getName());
                loadDeals();
            }
        }else if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED){
            loadTask.cancel(true);
        }
    }


    /**
     * Mode 0 replaces the list and the cache, and mode 1 appends the next page; doInBackground
     * returns one of the state codes below, which onPostExecute switches on.
     */
    private class PromotionLoadTask extends AsyncTask<Void, Void, Integer>{

        private Context context;
        private int mode = -1;
        private int offset = 0;
        private String searchText = "";
        private Boolean isSearch = false;

        public PromotionLoadTask(Context context, int mode, String query, Boolean search){
            this.context = context;
            this.mode = mode;
            this.searchText = query;
            this.isSearch = search;
        }

        /**
         * State codes passed from doInBackground to onPostExecute.
         */
        private final int invalidRequest = 0;
        private final int noConnection = 1;
        private final int invalidResponse = 2;

        private final int loaded = 3;
        private final int refreshDone = 4;
        // the loaded list, handed to the adapter on the main thread
        private List<InboxMessage> loadedDeals;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Posted to the view instead of being set directly, so the spinner is turned on from
            // the view's message queue.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected void onCancelled() {
            // After a cancel, AsyncTask calls this instead of onPostExecute, so this is the only
            // place the spinner stops.
            refreshLayout.setRefreshing(false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Only modes 0 and 1 are valid; anything else returns before any network or database
            // work.
            if(mode < 0 || mode > 1) return invalidRequest;
            try {
                switch (mode){
                    case 0:
                        offset = 0;
                        break;
                    case 1:
                        // Append starts at the current item count: with 15 shown, limit_start is
                        // 15 and limit_dur 15 asks for items 15 to 29.
                        offset = dealsAdapter.getCount();
                        break;
                }

                List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();

                LoginDao loginDao = new LoginDao(Activity_Base.getDatabase(context));
                // user_id is sent only when a user is stored.
                if(loginDao.hasUser()){
                    paramList.add(new BasicNameValuePair("user_id", Integer.toString(loginDao.getUser().getId())));
                }

                if(isSearch){
                    paramList.add(new BasicNameValuePair("q", searchText.trim()));
                }

                if(!categoryId.equals("")){
                    paramList.add(new BasicNameValuePair("vch_cat_id", categoryId));
                }

                // A non-empty query that is not a search is added through AppUtils,
                // otherwise the default feed id is requested
                if(searchText.trim().length() > 0 && !isSearch){
                    AppUtils.addParams(paramList, searchText.trim());
                }else{
                    paramList.add(new BasicNameValuePair("feed_id", feedId));
                }
                paramList.add(new BasicNameValuePair("limit_start", Integer.toString(offset)));
                paramList.add(new BasicNameValuePair("limit_dur", Integer.toString(15)));
                // loc_cat is the id of the saved location within the country chosen by
                // setupLocationPicker.
                paramList.add(new BasicNameValuePair("loc_cat", locations.getCountries().get(country).getLocations().get(SettingsStore.getLocation(getActivity())).getId()));
                String response = HttpUtils.fetchString("http://feeds.example/genrss_ts.php", paramList, 0);
                // An empty body is treated the same as no connection.
                if(response.length() == 0) return noConnection;

                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                PromoXmlHandler promoXmlHandler = new PromoXmlHandler();
                xr.setContentHandler(promoXmlHandler);

                // The handler collects deal items, location entries and a total result count while
                // parsing.
                xr.parse(HttpUtils.createInputSource(response));

                List<InboxMessage> data = promoXmlHandler.getItems();
                for(InboxMessage item: data){
                    item.setType(feedId);

                    // Rewrites each expiry from RFC 822 style text into yyyyMMddHHmmss digits, so
                    // plain string order matches time order; one unparseable date throws, and the
                    // whole page ends as invalidResponse.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                    Date date = dateFormatter.parse(item.getExpiryDate());
                    dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                    item.setGroup(dateFormatter.format(date));
                }

                List<LocationInfo> gpsData = promoXmlHandler.getGpsItems();

                PromoDao dao = new PromoDao(Activity_Base.getDatabase(context));

                PromoGpsDao gpsDao = new PromoGpsDao(Activity_Base.getDatabase(context));
                // A full reload clears this feed's saved deals and locations before inserting,
                // while an append only inserts the new page.
                if(mode == 0) {
                    dao.deleteByFeedId(feedId);
                    gpsDao.deleteByFeedId(feedId);
                    dao.insertAll(data);
                    gpsDao.insertAll(gpsData);

                    loadedDeals = data;
                }else if(mode == 1){
                    // setDeals replaces the adapter's list, so the shown deals are copied and the
                    // new page added, giving the adapter the whole list.
                    List<InboxMessage> items = new ArrayList<InboxMessage>(dealsAdapter.getDeals());
                    for(InboxMessage item : data){
                        items.add(item);
                    }
                    dao.insertAll(data);
                    gpsDao.insertAll(gpsData);

                    loadedDeals = items;
                }
                // A non-search query that returns exactly one result in total ends as refreshDone
                // instead of loaded.
                if(searchText.trim().length() > 0 && !isSearch){
                    if(promoXmlHandler.getTotalResultCount() == 1){
                        return refreshDone;
                    }
                }
            } catch (UnknownHostException e) {
                return noConnection;
            } catch (Exception e) {
                e.printStackTrace();
                return invalidResponse;
            }
            return loaded;
        }

        @Override
        protected void onPostExecute(Integer state) {
            super.onPostExecute(state);
            // loadedDeals is set only after parsing and caching succeed, so a failed load leaves
            // the shown list as it was.
            if (loadedDeals != null) dealsAdapter.setDeals(loadedDeals);
            // For invalidRequest, noConnection and invalidResponse, the adapter is rebuilt from
            // the deals saved for feedId, so the last cached list is shown.
            if(state != loaded && state != refreshDone){
                dealsAdapter = new DealsAdapter(getActivity(), getActivity(), dealStore.getByFeedId(feedId), true);
                dealsList.setAdapter(dealsAdapter);
            }

            String message = "";
            switch (state){
                case invalidRequest:
                    Toast.makeText(context, "Invalid request", Toast.LENGTH_SHORT).show();
                    break;
                case noConnection:
                    message = context.getResources().getString(R.string.dlg_msg_no_conn);
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    noResultView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.no_connection, 0, 0);
                    noResultView.setText(message);
                    break;
                case invalidResponse:
                    message = context.getResources().getString(R.string.dlg_msg_invalid_response);
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    noResultView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.response_error, 0, 0);
                    noResultView.setText(message);
                    break;
                case loaded:
                    // Only a full reload jumps back to the top; an appended page keeps the scroll
                    // position.
                    if(mode == 0) dealsList.setSelection(0);
                    dealsAdapter.notifyDataSetChanged();
                    noResultView.setVisibility(dealsAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                    break;
                case refreshDone:
                    refreshLayout.setRefreshing(false);
                    break;
            }
            // The spinner is cleared through a post in every case, matching the posted start in
            // onPreExecute.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });
            // Runs last, so the empty view always depends on the adapter now attached, including a
            // rebuilt fallback adapter.
            noResultView.setVisibility(dealsList.getAdapter() == null || dealsList.getAdapter().getCount() == 0 ? View.VISIBLE: View.GONE);
        }
    }
}
