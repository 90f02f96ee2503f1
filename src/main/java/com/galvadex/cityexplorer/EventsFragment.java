/*
 * Shows event items from a remote XML feed, cached in a local database under the feed id "rw_EVT",
 * with pull-to-refresh, paging on scroll, a location picker and a search box. onCreateView fills
 * the adapter from the cached rows, wires the listeners and starts an EventLoadTask. Each load
 * fetches the feed for the chosen location and offset, parses it with PromoXmlHandler, rewrites or
 * extends the cache, and hands the resulting list to the adapter on the main thread. The first
 * view, a swipe, a location pick and scrolling near the end each start a task only when none
 * exists or the previous one has finished, so a trigger during a running load is dropped. A
 * submitted search opens a new instance of this fragment, with is_search set, above the hidden
 * current one.
 */
package com.galvadex.cityexplorer;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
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

import com.galvadex.cex.adapter.EventAdapter;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.database.PromoDao;
import com.galvadex.cex.database.PromoGpsDao;
import com.galvadex.cex.model.HomeConfig;
import com.galvadex.cex.model.InboxMessage;
import com.galvadex.cex.model.LocationInfo;
import com.galvadex.cex.parser.PromoXmlHandler;
import com.galvadex.cex.utils.AppState;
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import static com.galvadex.cex.utils.HttpUtils.createInputSource;
import static com.galvadex.cex.utils.HttpUtils.fetchString;
import static com.galvadex.cex.utils.AppUtils.addParams;
import static com.galvadex.cex.utils.SettingsStore.getLocation;
import static com.galvadex.cex.utils.SettingsStore.setLocation;

public class EventsFragment extends Fragment{
    /**
     * Every newInstance call overwrites this, so getInstance returns the most recently created
     * fragment.
     */
    private static EventsFragment instance;
    /**
     * Holds Class.toString of this class, that is the word "class" followed by the qualified name.
     */
    public final String tag = this.getClass().toString();

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private EventAdapter adapter;
    private EventLoadTask loadTask;
    TextView emptyView;
    /**
     * Item count at which the last page load was triggered; onScroll skips any callback whose
     * total equals it, so hovering near the same end asks for one page only.
     */
    int lastTotal = 0;


    /**
     * The arguments are read back throughout: title for the action bar, search_text as the query
     * or the empty-view text, and is_search to choose how EventLoadTask builds its request.
     */
    public static Fragment newInstance(String title, String searchText, boolean isSearch) {
        instance = new EventsFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("search_text", searchText);
        args.putBoolean("is_search", isSearch);
        instance.setArguments(args);
        return instance;
    }

    public static EventsFragment getInstance(){
        return instance;
    }

    /**
     * Parsed from AppState.settingsJson in setupLocationPicker; EventLoadTask reads the selected
     * location's code from it.
     */
    HomeConfig locations;
    // the country whose locations the picker lists, and so the one its index is read in
    int country = 0;
    TextView locationView;
    BottomSheet.Builder locationDialog;

