/*
 * Shows the signed-in user's favourite events for one feed in a pull-to-refresh list, filling it
 * first from the local PromoDao cache and then from the server. onCreateView wires up the list and
 * starts a refresh-mode EventsLoadTask. The swipe gesture and scrolling near the bottom start
 * further tasks, but the shared loadTask field lets only one run at a time. The task fetches XML
 * on a background thread, parses it with PromoXmlHandler, tags and groups each item, rewrites the
 * stored favourites and hands the reread list to the adapter on the UI thread. Tapping a row
 * stacks a ProductDetailFragment over this fragment, which stays hidden underneath.
 */
package com.galvadex.cityexplorer;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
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

import com.galvadex.cex.adapter.RedeemAdapter;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.model.InboxMessage;
import com.galvadex.cex.parser.PromoXmlHandler;
import com.galvadex.cex.database.PromoDao;
import com.galvadex.cex.utils.HttpUtils;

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

public class FavouriteEventsFragment extends Fragment {
    public final String tag = this.getClass().toString();
    /**
     * Holds the fragment most recently built by newInstance; it is null until the first call and
     * is overwritten by each later one.
     */
    private static FavouriteEventsFragment instance;
    /**
     * Feed id used both for reading and for clearing stored favourites; the request in
     * EventsLoadTask sends the same literal value.
     */
    private final String feedId = "rw_PDR";
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private RedeemAdapter adapter;
    private TextView emptyView;
    /**
     * The one task that may be in flight: every start site checks that it is null or FINISHED,
     * because an AsyncTask can execute only once and two concurrent loads would race on the stored
     * favourites.
     */
    private EventsLoadTask loadTask;

    public FavouriteEventsFragment() {
        // Required empty public constructor
    }


    /**
     * Arguments go into the Bundle so they survive the system recreating the fragment; 'title'
     * feeds the action bar and 'search_text' is handed to every EventsLoadTask.
     */
    public static Fragment newInstance(String title,String searchText) {
        instance = new FavouriteEventsFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("search_text", searchText);
        instance.setArguments(args);

        return instance;
    }

