/*
 * Lists the user's favourite merchant branches in a pull-to-refresh JazzyListView, first from the
 * local BranchDao filtered by the category tags in the app settings and then from the server.
 * onCreateView builds the tag list with loadSettings, seeds the adapter and starts a
 * MerchantLoadTask; the swipe gesture starts another, and the loadTask field lets only one run at
 * a time. The task checks for a logged-in user, fetches and parses branch XML, replaces the stored
 * favourites and rereads them for the adapter; if no user is stored, it resets the back stack to
 * LoginFragment. A map menu item turns the listed stores into locations for MapFragment, and
 * onPause cancels unfinished work.
 */
package com.galvadex.cityexplorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvadex.cex.utils.SettingsStore;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.HttpUtils;
import com.galvadex.cex.utils.ImageUtils;
import com.galvadex.cex.adapter.StoreListAdapter;
import com.galvadex.cex.database.BranchDao;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.model.FilterOption;
import com.galvadex.cex.model.HomeConfig;
import com.galvadex.cex.model.LocationInfo;
import com.galvadex.cex.model.Product;
import com.galvadex.cex.parser.BranchXmlHandler;
import com.twotoasters.jazzylistview.JazzyListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.XMLReader;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FavouriteMerchantFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FavouriteMerchantFragment extends Fragment {
    public final String tag = this.getClass().toString();
    /**
     * Holds the fragment most recently built by newInstance; it is null until the first call and
     * is replaced by each later one.
     */
    private static FavouriteMerchantFragment instance;
    private static int mode;
    private SwipeRefreshLayout refreshLayout;
    private JazzyListView listView;
    private StoreListAdapter adapter;
    private MerchantLoadTask loadTask;
    private TextView emptyView;
    HomeConfig settings;
    /**
     * Category filters built by loadSettings; they decide which stored branches seed the adapter.
     */
    List<FilterOption> merchants;
    private double latitude=0.0;
    private double longitude=0.0;

    public FavouriteMerchantFragment() {
    }

    public static Fragment getInstance(){

        return instance;
    }

    public static Fragment newInstance(String title) {
        instance = new FavouriteMerchantFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Reads the encoded 'appsetting' file, maps it to HomeConfig with Gson and turns each category
     * into a FilterOption holding its text as the name, its code as the value and, as the
     * position, the drawable id MenuFragment finds for the lowercased code. The list is rebuilt
     * from scratch on every call, and settings with no categories give an empty list.
     */
    private void loadSettings(Context context) {
        merchants = new ArrayList<>();
        String json = AppUtils.readEncodedFile(getActivity(), "appsetting");
        settings = new com.google.gson.GsonBuilder().create().fromJson(json, HomeConfig.class);
        FilterOption filterOption;
        for (int i = 0; i < settings.getCategories().size(); i++) {
            String name = settings.getCategories().get(i).getText();
            String value = settings.getCategories().get(i).getCode();
            filterOption = new FilterOption();
            filterOption.setName(name);
            filterOption.setValue(value);
            filterOption.setPosition(MenuFragment.getDrawableId(getActivity(), value.toLowerCase()));
            merchants.add(filterOption);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);
        setHasOptionsMenu(true);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears other fragments' items, shows the up arrow and titles the bar from the 'title'
        // argument.
        menu.clear();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        actionBar.setTitle(getArguments().getString("title"));
        // the map action of the merchant list's menu, without its search
        inflater.inflate(R.menu.action_menu_search, menu);
        // The menu_action_map item left in this menu is handled in onOptionsItemSelected.
        menu.removeItem(R.id.menu_action_search);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_merchant, container, false);
        view.findViewById(R.id.row_loc).setVisibility(View.GONE);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.merchant_ptr);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_green_light);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                    // A swipe starts a fresh mode-0 load only when no task is in flight.
                    loadTask = new MerchantLoadTask(getActivity(), 0,merchants);
                    loadTask.execute();
                }
            }
        });
        emptyView = (TextView) view.findViewById(R.id.merchant_listview_no_item);
        emptyView.setText("No Favourite Merchant Found.");

        listView = (JazzyListView) view.findViewById(R.id.merchant_listview);
        listView.setTransitionEffect(new com.twotoasters.jazzylistview.effects.SlideInEffect());

        // Has to run before the adapter is built, because findByTags filters the cached branches
        // by the categories it loads.
        loadSettings(getActivity());
        BranchDao dao = new BranchDao(Activity_Base.getDatabase(inflater.getContext()));

        // Cached favourites appear at once; the flag from SettingsStore tells the adapter whether
        // to show outlet distance.
        adapter = new StoreListAdapter(inflater.getContext(), dao.findByTags(merchants), SettingsStore.getShowOutletDistance(inflater.getContext()));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hiding instead of replacing keeps the list alive beneath StoreInfoFragment, and
                // the back stack entry brings it back on Back; the row's item is cast to Product.
                getActivity().getSupportFragmentManager().beginTransaction().hide(FavouriteMerchantFragment.this).addToBackStack("Favourite Merchant").add(R.id.container, StoreInfoFragment.newInstance((Product) parent.getItemAtPosition(position), view), "Store Info").commit();
            }
        });

        // Initial full load; the status check avoids starting a second task while one from an
        // earlier view of this instance is still running.
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new MerchantLoadTask(getActivity(), 0,merchants);
            loadTask.execute();
        }
        return view;
    }


    /**
     * Shared by all instances and not assigned in this class; onPause touches it only when it is
     * non-null.
     */
    public static ImageSaveTask imageSaveTask;
    /**
     * Saves a bitmap as a PNG off the UI thread. execute must receive a File first and a Bitmap
     * second, or the casts fail with ClassCastException on the background thread; it returns
     * nothing and has no completion callback.
     */
    public  static class ImageSaveTask extends AsyncTask {

        protected Void saveImage(Object... params) {
            File file = (File) params[0];
            Bitmap bitmap = (Bitmap) params[1];
            ImageUtils.saveBitmapAsPng(file, bitmap);
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return saveImage(params);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        int id = item.getItemId();
        Log.i("back arrow id", "" + id);

        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }else if (id == R.id.menu_action_map) {
            // Each store becomes a LocationInfo: getStartDate feeds the area, getPrice the
            // latitude and getOriginalPrice the longitude, so those Product fields must hold that
            // data for the map pins to be placed correctly.
            List<Product> stores = adapter.getStores();
            List<LocationInfo> locations = new ArrayList<>();

            for (int i=0;i<stores.size();i++){
                LocationInfo locationInfo = new LocationInfo();
                locationInfo.setName(stores.get(i).getName());
                locationInfo.setArea(stores.get(i).getStartDate());
                locationInfo.setLatitude(stores.get(i).getPrice());
                locationInfo.setLongitude(stores.get(i).getOriginalPrice());
                locations.add(locationInfo);
            }

            // With no stores the menu item is still consumed, but no map opens.
            if(locations.size()>0) {
                getActivity().getSupportFragmentManager().beginTransaction().hide(FavouriteMerchantFragment.this).addToBackStack("Favourite Merchant").add(R.id.container, MapFragment.newInstance("Favourite Merchant", locations, true), "Google Map").commit();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onPause() {
        super.onPause();
        // onCreateView always sets loadTask before the fragment can pause, so it is used without a
        // null check. cancel(true) interrupts the worker, and a cancelled task gets onCancelled
        // instead of onPostExecute, so the list keeps what it showed.
        if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        if (imageSaveTask != null) {
            if (imageSaveTask.getStatus() != AsyncTask.Status.RUNNING) {
                imageSaveTask.cancel(true);
            }
        }

        // Stops the spinner at once instead of waiting for onCancelled, which runs only after
        // doInBackground returns.
        refreshLayout.setRefreshing(false);
    }



    /**
     * Only mode 0, a full refresh, is accepted. Its result codes differ from those of the events
     * task: 0 here means login required.
     */
    private class MerchantLoadTask extends AsyncTask<Void, Integer, Integer> {
        private Context context;
        private int mode = -1;
        private List<Product> stores;
        private List<FilterOption> merchants;

        final private int RESULT_LOGIN_REQUIRED = 0;
        final private int RESULT_INVALID_REQUEST = 1;
        final private int RESULT_NO_CONNECTION = 2;
        final private int RESULT_NO_INTERNET = 3;
        final private int RESULT_SUCCESS = 4;

        public MerchantLoadTask(Context context, int mode, List<FilterOption> merchants) {
            this.context = context;
            this.mode = mode;
            this.merchants = merchants;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected void onCancelled() {
            refreshLayout.setRefreshing(false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (mode != 0) {
                return RESULT_INVALID_REQUEST;
            }

            try {
                LoginDao loginDao = new LoginDao(Activity_Base.getDatabase(context));

                // Login is checked before any network call; with no stored user the task ends with
                // RESULT_LOGIN_REQUIRED and showResult sends the user to the login screen.
                if (!loginDao.hasUser()) {
                    return RESULT_LOGIN_REQUIRED;
                }

                String url = "http://api.listings.example/genlocator.php";
                List<NameValuePair> param = new ArrayList<>();
                param.add(new BasicNameValuePair("user_id", Integer.toString(loginDao.getUser().getId())));
                param.add(new BasicNameValuePair("fav_only", "true"));
                String strOutput = HttpUtils.fetchString(url, param, 0);

                // An empty body means RESULT_NO_CONNECTION; any exception, including malformed
                // XML, becomes RESULT_NO_INTERNET.
                if (strOutput.length() == 0) {
                    return RESULT_NO_CONNECTION;
                }

                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();

                BranchXmlHandler merchantHandler = new BranchXmlHandler();
                xr.setContentHandler(merchantHandler);
                xr.parse(HttpUtils.createInputSource(strOutput));

                BranchDao dao = new BranchDao(Activity_Base.getDatabase(context));

                // Every stored branch is unfavourited before the server's list is saved, so
                // favourites missing from the response disappear; the list is then reread from the
                // database instead of being taken from the parser.
                if (mode == 0) {
                    dao.unfavouriteAll();
                    dao.saveBranches(merchantHandler.getBranches());
                    stores = dao.getFavourites();
                }

                return RESULT_SUCCESS;
            } catch (Exception e) {
                e.printStackTrace();
                return RESULT_NO_INTERNET;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        private void showResult(int result) {
            super.onPostExecute(result);

            switch (result) {
                case RESULT_LOGIN_REQUIRED:
                    // The casts assume that context is the hosting FragmentActivity, which holds
                    // because getActivity() is passed to the constructor. Popping with a null name
                    // and INCLUSIVE clears the whole back stack before LoginFragment replaces the
                    // container, so Back cannot return to this list.
                    Toast.makeText(context, "Login is required", Toast.LENGTH_SHORT).show();
                    ((FragmentActivity) context).getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.container, LoginFragment.newInstance("User Login"), "User Login").commit();
                    break;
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
                    if (mode == 0) {
                        listView.setSelection(0);
                    }
                    // Only mode 0 can reach success, so the list always jumps to the top and takes
                    // the reread favourites.
                    adapter.setStores(stores);
                    adapter.notifyDataSetChanged();
                    break;
            }

            // Runs after every outcome, including errors, so the empty message matches whatever
            // the adapter currently holds.
            emptyView.setVisibility((adapter.getCount() == 0) ? View.VISIBLE : View.GONE);

            refreshLayout.setRefreshing(false);
        }
    }
}
