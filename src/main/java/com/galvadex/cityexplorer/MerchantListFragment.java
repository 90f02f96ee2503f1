/*
 * Shows a list of merchant branches for a category, a text search or a view-by query, filled first
 * from the local branch database and then from paged remote requests. The static factories put the
 * query into the argument bundle, and the lifecycle methods build the list, the search menu and
 * the location and merchant-type pickers from it. Every load goes through LoadMerchantsTask, which
 * reads the bundle, requests a page, parses the XML reply and hands the list to the adapter on the
 * main thread. The pickers write their choices back into that same bundle and then restart the
 * load, so the bundle is the query state that is shared and changed. A new task starts only when
 * none exists or the last one has finished, so at most one load runs at a time.
 */
package com.galvadex.cityexplorer;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvadex.cex.model.FilterOption;
import com.galvadex.cex.model.HomeConfig;
import com.galvadex.cex.model.LocationInfo;
import com.galvadex.cex.model.Product;
import com.galvadex.cex.adapter.StoreListAdapter;
import com.galvadex.cex.database.BranchDao;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.parser.BranchXmlHandler;
import com.galvadex.cex.utils.AppState;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.HttpUtils;
import com.galvadex.cex.utils.LocationHelper;
import com.galvadex.cex.utils.LocationIntentService;
import com.galvadex.cex.utils.SettingsStore;
import com.cocosw.bottomsheet.BottomSheet;
import com.twotoasters.jazzylistview.JazzyListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.XMLReader;

/**
 * Instances come only from the static factories. These also set the static fields instance,
 * currentCategory and parentFragment, so the most recent factory call decides those values for
 * every instance.
 */
public class MerchantListFragment extends Fragment {

    public final String tag = getClass().toString();
    /**
     * Item count at which the last "load more" was triggered. onScroll ignores callbacks until the
     * count changes, so each growth of the list asks for at most one further page.
     */
    int lastScrollTotal = 0;
    /**
     * Set only by newInstance; newSearchInstance and newViewByInstance leave the previous value in
     * place. The location picker calls its onResume directly after the location changes.
     */
    static Fragment parentFragment;
    /* Variable Declaration */
    private static MerchantListFragment instance;
    private JazzyListView listView;
    private StoreListAdapter adapter;
    /**
     * The running or most recent load. Callers build a new task only when this is null or
     * FINISHED.
     */
    private LoadMerchantsTask loadTask;
    public static AppUtils.BitmapSaveTask viewByTask;
    private TextView emptyView, locationText, merchantTypeText;
    private SwipeRefreshLayout refreshLayout;
    private static int sequence = 0;
    static FilterOption currentCategory;
    /**
     * Written by the merchant-type picker and copied into the "is_cex_merchant" argument. It is
     * static, so the last choice is shared by all instances.
     */
    private static boolean cexMerchantOnly = false;
    /**
     * Both stay 0 when the stored location has expired, and the task then sends lat=0 and lon=0.
     */
    private double latitude = 0, longitude = 0;
    /**
     * Built from the settings JSON in parseLocations; setupDialogs and the location listener index
     * into it.
     */
    HomeConfig locationData;
    // the country whose locations the picker lists, and so the one its index is read in
    int country = 0;
    /**
     * Both are created in setupDialogs. Each location sheet item uses its list index as its id, so
     * the listener's which is that index.
     */
    BottomSheet.Builder locationDialog, merchantTypeDialog;

    /* Static Factory Methods */
    public static Fragment getInstance() {
        return instance;
    }

    /**
     * Browse mode: is_search is false, so loads use modeNew and modeMore, and the results are
     * cached in the branch database. The cex flag comes from category.isSelected(), and the empty
     * sViewByText makes the empty view name the category.
     */
    public static Fragment newInstance(FilterOption category, String location, Fragment parent) {
        instance = new MerchantListFragment();
        Bundle args = new Bundle();
        currentCategory = category;
        args.putString("title", currentCategory.getName());
        args.putString("category", currentCategory.getValue());
        args.putString("category_group", currentCategory.getLabel());
        args.putString("search_text", "");
        args.putBoolean("is_search", false);
        args.putBoolean("is_cex_merchant", currentCategory.isSelected());
        args.putString("location", location);
        args.putString("sViewByText", "");
        instance.setArguments(args);
        parentFragment = parent;
        return instance;
    }