    public static FavouriteEventsFragment getInstance(){

        return instance;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turns off the drawer indicator through the static toggle on Fragment_NavigationDrawer,
        // so that toggle must already exist when this fragment's activity is created.
        Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);
        setHasOptionsMenu(false);
        // Hides any keyboard left open by the previous screen; getView is non-null here because
        // onCreateView has already run.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items contributed by other fragments before the action bar is retitled from the
        // 'title' argument.
        menu.clear();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.setTitle(getArguments().getString("title"));
    }

    /**
     * Total row count at which the last load-more was triggered; onScroll fires many times per
     * gesture, so callbacks are ignored until the count differs.
     */
    int lastTotalItemCount=0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_events, container, false);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.menu_promotion_ptr);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_green_light);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starts a full reload (mode 0) only if no task is pending or running; otherwise
                // the swipe is ignored and the running task's showResult turns the spinner off.
                if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                    loadTask = new EventsLoadTask(getActivity(), 0,getArguments().getString("search_text"));
                    loadTask.execute();
                }
            }
        });
        view.findViewById(R.id.fragment_events_loc).setVisibility(View.GONE);
        emptyView = (TextView) view.findViewById(R.id.events_no_item);
        emptyView.setText("No item Found.");
        // The adapter is seeded synchronously from the favourites already stored for feedId, so
        // cached items appear before the network load finishes.
        PromoDao promoDao = new PromoDao(Activity_Base.getDatabase(inflater.getContext()));

        adapter = new RedeemAdapter(inflater.getContext(),getActivity(),promoDao.getFavoritesByFeedId(feedId),Activity_Base.getImageLoader(inflater.getContext()));


        listView = (ListView) view.findViewById(R.id.menu_promotion_listview);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Using hide plus add instead of replace keeps this fragment's views and scroll
                // position alive, and addToBackStack makes Back remove the detail and reveal the
                // list again; the detail gets the row's createdAt, the message itself and the
                // tapped row view.
                getActivity().getSupportFragmentManager().beginTransaction().hide(FavouriteEventsFragment.this).addToBackStack("Favourite Product").add(R.id.container, ProductDetailFragment.newInstance(((InboxMessage) parent.getItemAtPosition(position)).getCreatedAt(), ((InboxMessage) parent.getItemAtPosition(position)), view), "Product Detail").commit();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Condition to check whether the lastTotalItemCount is equal to
                // the totalItemCount so that to prevent multiple calls for
                // loading data from server.
                if (totalItemCount != 0) {
                    if (adapter != null) {
                        // Example: with 20 rows the load fires once first + visible reaches 16
                        // (say first 10 and visible 6); lastTotalItemCount then becomes 20, so
                        // later callbacks return here until the row count changes. Lists of 4 rows
                        // or fewer never trigger it.
                        if (lastTotalItemCount == totalItemCount)
                            return;

                        else if (totalItemCount <= 4)
                            return;

                        else if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 4) ){
                            if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                                loadTask = new EventsLoadTask(getActivity(), 1, getArguments().getString("search_text"));
                                loadTask.execute();
                            }
                            // Recorded even when a task was already running, so this row count
                            // does not cause a second attempt.
                            lastTotalItemCount = totalItemCount;
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState){
            }
        });

        // Initial full load; the status check stops a still-running task from an earlier view of
        // this same fragment instance from being doubled.
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new EventsLoadTask(getActivity(),0,getArguments().getString("search_text"));
            loadTask.execute();
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        int id = item.getItemId();

        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Mode 0 is a full refresh and mode 1 is the scroll-triggered request; the outcome is one of
     * four int codes that showResult maps to a toast or a list update.
     */
    private class EventsLoadTask extends AsyncTask<Void, Integer, Integer> {
        private Context context;
        private int mode = -1;
        private int offset = 0;
        private String searchText = "";

        private List<InboxMessage> products;

        final private int RESULT_INVALID_REQUEST = 0;
        final private int RESULT_NO_CONNECTION = 1;
        final private int RESULT_NO_INTERNET = 2;
        final private int RESULT_SUCCESS = 3;

        public EventsLoadTask(Context context, int mode, String searchText) {
            this.context = context;
            this.mode = mode;
            this.searchText = searchText;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so the spinner is visible for the whole
            // request.
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so the spinner has to be stopped here.
            refreshLayout.setRefreshing(false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Any mode other than 0 or 1 is rejected before the network or database is touched.
            if (mode < 0 || mode > 1) {
                return RESULT_INVALID_REQUEST;
            }

            try {
                switch (mode) {
                    case 0:
                        offset = 0;
                        break;
                    case 1:
                        offset = adapter.getCount();
                        break;
                }

                List<NameValuePair> param = new ArrayList<>();

                LoginDao loginDao = new LoginDao(Activity_Base.getDatabase(context));
                // The request identifies the user by the id stored in LoginDao and asks only for
                // favourites of the 'rw_PDR' feed.
                param.add(new BasicNameValuePair("user_id", Integer.toString(loginDao.getUser().getId())));
                param.add(new BasicNameValuePair("fav_only", "true"));
                param.add(new BasicNameValuePair("feed_id", "rw_PDR"));
                String url = "http://api.listings.example/genrss_ts.php";

                String strOutput = HttpUtils.fetchString(url, param, 0);

                // An empty body is reported as RESULT_NO_CONNECTION; any exception below,
                // including an XML or date parse error, is caught and reported as
                // RESULT_NO_INTERNET instead.
                if (strOutput.length() == 0) {
                    return RESULT_NO_CONNECTION;
                }

                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();

                PromoXmlHandler promoHandler = new PromoXmlHandler();
                xr.setContentHandler(promoHandler);
                xr.parse(HttpUtils.createInputSource(strOutput));


                for(InboxMessage msg : promoHandler.getItems()){

                    // Every parsed item is retyped as 'rw_EVT' before it is stored.
                    msg.setType("rw_EVT");
                    // The English locale lets day and month names in the expiry text parse
                    // whatever the device language is; text that does not match this pattern
                    // throws and fails the whole load.
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                    Date expiryDate = sdf.parse(msg.getExpiryDate());

                    //Group by expiry date
                    SimpleDateFormat sdfnew = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                    // Fixed-width fields running from year down to second make group keys sort as
                    // plain strings in time order; they are formatted in the device's default time
                    // zone, not the offset given in the expiry text.
                    String group = sdfnew.format(expiryDate);

                    msg.setGroup(group);

                }

                PromoDao promoDao = new PromoDao(Activity_Base.getDatabase(context));

                // Only a full refresh rewrites storage: the feed's favourites are cleared before
                // the upsert so that items the server no longer returns disappear, and the list is
                // reread from the database so it shows exactly what is stored.
                if (mode == 0) {
                    promoDao.clearFavorites(feedId);
                    promoDao.upsertAll(promoHandler.getItems());

                    products = promoDao.getFavoritesByFeedId(feedId);
                }
                return RESULT_SUCCESS;
            } catch (Exception e) {
                e.printStackTrace();
                return RESULT_NO_INTERNET;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread, the only place where the adapter and views are changed.
            showResult(result);
        }

        private void showResult(int result) {
            super.onPostExecute(result);

            switch (result) {
                case RESULT_INVALID_REQUEST:
                    Toast.makeText(context, "Invalid request", Toast.LENGTH_SHORT).show();
                    break;
                case RESULT_NO_CONNECTION:
                    Toast.makeText(context, "Please check your connection", Toast.LENGTH_SHORT).show();
                    break;
                case RESULT_NO_INTERNET:
                    Toast.makeText(context, "No Internet Connection or Server Busy", Toast.LENGTH_SHORT).show();
                    break;
                case RESULT_SUCCESS:
                    // Only a full refresh replaces the adapter's data, scrolling back to the top
                    // first; any other mode leaves the list as it was.
                    if (mode == 0) {
                        listView.setSelection(0);
                        adapter.setProducts(products);
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }

            // Runs after every outcome, so the empty text reflects what the adapter holds even
            // after an error.
            emptyView.setVisibility((adapter.getCount() == 0) ? View.VISIBLE : View.GONE);
            refreshLayout.setRefreshing(false);
        }
    }



}
