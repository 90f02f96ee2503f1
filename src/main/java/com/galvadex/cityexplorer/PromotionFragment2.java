/*
 * Shows a paged list of promotion items for one feed, fetched as XML from a remote feed and cached
 * in local tables, with a location picker and a search box. onCreateView wires the views, builds
 * the location sheet from AppState.settingsJson and starts a FeedLoadTask. Pull-to-refresh, a
 * location choice and becoming visible start a reload from offset zero, and scrolling near the end
 * of a long list starts an append. Every trigger first checks that loadTask is null or finished,
 * so only one load runs at a time. Searches and single-result lookups push new fragments onto the
 * back stack, hiding this one.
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

import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PromotionFragment2 extends Fragment {

    public final String logTag = getClass().toString();

    /**
     * Holds whichever fragment either factory created most recently, so getInstance returns the
     * last one made, which need not be the one on screen.
     */
    private static PromotionFragment2 instance;
    HomeConfig locationData;
    // the country whose locations the picker lists, and so the one its index is read in
    int country = 0;
    BottomSheet.Builder locationDialog;
    TextView emptyView;
    TextView locationView;
    PromoDao feedDatabase;

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;

    private PromotionAdapter adapter;

    private FeedLoadTask loadTask;

    /**
     * The totalItemCount at which the last append was triggered; onScroll ignores scroll events
     * while the list still has this length, so each list length asks for at most one further page.
     */
    int lastItemCount = 0;

    /**
     * Set for the feed ids rw_INV, rw_INP and rw_OTS; it is passed to every adapter this fragment
     * creates, and the same branch hides the location row.
     */
    boolean isVoucher = false;
	/**
	 * Empty until onCreateView reads it from the arguments; the load task uses it as the feed_id
	 * parameter and as the key for stored rows, and search instances inherit it.
	 */
	private String feedId = "";

    /**
     * search_text is empty and is_search is absent, so getBoolean later yields false; the empty
     * search_text is also what turns the drawer indicator on in onActivityCreated.
     */
    public static Fragment newInstance(String title, String feedId) {
        instance = new PromotionFragment2();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("arg_feed_id", feedId);
        args.putString("search_text", "");
        instance.setArguments(args);

        return instance;
    }

	/**
	 * With isSearch true the task sends the query as q together with feed_id; with isSearch false
	 * and a non-empty query, AppUtils.addParams supplies the parameters instead of feed_id, and a
	 * single result opens its details directly.
	 */
	public static Fragment newSearchInstance(String title, String feedId, String query, boolean isSearch) {
		instance = new PromotionFragment2();

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("arg_feed_id", feedId);
		args.putString("search_text", query);
		args.putBoolean("is_search", isSearch);
		instance.setArguments(args);

		return instance;
	}

    public static PromotionFragment2 getInstance() {
        return instance;
    }

	/**
	 * Adds one sheet entry per location of the country whose code is "MY", using the location's
	 * index as the entry id, so the which value reaching the listener is an index into that
	 * country's list. If no country matches, country stays 0 and the sheet has no entries. This
	 * method sets locationView's text, so it must run after locationView is looked up.
	 */
	private void setupLocationPicker() {
		locationDialog = new BottomSheet.Builder(getActivity());

		String json = AppState.settingsJson;
		locationData = new com.google.gson.GsonBuilder().create().fromJson(json, HomeConfig.class);
		for(int j = 0; j < locationData.getCountries().size(); j++) {
			if(locationData.getCountries().get(j).getCode().equals("MY")) {
				country = j;
				for(int i = 0; i < locationData.getCountries().get(j).getLocations().size(); i++) {
					locationDialog.sheet(i, locationData.getCountries().get(j).getLocations().get(i).getName());
				}
			}
		}
		locationDialog.title("Locations");
		locationDialog.listener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The index is stored before anything else, because both the label below and the
				// next task's loc_cat parameter read it back from SettingsStore.
				SettingsStore.setLocation(getActivity(), which);
				locationView.setText(locationData.getCountries().get(country).getLocations().get(SettingsStore.getLocation(getActivity())).getName());

				// Applies the same single-task guard as the other triggers, so a choice made while
				// a load is running starts no new load.
				if(loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
					loadTask = new FeedLoadTask(getActivity(), 0, getArguments().getString("search_text"), getArguments().getBoolean("is_search"));
					loadTask.execute();
				}
			}
		});
		locationDialog.build();
		locationView.setText(locationData.getCountries().get(country).getLocations().get(SettingsStore.getLocation(getActivity())).getName());
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

		// Only non-search instances, whose search_text is empty, show the drawer indicator; search
		// instances leave it off, and the home item then goes back through onOptionsItemSelected.
		Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(getArguments().getString("search_text").equals(""));

        setHasOptionsMenu(true);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
        // Clears items left by other fragments; for rw_OTS the method returns after setting the
        // title, so that feed never gets a search action.
        menu.clear();

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getArguments().getString("title"));

		if(getArguments().getString("arg_feed_id").equals("rw_OTS")) return;
		menuInflater.inflate(R.menu.action_menu_search, menu);

		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_action_search));
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

		if (searchManager != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		}
		searchView.setIconifiedByDefault(true);
		searchView.setQueryHint("Search");
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Hides this list and adds a search instance on top, scoped to the same feedId,
				// with this title as both back stack name and tag, so pressing back returns to the
				// unchanged list.
				searchView.clearFocus();

				getActivity().getSupportFragmentManager().beginTransaction()
						.hide(PromotionFragment2.this)
						.addToBackStack(getArguments().getString("title"))
						.add(R.id.container, PromotionFragment2.newSearchInstance("Search " + query, feedId, query, true), getArguments().getString("title"))
						.commit();
				return true;
			}
		});
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_promotion, container, false);

		// feedId must be set here, before setupLocationPicker and the first FeedLoadTask, because
		// both paths read it.
		feedId = getArguments().getString("arg_feed_id");
		feedDatabase = new PromoDao(Activity_Base.getDatabase(getActivity()));

		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.menu_promotion_ptr);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                    loadTask = new FeedLoadTask(getActivity(), 0, getArguments().getString("search_text"), getArguments().getBoolean("is_search"));
                    loadTask.execute();
                }
            }
        });


		locationView = (TextView) rootView.findViewById(R.id.fragment_promotion_loc);
		setupLocationPicker();
		locationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				locationDialog.show();
			}
		});

		emptyView = (TextView) rootView.findViewById(R.id.promotion_no_item);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.list_no_result, 0, 0);

		// The feed id is mapped to a code and then to the empty-list text. An unknown id keeps -1
		// and "No Items Found.", and codes 1 and 2 keep that default too. For example, rw_INV maps
		// to 3, which hides the location row, sets isVoucher and shows "No Voucher Found.".
		int feedCode = -1;
		String emptyString = "No Items Found.";
		switch(getArguments().getString("arg_feed_id")) {
			case "rw_OFF": feedCode = 0; break;
			case "rw_VCH": feedCode = 1; break;
			case "rw_EVV": feedCode = 2; break;
			case "rw_INV": feedCode = 3; break;
			case "rw_INP": feedCode = 4; break;
			case "rw_OTS": feedCode = 5; break;
		}
		switch(feedCode) {
			case 0: emptyString = "No Info Found."; break;
			case 1: break;
			case 2: break;
			case 3: case 4: case 5:
				locationView.setVisibility(View.GONE);
				isVoucher = true;
				emptyString = "No Voucher Found."; break;
		}
		// A search instance overrides any feed-specific text with the query it searched for.
		if(getArguments().getBoolean("is_search")) {
			emptyString = "No Items Found for '" + getArguments().getString("search_text") + "'";
		}
		emptyView.setText(emptyString);

        listView = (ListView) rootView.findViewById(R.id.menu_promotion_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				getActivity().getSupportFragmentManager().beginTransaction()
						.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
						.hide(PromotionFragment2.this)
						.addToBackStack("Mobile Info")
						.add(R.id.container, PromotionDetailsFragment.newInstance(((InboxMessage) parent.getItemAtPosition(position)).getCreatedAt(), getArguments().getString("arg_feed_id"), (InboxMessage) parent.getItemAtPosition(position)), "Mobile Info")
						.commit();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scroll events arrive before the first page loads and before the adapter exists;
                // both cases are skipped here.
                if(totalItemCount == 0 || adapter == null) return;

                if(lastItemCount == totalItemCount) return;

                // Load the next page once the end of a full list is reached
                if(totalItemCount > 14 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1)) {
                    // A full page is 15 items (limit_dur), so more than 14 means at least one full
                    // page has loaded. With 15 items, 10 rows scrolled past and 5 visible, 10 + 5
                    // >= 14, so the append starts.
                    if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                        loadTask = new FeedLoadTask(getActivity(), 1, getArguments().getString("search_text"), getArguments().getBoolean("is_search"));
                        loadTask.execute();
                    }
                    // The count is recorded even when a task was already running, so this list
                    // length does not request again.
                    lastItemCount = totalItemCount;
                }
            }
        });

		// The adapter starts empty before the first load, because mode 1 takes its offset from
		// adapter.getCount() and onPostExecute writes into this adapter.
		adapter = new PromotionAdapter(getActivity(), getActivity(), new ArrayList<InboxMessage>(), isVoucher);
		listView.setAdapter(adapter);

		if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new FeedLoadTask(getActivity(), 0, getArguments().getString("search_text"), getArguments().getBoolean("is_search"));
            loadTask.execute();
        }

		return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        switch(item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling means onCancelled clears the spinner and onPostExecute is skipped, so views
        // are not updated after the fragment stops.
        if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) loadTask.cancel(true);
    }

    /**
     * When the fragment is visible and becoming visible, this starts a reload from offset zero;
     * when it is not visible, it cancels any running load.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(true);

        if (isVisible()) {
            if (visible && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                loadTask = new FeedLoadTask(getActivity(), 0, getArguments().getString("search_text"), getArguments().getBoolean("is_search"));
                loadTask.execute();
            }
        } else if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    /**
     * doInBackground returns one of the status codes below, and onPostExecute switches on it to
     * choose toast, empty-view image and list handling.
     */
    private class FeedLoadTask extends AsyncTask<Void, Void, Integer> {
        private final int statusInvalidRequest = 0;
        private final int statusNoConnection = 1;
        private final int statusInvalidResponse = 2;
        private final int statusSuccess = 3;
		private final int statusSuccessWithResult = 4;

        private Context context;

        private int mode;
        private int offset;
        private String query;
        private Boolean isSearch;
        // the loaded list, handed to the adapter on the main thread
        private List<InboxMessage> loaded;

        /**
         * Mode 0 reloads from offset 0 and mode 1 appends from the adapter's current count; any
         * other mode ends as statusInvalidRequest without a request.
         */
        public FeedLoadTask(Context context, int mode, String query, Boolean isSearch) {
            this.mode = -1;
            this.offset = 0;
            this.query = "";
            this.isSearch = false;

            this.context = context;
            this.mode = mode;
            this.query = query;
            this.isSearch = isSearch;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if(mode < 0 || mode > 1) return statusInvalidRequest;

            try {
                switch(mode) {
                    case 0:
                        offset = 0;
                        break;
                    case 1:
                        // The offset is the number of rows already shown: with 15 rows,
                        // limit_start is 15 and the next 15 are asked for.
                        offset = adapter.getCount();
                        break;
                }

                List<BasicNameValuePair> pairs = new ArrayList<>();

				LoginDao loginDao = new LoginDao(Activity_Base.getDatabase(context));
				// user_id is sent only when a stored login exists; anonymous requests omit it.
				if(loginDao.hasUser()) {
					pairs.add(new BasicNameValuePair("user_id", Integer.toString(loginDao.getUser().getId())));
				}
				if(isSearch) {
					pairs.add(new BasicNameValuePair("q", query.trim()));
				}
				// A search (isSearch true) falls to the else branch and so sends q plus feed_id. A
				// non-search query replaces feed_id with whatever AppUtils.addParams adds, and a
				// plain feed sends feed_id alone.
				if(query.trim().length() > 0 && !isSearch) {
					AppUtils.addParams(pairs, query.trim());
				} else {
					pairs.add(new BasicNameValuePair("feed_id", feedId));
				}
                pairs.add(new BasicNameValuePair("limit_start", Integer.toString(offset)));
                pairs.add(new BasicNameValuePair("limit_dur", Integer.toString(15)));
				// loc_cat comes from the stored location index within the chosen country, the same
				// index the picker writes.
				pairs.add(new BasicNameValuePair("loc_cat", locationData.getCountries().get(country).getLocations().get(SettingsStore.getLocation(getActivity())).getCategory()));
                String rawXml = HttpUtils.fetchString("http://feed.example/genrss_ts.php", pairs, 0);

                // An empty body is treated like a failed connection, so the stored rows are shown
                // instead.
                if(rawXml.length() == 0) return statusNoConnection;

                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();

                PromoXmlHandler handler = new PromoXmlHandler();
                reader.setContentHandler(handler);

                InputSource inputSource = HttpUtils.createInputSource(rawXml);
                reader.parse(inputSource);

                List<InboxMessage> updateList = handler.getItems();
                // Each item is tagged with this feed and given a yyyyMMddHHmmss sort string, which
                // orders by time as plain text. A pubDate that does not parse throws, which ends
                // the task as statusInvalidResponse before anything is stored.
                for(InboxMessage item : updateList) {
                    item.setFeedId(feedId);

                    Date itemDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(item.getPubDate());
                    item.setSortDate(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(itemDate));
                }

				List<LocationInfo> locationUpdateList = handler.getGpsItems();

                PromoDao fDao = new PromoDao(Activity_Base.getDatabase(context));
                PromoGpsDao gpsDao = new PromoGpsDao(Activity_Base.getDatabase(context));
                // A reload deletes this feed's stored items and GPS rows before inserting the new
                // page, so the tables hold only the latest first page; an append only inserts.
                if(mode == 0) {
                    fDao.deleteByFeedId(feedId);

					gpsDao.deleteByFeedId(feedId);

                    fDao.insertAll(updateList);

					gpsDao.insertAll(locationUpdateList);

                    loaded = updateList;

                } else if(mode == 1) {
                    // The adapter's rows are copied into a new list with the new page added, and
                    // that list is applied on the main thread in onPostExecute.
                    List<InboxMessage> feedList = new ArrayList<InboxMessage>(adapter.getPromotions());
                    for(InboxMessage item : updateList) {
                        feedList.add(item);
                    }

					fDao.insertAll(updateList);

					gpsDao.insertAll(locationUpdateList);

                    loaded = feedList;
                }

                // A non-search query whose response reports exactly one result gets its own
                // status, which makes onPostExecute open that item's details.
                if(query.trim().length() > 0 && !isSearch && handler.getTotalResultCount() == 1) return statusSuccessWithResult;
                return statusSuccess;

            } catch (UnknownHostException e) {
                return statusNoConnection;
            } catch (Exception e) {
                e.printStackTrace();
                return statusInvalidResponse;
            }
        }

        /**
         * loaded is set only after parsing succeeds, so it stays null on failure. Failures then
         * swap in a new adapter over this feed's stored rows, which also makes the next append
         * count from those rows.
         */
        protected void onPostExecute(final Integer result) {
            super.onPostExecute(result);
            if (loaded != null) adapter.setPromotions(loaded);

            if(result != statusSuccess && result != statusSuccessWithResult) {
                adapter = new PromotionAdapter(getActivity(), getActivity(), feedDatabase.getByFeedId(feedId), isVoucher);
                listView.setAdapter(adapter);
            }

            switch(result) {
                case statusNoConnection:
                	String toastMsg = context.getResources().getString(R.string.dlg_msg_no_conn);
                	Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
                	emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.no_connection, 0, 0);
	                emptyView.setText(toastMsg);
                    break;
                case statusInvalidResponse:
                    toastMsg = context.getResources().getString(R.string.dlg_msg_invalid_response);
                    Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
					emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.response_error, 0, 0);
					emptyView.setText(toastMsg);
                    break;
                case statusInvalidRequest:
                	Toast.makeText(context, "Invalid request", Toast.LENGTH_SHORT).show();
                    break;
                case statusSuccess:
                    // Only a reload jumps back to the first row; an append keeps the scroll
                    // position.
                    if(mode == 0) listView.setSelection(0);
                    adapter.notifyDataSetChanged();
					emptyView.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                    break;
				// Pops the top back stack entry inclusive and opens details for the first row
				// under this fragment's title. Any exception, such as an empty back stack giving
				// index -1, is printed, and the list stays as it is.
				case statusSuccessWithResult:
					refreshLayout.setRefreshing(false);
					try {
						int stackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
						int stackId = getActivity().getSupportFragmentManager().getBackStackEntryAt(stackCount - 1).getId();

						getActivity().getSupportFragmentManager().popBackStack(stackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						getActivity().getSupportFragmentManager().beginTransaction()
								.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
								.hide(PromotionFragment2.this)
								.addToBackStack("Mobile Info")
								.add(R.id.container, PromotionDetailsFragment.newInstance(getArguments().getString("title"), getArguments().getString("arg_feed_id"), adapter.getPromotion(0)), "Mobile Info")
								.commit();
					} catch(Exception e) {
						e.printStackTrace();
					}
					break;
            }

            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });
			// This runs after every status and uses the list's current adapter, so it decides the
			// empty view's final visibility on failures as well as on success.
			emptyView.setVisibility(listView.getAdapter() == null || listView.getAdapter().getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void onCancelled() {
            // onPostExecute does not run after cancellation, so the spinner must be stopped here.
            refreshLayout.setRefreshing(false);
        }
    }
}