    /**
     * Search mode: is_search is true, so loads use the search modes and send the query as q.
     * parentFragment is not changed here.
     */
    public static Fragment newSearchInstance(FilterOption category, String title, String searchText, String categoryParam, String categoryGroup,
                                             String locationCategory, Boolean isCexMerchant) {
        instance = new MerchantListFragment();
        currentCategory = category;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("category", categoryParam);
        args.putString("category_group", categoryGroup);
        args.putBoolean("is_cex_merchant", isCexMerchant);
        args.putString("search_text", searchText);
        args.putBoolean("is_search", true);
        args.putString("location", locationCategory);
        args.putString("sViewByText", "");
        instance.setArguments(args);
        return instance;
    }

    /**
     * View-by mode: sets no title, no is_cex_merchant (getBoolean then gives false) and no
     * currentCategory. is_viewby makes a load with exactly one result open that store's details
     * directly.
     */
    public static Fragment newViewByInstance(String viewByText) {
        instance = new MerchantListFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_viewby", true);
        args.putBoolean("is_search", true);
        args.putString("category", "");
        args.putString("category_group", "");
        args.putString("search_text", "");
        args.putString("location", "");
        args.putString("sViewByText", viewByText);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Starts a load unless one is already running. When a picker changes an argument during a
     * running load, the change takes effect only at the next load.
     */
    private void startLoading() {
        if (loadTask == null || loadTask.getStatus() == LoadMerchantsTask.Status.FINISHED) {
            // With an expired location, the location service is started for later loads and this
            // load goes out with zero coordinates.
            if (LocationHelper.isLocationExpired(getActivity())) {
                //no location yet: start the location intent service and load without coordinates
                getActivity().startService(new Intent(getActivity(), LocationIntentService.class));
                latitude = 0;
                longitude = 0;
            } else {
                //location is available
                latitude = LocationHelper.getLatitude(getActivity());
                longitude = LocationHelper.getLongitude(getActivity());
            }
            // is_search alone picks between the browse and search first-page modes; view-by
            // fragments also set it to true.
            if (!getArguments().getBoolean("is_search"))
                loadTask = new LoadMerchantsTask(getActivity(), LoadMerchantsTask.modeNew, getArguments(), longitude, latitude);
            else
                loadTask = new LoadMerchantsTask(getActivity(), LoadMerchantsTask.modeSearchNew, getArguments(), longitude, latitude);
            loadTask.execute();
        }
    }

    /**
     * Must run after onCreateView has found locationText and merchantTypeText. populateLocations
     * must run before the label is set, because it sets the country index that the label reads.
     */
    private void setupDialogs() {
        locationDialog = new BottomSheet.Builder(getActivity());
        merchantTypeDialog = new BottomSheet.Builder(getActivity());
        populateLocations();
        // The stored location index selects the entry within the chosen country. For example, with
        // the "MY" country at index 2 and stored location 1, the label shows locations[1] of
        // country 2.
        locationText.setText(locationData.getCountries().get(country).getLocations().get(SettingsStore.getLocation(getActivity())).getName());
        locationDialog.title("Locations").listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // which is the sheet item id, and populateLocations made that id equal to the
                // location's index.
                SettingsStore.setLocation(getActivity(), which);
                locationText.setText(locationData.getCountries().get(country).getLocations().get(SettingsStore.getLocation(getActivity())).getName());
                String location = locationData.getCountries().get(country).getLocations().get(SettingsStore.getLocation(getActivity())).getCode();
                // The location code goes into the arguments; the task reads it when it sends
                // loc_cat.
                getArguments().putString("location", location);
                if (parentFragment != null)
                    parentFragment.onResume();
                startLoading();

            }
        }).build();
        // The sheet items come from a menu resource, so which is a menu item id, not a position.
        merchantTypeDialog.title("Merchant Type").sheet(R.menu.bottomsheet_merchant_type).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any other id leaves cexMerchantOnly as it was, but the value is still written
                // back and a reload is still tried.
                switch (which) {
                    case R.id.all_merchant:
                        merchantTypeText.setText(getResources().getString(R.string.merchant_all));
                        cexMerchantOnly = false;
                        break;
                    case R.id.card_merchant:
                        merchantTypeText.setText(getResources().getString(R.string.merchant_card));
                        cexMerchantOnly = true;
                        break;
                }
                getArguments().putBoolean("is_cex_merchant", cexMerchantOnly);
                startLoading();
            }
        });
    }

    /**
     * Scans every country and, for each one whose code equals "MY", records its index and adds one
     * sheet item per location. If several match, the last index wins and the items of all of them
     * are added. If none matches, country stays 0 and the location sheet gets no items.
     */
    private void populateLocations() {
        for (int i = 0; i < locationData.getCountries().size(); i++) {
            if (locationData.getCountries().get(i).getCode().equals("MY")) {
                country = i;
                for (int j = 0; j < locationData.getCountries().get(i).getLocations().size(); j++)
                    locationDialog.sheet(j, locationData.getCountries().get(i).getLocations().get(j).getName());
            }
        }
    }

    /**
     * An empty string returns false and leaves both picker builders unbuilt; otherwise Gson maps
     * the JSON onto HomeConfig before the pickers are built.
     */
    public boolean parseLocations(String locations) {
        if (locations.equals(""))
            return false;
        locationData = new com.google.gson.GsonBuilder().create().fromJson(locations, HomeConfig.class);
        setupDialogs();
        return true;
    }


    /* Standard Fragment Lifecycle Methods Implementation */

    @Override
    public void onActivityCreated(Bundle activityState) {
        // Turns off the drawer indicator through the static drawerToggle so the up arrow shows,
        // enables this fragment's options menu and hides the keyboard.
        super.onActivityCreated(activityState);
        Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);
        setHasOptionsMenu(true);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items added by the activity or by other fragments, so only this
        // fragment's items show.
        menu.clear();
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setTitle(getArguments().getString("title"));
        // Only browse lists get a search box, so search and view-by results cannot be searched
        // again from here.
        if (!getArguments().getBoolean("is_search")) {
            // Inflate the menu; this adds items to the action bar if it is present.
            inflater.inflate(R.menu.action_menu_search, menu);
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
                    searchView.clearFocus();
                    // The current list is hidden, not replaced, and the transaction goes on the
                    // back stack, so Back shows it again unchanged. The search fragment inherits
                    // the category, group, location and cex flag from the current arguments.
                    getActivity().getSupportFragmentManager().beginTransaction().hide(MerchantListFragment.this).addToBackStack("Store Locators").add(R.id.container,
                            newSearchInstance(currentCategory,
                                    "Search In " + getArguments().getString("title"), query,
                                    getArguments().getString("category"),
                                    getArguments().getString("category_group"),
                                    getArguments().getString("location"),
                                    getArguments().getBoolean("is_cex_merchant")), "Merchant Search").commit();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning true handles each keystroke without filtering; only a submitted
                    // query starts a search.
                    return true;
                }
            });
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_merchant, container, false);
        String title = getArguments().getString("title");
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.merchant_ptr);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same start-up steps as startLoading: the same one-task guard, the same location
                // handling and the same mode choice.
                if (loadTask == null || loadTask.getStatus() == LoadMerchantsTask.Status.FINISHED) {
                    if (LocationHelper.isLocationExpired(getActivity())) {
                        //no location yet: start the location intent service and load without coordinates
                        getActivity().startService(new Intent(getActivity(), LocationIntentService.class));
                        latitude = 0;
                        longitude = 0;
                    } else {
                        //location is available
                        latitude = LocationHelper.getLatitude(getActivity());
                        longitude = LocationHelper.getLongitude(getActivity());
                    }
                    if (!getArguments().getBoolean("is_search"))
                        loadTask = new LoadMerchantsTask(getActivity(), LoadMerchantsTask.modeNew, getArguments(), longitude, latitude);
                    else
                        loadTask = new LoadMerchantsTask(getActivity(), LoadMerchantsTask.modeSearchNew, getArguments(), longitude, latitude);
                    loadTask.execute();
                }
            }
        });
        emptyView = (TextView) rootView.findViewById(R.id.merchant_listview_no_item);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.list_no_result, 0, 0);
        // The text is chosen in this order: view-by first, then search text, then category. For
        // example, a search for "cafe" in category "Food" gives "No result found for 'cafe' in
        // \nFood".
        if (getArguments().getString("sViewByText").trim().length() > 0)
            emptyView.setText("No record found");
        else if (getArguments().getString("search_text").trim().length() > 0) {
            String text = "No result found for '" + getArguments().getString("search_text");
            text += currentCategory != null ? "' in \n" + currentCategory.getName() : "'";
            emptyView.setText(text);
        } else
            emptyView.setText("No result found in \n" + currentCategory.getName());

        listView = (JazzyListView) rootView.findViewById(R.id.merchant_listview);
        listView.setTransitionEffect(new com.twotoasters.jazzylistview.effects.SlideInEffect());
        // The list first shows the result of a database query, not the network reply. Browse shows
        // cached branches for the category_group and cex flag, search shows a local text search,
        // and view-by shows an empty list until the task finishes.
        BranchDao branchDao = new BranchDao(Activity_Base.getDatabase(inflater.getContext()));
        if (!getArguments().getBoolean("is_search"))
            adapter = new StoreListAdapter(inflater.getContext(),
                    branchDao.findBranchesByType(getArguments().getString("category_group"), getArguments().getBoolean("is_cex_merchant")),
                    SettingsStore.getShowOutletDistance(inflater.getContext()));
        else {
            // Inside this branch is_search is already true, so only a non-empty view-by text picks
            // the empty starting list.
            if (!getArguments().getString("sViewByText").equals("") || !getArguments().getBoolean("is_search"))
                adapter = new StoreListAdapter(inflater.getContext(), new ArrayList<Product>(), SettingsStore.getShowOutletDistance(inflater.getContext()));
            else
                adapter = new StoreListAdapter(inflater.getContext(),
                        branchDao.searchBranches(getArguments().getString("search_text").trim(), getArguments().getString("category_group")),
                        SettingsStore.getShowOutletDistance(inflater.getContext()));
        }
        listView.setAdapter(adapter);
        // Opens the tapped product's details on top of this list, passing the row view too, and
        // adds the change to the back stack.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.fade_in, R.anim.slide_out_right)
                        .hide(MerchantListFragment.this)
                        .addToBackStack("Store Locators")
                        .add(R.id.container, StoreInfoFragment.newInstance((Product) parent.getItemAtPosition(position), view), "Store Info")
                        .commit();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // These early returns skip empty lists, a missing adapter, repeat callbacks at a
                // count already handled, and lists of 8 items or fewer.
                if (totalItemCount == 0)
                    return;
                if (adapter == null)
                    return;
                if (lastScrollTotal == totalItemCount)
                    return;
                if (totalItemCount <= 8)
                    return; //do not load more if list does not require scrolling
                // Prefetches when the last visible row is within 8 of the end. For example, with
                // total 20, first 9 and visible 4, 13 ≥ 12, so the next page is requested.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 8) {
                    if (loadTask == null || loadTask.getStatus() == LoadMerchantsTask.Status.FINISHED) {
                        if (!getArguments().getBoolean("is_search"))
                            loadTask = new LoadMerchantsTask(getActivity(), LoadMerchantsTask.modeMore, getArguments(), longitude, latitude);
                        else
                            loadTask = new LoadMerchantsTask(getActivity(), LoadMerchantsTask.modeSearchMore, getArguments(), longitude, latitude);
                        loadTask.execute();
                    }
                    // Recorded even when a task was still running and none was started, so no
                    // retry happens until the item count changes.
                    lastScrollTotal = totalItemCount;
                }
            }
        });

        // Runs before the location views and pickers are set up; the task only uses refreshLayout,
        // the list, the adapter and emptyView, which exist by now.
        startLoading();

        locationText = (TextView) rootView.findViewById(R.id.fragment_menu_merchant_loc);
        merchantTypeText = (TextView) rootView.findViewById(R.id.fragment_menu_merchant_type);
        // The type picker is hidden when the list is already limited to card merchants, because
        // switching type there would change nothing visible to the user.
        merchantTypeText.setVisibility(getArguments().getBoolean("is_cex_merchant") ? View.GONE : View.VISIBLE);
        merchantTypeText.setText(getResources().getString(R.string.merchant_all));
        merchantTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                merchantTypeDialog.show();
            }
        });
        locationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationDialog.show();
            }
        });
        // Called last because setupDialogs writes to locationText, which has to be looked up
        // first.
        parseLocations(AppState.settingsJson);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        int id = item.getItemId();

        // The home button acts as Back, which pops the transaction that showed this list.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }

        // Each store becomes a map marker with name from getName, area from getStartDate, latitude
        // from getPrice and longitude from getOriginalPrice. The map opens only when there is at
        // least one store, but the item counts as handled either way.
        if (id == R.id.menu_action_map) {
            List<Product> productList = adapter.getStores();
            List<LocationInfo> branches = new ArrayList<LocationInfo>();
            for (int i = 0; i < productList.size(); i++) {
                LocationInfo info = new LocationInfo();
                info.setName(productList.get(i).getName());
                info.setArea(productList.get(i).getStartDate());
                info.setLatitude(productList.get(i).getPrice());
                info.setLongitude(productList.get(i).getOriginalPrice());
                branches.add(info);
            }
            if (branches.size() > 0)
                getActivity().getSupportFragmentManager().beginTransaction().hide(MerchantListFragment.this).addToBackStack("Store Locators").add(R.id.container,
                        MapFragment.newInstance("Store Locators", branches, true), "Google Map").commit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            refreshLayout.destroyDrawingCache();
            refreshLayout.clearAnimation();
        }
        if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        if (viewByTask != null && viewByTask.getStatus() != AsyncTask.Status.RUNNING)
            viewByTask.cancel(true);
    }

    /* Asynchronous Tasks */
    private class LoadMerchantsTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Only 0 to 3 are valid request modes; anything else makes doInBackground return 0
         * ("Invalid request").
         */
        private int requestType = -1;
        /**
         * 0 for first pages; for "more" modes it is the number of items already in the adapter.
         */
        private int offset = 0;
        private String category = "", categoryGroup = "", searchText = "", viewByText = "";
        /**
         * Snapshots taken from the arguments at construction. cexMerchantOnly here hides the
         * fragment's static field of the same name.
         */
        private boolean cexMerchantOnly = false, viewBy = false;
        private double latitude = 0;
        private double longitude = 0;
        private Context context;
        /**
         * Total reported by the parser; used only to spot a single view-by result.
         */
        private int totalCount = 0;
        // the loaded list, handed to the adapter on the main thread
        private List<Product> loaded;
        /**
         * The mode values share a number space with the result codes: 0 invalid, 1 no connection,
         * 2 bad response, 3 success, and modeEmpty (4) for a single view-by result.
         */
        private static final int modeNew = 0;
        private static final int modeMore = 1;
        private static final int modeSearchNew = 2;
        private static final int modeSearchMore = 3;
        private static final int modeEmpty = 4;

        /**
         * Takes longitude before latitude; all callers pass them in that order. Argument values
         * are copied now, so later picker changes do not affect this task.
         */
        public LoadMerchantsTask(Context ctx, int type, Bundle args, double lng, double lat) {
            context = ctx;
            requestType = type;
            category = args.getString("category");
            categoryGroup = args.getString("category_group");
            searchText = args.getString("search_text");
            viewByText = args.getString("sViewByText");
            viewBy = args.getBoolean("is_viewby");
            cexMerchantOnly = args.getBoolean("is_cex_merchant");
            latitude = lat;
            longitude = lng;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Posted to the view's message queue, so the spinner is switched on by a queued
            // runnable rather than directly.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected Integer doInBackground(Void... values) {
            if (requestType < 0 || requestType > 3)
                return 0;
            try {
                switch (requestType) {
                    case modeNew:
                        offset = 0;
                        break;
                    case modeMore:
                        // The next page starts after the rows already shown. For example, with 20
                        // rows and a page limit of 10, the request sends limit_start=20 and
                        // limit_dur=10.
                        offset = adapter.getCount();
                        break;
                    case modeSearchNew:
                        offset = 0;
                        break;
                    case modeSearchMore:
                        offset = adapter.getCount();
                        break;
                }
                LoginDao loginDao = new LoginDao(Activity_Base.getDatabase(context));
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // Search modes send either the expanded view-by parameters or the query as q,
                // never both; view-by text takes priority.
                if (requestType == modeSearchNew || requestType == modeSearchMore) {
                    if (viewByText.trim().length() > 0)
                        AppUtils.addParams(params, viewByText.trim());
                    else if (searchText.length() > 0)
                        params.add(new BasicNameValuePair("q", searchText));
                }
                // user_id is added only when a user is stored locally.
                if (loginDao.hasUser())
                    params.add(new BasicNameValuePair("user_id", Integer.toString(loginDao.getUser().getId())));

                // View-by requests send none of the category, paging, coordinate or GPS
                // parameters; only their own parameters, user_id and loc_cat.
                if (viewByText.trim().length() <= 0) {
                    params.add(new BasicNameValuePair("category", category));
                    params.add(new BasicNameValuePair("category_group", categoryGroup));
                    params.add(new BasicNameValuePair("cex_merchant_only", Boolean.toString(cexMerchantOnly)));
                    params.add(new BasicNameValuePair("limit_start", Integer.toString(offset)));
                    params.add(new BasicNameValuePair("limit_dur", Integer.toString(SettingsStore.getOutletPageLimit(context))));
                    params.add(new BasicNameValuePair("lat", Double.toString(latitude)));
                    params.add(new BasicNameValuePair("lon", Double.toString(longitude)));
                    params.add(new BasicNameValuePair("use_gps", Boolean.toString(SettingsStore.getShowOutletDistance(context))));
                }
                // Unlike the snapshot fields, the location is read from the fragment's current
                // arguments when the request is built.
                params.add(new BasicNameValuePair("loc_cat", getArguments().getString("location")));
                String strResponse = HttpUtils.fetchString("http://api.merchants.example/genlocator.php", params, 0);
                // An empty reply is reported as result 1, the same as a connection failure.
                if (strResponse.length() == 0)
                    return 1;
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser saxParser = factory.newSAXParser();
                XMLReader xmlReader = saxParser.getXMLReader();
                BranchXmlHandler xmlHandler = new BranchXmlHandler();
                xmlReader.setContentHandler(xmlHandler);
                xmlReader.parse(HttpUtils.createInputSource(strResponse));
                totalCount = xmlHandler.getTotalResultCount();
                BranchDao branchDao = new BranchDao(Activity_Base.getDatabase(context));
                List<Product> branches = null;
                // Only browse results are cached, each tagged with categoryGroup, so a later
                // browse of that group shows them at once. Search results are never saved.
                if (requestType == modeNew)
                    branchDao.saveBranchesWithTag(xmlHandler.getBranches(), categoryGroup);
                if (requestType == modeNew) {
                    loaded = xmlHandler.getBranches();
                } else if (requestType == modeMore) {
                    // Builds a copy of the current rows with the new page appended, off the main
                    // thread; the adapter keeps its own list until onPostExecute swaps this in.
                    branches = new ArrayList<Product>(adapter.getStores());
                    for (int i = 0; i < xmlHandler.getBranches().size(); i++)
                        branches.add(xmlHandler.getBranches().get(i));
                    branchDao.saveBranchesWithTag(xmlHandler.getBranches(), categoryGroup);
                    loaded = branches;
                } else if (requestType == modeSearchNew) {
                    loaded = xmlHandler.getBranches();
                } else if (requestType == modeSearchMore) {
                    branches = new ArrayList<Product>(adapter.getStores());
                    for (int i = 0; i < xmlHandler.getBranches().size(); i++)
                        branches.add(xmlHandler.getBranches().get(i));
                    loaded = branches;
                }
                // A view-by request whose total is exactly 1 returns modeEmpty; any other total,
                // including zero branches, counts as success.
                if (viewBy && totalCount == 1)
                    return modeEmpty;
                else
                    return 3;
            } catch (IOException e) {
                // Network failures map to result 1; any other failure, such as a parse error, is
                // logged and maps to result 2.
                return 1;
            } catch (Exception e) {
                Log.i("error response", String.valueOf(e.getMessage()));
                e.printStackTrace();
                return 2;
            }
        }

        /**
         * Turns the result code into a toast, the empty-view icon and text, or a list refresh,
         * then always updates the empty view's visibility and stops the spinner.
         */
        protected void showResult(Integer result) {
            super.onPostExecute(result);
            String error = "";
            switch (result) {
                case 0:
                    Toast.makeText(context, "Invalid request", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    // The empty view switches to the no-connection icon and message, so an empty
                    // list explains why it is empty.
                    error = getResources().getString(R.string.dlg_msg_no_conn);
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                    emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.no_connection, 0, 0);
                    emptyView.setText(error);
                    break;
                case 2:
                    error = getResources().getString(R.string.dlg_msg_invalid_response);
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                    emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.response_error, 0, 0);
                    emptyView.setText(error);
                    break;
                case modeEmpty:
                    // a view-by request with a single result replaces this list with the store's details
                    refreshLayout.setRefreshing(false);
                    try {
                        // Pops the top back-stack entry inclusive, then opens the single store's
                        // details using a row view built by the adapter with no parent. With an
                        // empty back stack the index is -1 and the call throws; that exception is
                        // printed and the switch continues.
                        int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                        int fid = getActivity().getSupportFragmentManager().getBackStackEntryAt(count - 1).getId();
                        getActivity().getSupportFragmentManager().popBackStack(fid, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .hide(MerchantListFragment.this)
                                .addToBackStack("Store Locators")
                                .add(R.id.container, StoreInfoFragment.newInstance(adapter.getStore(0), listView.getAdapter().getView(0, null, null)), "Store Info")
                                .commit();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 3:
                    // Only first-page loads scroll back to the top; appended pages keep the
                    // current scroll position.
                    if (requestType == modeNew || requestType == modeSearchNew)
                        listView.setSelection(0);
                    adapter.notifyDataSetChanged();
                    break;
            }
            // Set from the adapter's count after every result, so error text stays hidden while
            // earlier rows remain.
            emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            refreshLayout.setRefreshing(false);
        }

        @Override
        protected void onCancelled() {
            refreshLayout.setRefreshing(false);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // loaded is set only on success paths, so after an error the adapter keeps its
            // previous rows. The new list is applied before showResult so that the count checks
            // see it.
            if (loaded != null) adapter.setStores(loaded);
            showResult(result);
        }
    }
}