    /**
     * Needs locationView assigned first, because it ends by writing the stored location's name
     * into it; onCreateView keeps that order.
     */
    private void setupLocationPicker()
    {
        locationDialog = new BottomSheet.Builder(getActivity());

        String json = AppState.settingsJson;
        locations = new com.google.gson.GsonBuilder().create().fromJson(json, HomeConfig.class);


        // Only the country with code "MY" gets entries, each added with its list index as the
        // sheet id, so a tap reports the location's index directly. If no country matches, country
        // stays 0 and the sheet has no entries.
        for (int i = 0; i < locations.getCountries().size(); i++) {
            if (locations.getCountries().get(i).getCode().equals("MY")) {
                country = i;
                for (int j = 0; j < locations.getCountries().get(i).getLocations().size(); j++) {
                    locationDialog.sheet(j, locations.getCountries().get(i).getLocations().get(j).getName());
                }
            }
        }
        locationDialog.title("Locations").listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index passed to sheet(), so storing it makes getLocation return the
                // same index that EventLoadTask uses for loc_cat.
                setLocation(getActivity(), which);

                locationView.setText(locations.getCountries().get(country).getLocations().get(getLocation(getActivity())).getName());
                // A new location changes the whole list, so this is a mode 0 reload from offset 0.
                if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                    loadTask = new EventLoadTask(getActivity(), 0, getArguments().getString("search_text"), getArguments().getBoolean("is_search"));
                    loadTask.execute();
                }
            }
        }).build();

        // Shows the previously stored location when the view is first built.
        locationView.setText(locations.getCountries().get(country).getLocations().get(getLocation(getActivity())).getName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the drawer indicator in place of an up arrow when this fragment becomes active.
        Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(true);
        setHasOptionsMenu(true);
        // Hides the keyboard that may still be open after a search was submitted from the previous
        // fragment.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Removes items added by other fragments so the bar shows only this fragment's search
        // action.
        menu.clear();
        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getArguments().getString("title"));


        menuInflater.inflate(R.menu.action_menu_search, menu);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_action_search));

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Searchable info is attached only when the search service is available.
        if (searchManager != null)
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint("Search");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                searchView.clearFocus();
                // Calling newInstance here replaces the static instance, so getInstance afterwards
                // returns the search fragment.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The fragment hidden is this one, whose search was submitted, and not the
                // search fragment that replaces the static instance.
                fm.beginTransaction()
                        .hide(EventsFragment.this)
                        .addToBackStack("What's Happening")
                        .add(R.id.container, newInstance("Search Events", s, true), "What's Happening")
                        .commit();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning true consumes typing; a search runs only when the query is submitted.
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_events, container, false);
        // The swipe gesture starts a mode 0 reload; the spinner is switched on and off by the task
        // itself.
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.menu_promotion_ptr);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                    loadTask = new EventLoadTask(getActivity(), 0, getArguments().getString("search_text"), getArguments().getBoolean("is_search"));
                    loadTask.execute();
                }
            }
        });

        locationView = (TextView) v.findViewById(R.id.fragment_events_loc);
        setupLocationPicker();
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationDialog.show();
            }
        });
        emptyView = (TextView) v.findViewById(R.id.events_no_item);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.list_no_result, 0, 0);
        // A search shows the query in the message, which a failed load later replaces with its own
        // message and icon.
        emptyView.setText(getArguments().getBoolean("is_search") ? "No Events Found for " + getArguments().getString("search_text"): "No Events Found.");

        // The adapter starts with the cached rows, so items from the last successful load show
        // before the network answers.
        PromoDao promoDao = new PromoDao(Activity_Base.getDatabase(inflater.getContext()));
        adapter = new EventAdapter(inflater.getContext(), getActivity(), promoDao.getByFeedId("rw_EVT"));
        listView = (ListView) v.findViewById(R.id.menu_promotion_listview);
        listView.setAdapter(adapter);

        // Hiding rather than replacing keeps this fragment's list and scroll position; the back
        // stack entry returns to it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                        .hide(EventsFragment.this)
                        .addToBackStack("What's Happening")
                        .add(R.id.container, EventDetailFragment.newInstance((InboxMessage) parent.getItemAtPosition(position), view), "Event Details")
                        .commit();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int first, int visible, int total) {
                // An empty list has nothing to page from; the initial load covers it.
                if (total == 0) return;

                if (adapter == null || lastTotal == total) return;
                // Lists of four or fewer items never trigger paging.
                if (total <= 4) return;

                // load the next page once the list nears its end
                if (first + visible >= total - 4) {
                    if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                        loadTask = new EventLoadTask(getActivity(), 1, getArguments().getString("search_text"),getArguments().getBoolean("is_search"));
                        loadTask.execute();
                    }
                    lastTotal = total;
                }

            }
        });
        // The first load always uses mode 0, replacing the cached rows with fresh ones.
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new EventLoadTask(getActivity(), 0, getArguments().getString("search_text"),getArguments().getBoolean("is_search"));
            loadTask.execute();
        }

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Every menu action closes the keyboard before it is handled.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        if (menuItem.getItemId() == android.R.id.home) {
            // Up acts like Back, popping the transaction that hid the previous fragment.
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the spinner is
        // cleared and the list is not updated once the fragment pauses.
        if (loadTask != null || loadTask.getStatus() == AsyncTask.Status.RUNNING)
            loadTask.cancel(true);
    }

    /**
     * Mode 0 loads the first page and replaces the cache; mode 1 loads the page after the
     * adapter's current items and appends it. doInBackground returns one of the result codes below
     * and onPostExecute reacts to it on the main thread.
     */
    private class EventLoadTask extends AsyncTask<Void, Void, Integer>
    {
        private Context context;
        private int mode = -1;
        private int offset = 0;
        private String query = "";
        private Boolean isSearch = false;
        private boolean hasMore = false;
        // the loaded list, handed to the adapter on the main thread
        private List<InboxMessage> loaded;

        /**
         * Result codes passed from doInBackground to onPostExecute, where each selects a message
         * or a list update.
         */
        private final int INVALID_REQUEST = 0;
        private final int NO_CONNECTION = 1;
        private final int INVALID_RESPONSE = 2;
        private final int SUCCESS = 3;

        public EventLoadTask(Context context, int mode, String query, Boolean isSearch) {
            this.context = context;
            this.mode = mode;
            this.query = query;
            this.isSearch = isSearch;
        }

        @Override
        protected Integer doInBackground(Void... voids)
        {
            // Only modes 0 and 1 are handled; any other value skips the network entirely.
            if (mode < 0 || mode > 1)
                return INVALID_REQUEST;

            try
            {
                switch (mode)
                {
                    case 0:
                        offset = 0;
                        break;
                    case 1:
                        // Example: with 15 items shown, the next request asks from limit_start 15.
                        offset = adapter.getCount();
                        break;
                }

                List<NameValuePair> params = new ArrayList<>();
                LoginDao loginDao = new LoginDao(Activity_Base.getDatabase(context));
                // The user id is sent only when a login is stored.
                if (loginDao.hasUser())
                    params.add(new BasicNameValuePair("user_id", Integer.toString(loginDao.getUser().getId())));
                if (isSearch)
                    params.add(new BasicNameValuePair("q", query.trim()));

                // A non-empty query outside a search is turned into request parameters by
                // addParams instead of the feed and paging fields; a search or an empty query uses
                // feed_id, paging of 15 items and the location code, with a search also adding q.
                if (query.trim().length() > 0 && !isSearch) {
                    addParams(params, query.trim());
                } else {
                    params.add(new BasicNameValuePair("feed_id", "rw_EVT"));
                    params.add(new BasicNameValuePair("limit_start", Integer.toString(offset)));
                    params.add(new BasicNameValuePair("limit_dur", Integer.toString(15)));
                    // The location index stored by the picker selects the code within the country
                    // found in setupLocationPicker.
                    params.add(new BasicNameValuePair("loc_cat", locations.getCountries().get(country).getLocations().get(getLocation(getActivity())).getCode()));
                }

                String xml = fetchString("https://feeds.example/genrss_ts.php", params, 0);
                // An empty body from fetchString is reported as no connection.
                if (xml.length() == 0)
                    return NO_CONNECTION;

                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // Parsers that reject these features are used with their defaults.
                try {
                    // the feed needs no external entities
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {
                }
                PromoXmlHandler handler = new PromoXmlHandler();
                xr.setContentHandler(handler);
                InputSource is = createInputSource(xml);
                xr.parse(is);
                List<InboxMessage> items = handler.getItems();
                // Each item is tagged with the feed id and given a group formed by reformatting
                // its expiry date into 14 digits of year, month, day, hour, minute and second,
                // which sort by time as plain text; an unparsable date throws and the load ends as
                // INVALID_RESPONSE.
                for (InboxMessage item: items)
                {
                    item.setType("rw_EVT");
                    Date d= new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(item.getExpiryDate());
                    item.setGroup(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(d));
                }

                List<LocationInfo> posList = handler.getGpsItems();

                PromoDao promoDao = new PromoDao(Activity_Base.getDatabase(context));
                PromoGpsDao gpsDao = new PromoGpsDao(Activity_Base.getDatabase(context));
                // Mode 0 clears the cached rows for this feed before inserting, so the cache holds
                // exactly the first page.
                if (mode == 0)
                {
                    promoDao.deleteByFeedId("rw_EVT");
                    gpsDao.deleteByFeedId("rw_EVT");
                    promoDao.insertAll(items);
                    gpsDao.insertAll(posList);
                    loaded = items;
                }
                else if (mode == 1)
                {
                    // Mode 1 builds a new list of the shown events plus the new page, and inserts
                    // only the new rows into the cache.
                    List<InboxMessage> events = new ArrayList<InboxMessage>(adapter.getEvents());
                    for (InboxMessage i : items)
                        events.add(i);
                    promoDao.insertAll(items);
                    gpsDao.insertAll(posList);
                    loaded = events;
                }

                if (handler.getTotalResultCount() == loaded.size())
                    hasMore = false;
                else
                    hasMore = true;

                return SUCCESS;
            }

            catch (UnknownHostException e) {
                return NO_CONNECTION;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return INVALID_RESPONSE;
            }

        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            // loaded stays null on every failure path, so the adapter keeps the list it already
            // shows.
            if (loaded != null) adapter.setEvents(loaded);
            Resources rsc = getResources();
            String msg = null;
            switch (result)
            {
                case INVALID_REQUEST:
                    Toast.makeText(context, "Invalid request", Toast.LENGTH_SHORT).show();
                    break;
                case NO_CONNECTION:
                    msg = rsc.getString(R.string.dlg_msg_no_conn);
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.no_connection, 0, 0);
                    emptyView.setText(msg);
                    break;
                case INVALID_RESPONSE:
                    msg = rsc.getString(R.string.dlg_msg_invalid_response);
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.response_error, 0, 0);
                    emptyView.setText(msg);
                    break;
                case SUCCESS:
                    // A full reload jumps back to the top; an appended page keeps the scroll
                    // position.
                    if (mode == 0)
                        listView.setSelection(0);
                    adapter.notifyDataSetChanged();
            }

            // Posting to the view queues the change behind pending layout work, matching how
            // onPreExecute switched the spinner on.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });
            // The empty message shows only when the adapter has no items, so after a failed load
            // with cached items the list stays visible.
            emptyView.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Switches the spinner on for every load, including page loads and the first one that
            // is not started by a swipe.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected void onCancelled()
        {
            // Clears the spinner when onPause cancels the task, since onPostExecute does not run
            // then.
            refreshLayout.setRefreshing(false);
        }
    }
}
