/*
 * Shows the full detail screen for one event, using a static InboxMessage handed over by
 * newInstance or fetched by FeedLoadTask when the arguments carry feed_id and item_id.
 * onCreateView builds the views, then either calls populateDetails directly or lets FeedLoadTask
 * call it after the feed is saved locally. populateDetails fills the title, dates, HTML body and
 * image, and wires the buttons for exhibitors, vouchers, the calendar and the map. The static
 * fields currentEvent, itemView, exhibitors and instance are shared by every instance and by the
 * inner tasks, so a newer newInstance call replaces them for all of them. Menu actions toggle the
 * favourite state through FavoriteTask and share the event, and ExhibitorsTask checks the
 * exhibitor endpoint in the background.
 */
package com.galvadex.cityexplorer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import galvadex.custom.roundprogressbar.ProgressPieView;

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
import com.galvadex.cex.utils.ImageUtils;
import com.galvadex.cex.utils.LoadingDialog;
import com.galvadex.cex.utils.MessageDialogFragment;

import java.io.StringReader;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@SuppressLint("SetJavaScriptEnabled")
public class EventDetailFragment extends Fragment
{
	/**
	 * Holds the Class.toString() text, which is "class " followed by the fully qualified class
	 * name.
	 */
	public final String tag = getClass().toString();
	
	/**
	 * Set only by newInstance, so getInstance returns the most recently created detail screen, or
	 * null before the first call.
	 */
	private static EventDetailFragment instance;
	
	ScrollView scrollView;
	
	/**
	 * Static, so it is shared by every instance and by the background tasks; FeedLoadTask replaces
	 * it from a worker thread with the first parsed item.
	 */
	private static InboxMessage currentEvent;
	private ImageView imageView;
	private ImageView featuredImageView;
	/**
	 * The list row that opened this screen; its favourite icon is updated together with the menu
	 * icon.
	 */
	private static View itemView;
	private WebView webView;
	ActionBar actionBar;
	TextView titleView;
	TextView locationView;
	TextView dateView;
	TextView timeView;
	TextView exhibitorView;
	TextView voucherView;
	TextView addCalendarView;
	TextView mapLinkView;
	ListView listView;
	ProgressPieView progressView;
	
	/**
	 * Parses the event's start and end values in the form yyyy-MM-dd HH:mm:ss using the device's
	 * default locale and time zone.
	 */
	SimpleDateFormat dateFormat;
	/**
	 * Epoch milliseconds for the event's start and end; they keep their previous values (0 at
	 * first) when parsing fails, and are passed as-is to the calendar helpers.
	 */
	long startTime = 0;
	long endTime = 0;
	
	ExhibitorsTask exhibitorsTask;
	/**
	 * Location rows for the current event, loaded in populateDetails and read later by the
	 * calendar and map click handlers.
	 */
	private static List<LocationInfo> exhibitors;
	/**
	 * Filled by ExhibitorsTask only when the server answers with code 100.
	 */
	Placeholder exhibitorsResponse;
	
	// Target type for the exhibitors response
	private class Placeholder {}
	
	/**
	 * Opens the system chooser for the share intent built by AppUtils and returns that same
	 * intent.
	 */
	private Intent shareText(String url) {
	    Intent intent = AppUtils.createShareIntent(url);

	    startActivity(Intent.createChooser(intent, "Share with"));
	    return intent;
	}

	public static Fragment getInstance()
	{
		return instance;
	}
	
	/**
	 * Replaces the shared static state before the fragment is attached, so the event and row must
	 * be passed here rather than through arguments; only the title goes into the Bundle.
	 */
	public static Fragment newInstance(InboxMessage event, View itemView)
	{
		instance = new EventDetailFragment();
		currentEvent = event;
		EventDetailFragment.itemView = itemView;

		Bundle args = new Bundle();
		args.putString("title", "What's Happening");
		instance.setArguments(args);
		return instance;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Disabling the drawer indicator lets the home button act as "up", which
		// onOptionsItemSelected turns into a back press.
		Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);
		setHasOptionsMenu(true);
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(

			      Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clearing first drops items contributed by the activity or other fragments, so only the
		// share/favourite menu remains.
		menu.clear();
		inflater.inflate(R.menu.action_menu_share, menu);

		actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		
		// Uses the title stored by newInstance; populateDetails falls back to the event title only
		// when this argument is empty.
		actionBar.setTitle(getArguments().getString("title"));
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(

			      Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	
	// Inflates the event details layout and starts loading its content
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_events_details, container, false);
		// Must exist before populateDetails runs, because both the direct path and FeedLoadTask
		// parse the event dates with it.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		webView = (WebView) rootView.findViewById(R.id.fragment_events_detail_webview);
		// JavaScript is enabled and caching is off, so the HTML body is re-rendered on every load;
		// the view is not focusable so it does not take focus inside the ScrollView.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setFocusable(false);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new LinkWebViewClient());

		scrollView = (ScrollView)rootView.findViewById(R.id.main_scroll);
		
		listView = (ListView) rootView.findViewById(R.id.fragment_promo_details_listView);
		titleView = (TextView) rootView.findViewById(R.id.fragment_events_detail_title);
		locationView = (TextView) rootView.findViewById(R.id.fragment_events_detail_loc);
		dateView = (TextView) rootView.findViewById(R.id.fragment_events_detail_date);
		timeView = (TextView) rootView.findViewById(R.id.fragment_events_detail_time);
		mapLinkView = (TextView) rootView.findViewById(R.id.event_detail_loc);
		exhibitorView = (TextView) rootView.findViewById(R.id.event_detail_exhibitor);
		voucherView = (TextView) rootView.findViewById(R.id.event_detail_voucher);
		addCalendarView = (TextView) rootView.findViewById(R.id.event_detail_add_calendar);
		imageView = (ImageView) rootView.findViewById(R.id.fragment_promo_details_image);
		featuredImageView = (ImageView)rootView.findViewById(R.id.fragment_promo_details_featured);
		progressView = (ProgressPieView) rootView.findViewById(R.id.promotion_detail_img_progress);
		
		// Both keys are needed to fetch the event from the feed; otherwise the event already
		// stored by newInstance is shown at once.
		if (getArguments().containsKey("item_id") && getArguments().containsKey("feed_id"))
		{
			FeedLoadTask task = new FeedLoadTask(getActivity(), getArguments().getString("feed_id"), getArguments().getString("item_id"));
			task.execute();
		}
		else
		{
			populateDetails();
		}

		// When no event is set yet, the literal text item_id is sent as the event id.
		exhibitorsTask = new ExhibitorsTask(getActivity(), currentEvent == null ? "item_id" : currentEvent.getId());
		exhibitorsTask.execute();
		
		// Datastore log
		LoginDao loginDao = new LoginDao(Activity_Base.getDatabase(inflater.getContext()));
		LogDao logDao = new LogDao(Activity_Base.getDatabase(inflater.getContext()));
		// Writes a view log row that reuses ItemInfo fields: title holds the action "rss_view",
		// link the event id, description "1", page the user id (0 when nobody is logged in) and
		// category the current timestamp text.
		ItemInfo info = new ItemInfo();
		info.setTitle("rss_view");
		info.setLink(currentEvent == null ? "item_id" : currentEvent.getId());
		info.setDescription("1");
		info.setPage(loginDao.hasUser() ? loginDao.getUser().getUserId() : 0);
		info.setCategory(new Timestamp((new Date()).getTime()).toString());
		logDao.insert(info);
		
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(

			      Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		int itemId = item.getItemId();
		// Favouriting needs a logged-in user; without one only a toast is shown and the request is
		// never sent.
		if (itemId == R.id.menu_action_fav)
		{
			// Show message if not logged in
			LoginDao loginDao = new LoginDao(Activity_Base.getDatabase(getActivity()));
			if (!loginDao.hasUser())
			{
				Toast.makeText(getActivity(), "Please login", Toast.LENGTH_SHORT).show();
				return true;
			}
			
			// Toggle favorite on remote server
			FavoriteTask task = new FavoriteTask(getActivity(), currentEvent.getId(), currentEvent.isRead());
			task.execute();
			
			// Change UI
			ImageView fav = (ImageView)itemView.findViewById(R.id.list_events_fav_ic);
			// The icons are chosen from the state before the toggle and change right away, while
			// the server call is still running; FavoriteTask flips isRead only after an OK reply,
			// and its result otherwise only produces a toast.
			if (currentEvent.isRead())
			{
				item.setIcon(R.drawable.fav_non_active_white);
				fav.setImageResource(R.drawable.fav_non_active);
			}
			else
			{
				item.setIcon(R.drawable.fav_active_white);
				fav.setImageResource(R.drawable.fav_active);
			}
			fav.invalidate();
		}
		else if (itemId == R.id.menu_action_share) {
            // Passes the event's getUpdatedAt value as the text to share.
            shareText(currentEvent.getUpdatedAt());
            return true;
        } else if (itemId == android.R.id.home) {
			getActivity().onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		if (exhibitorsTask != null || exhibitorsTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			// cancel(true) interrupts the background thread, and AsyncTask then calls onCancelled
			// instead of onPostExecute, so no toast appears after the screen has been left.
			exhibitorsTask.cancel(true);
		}
	}

	/**
	 * Needs currentEvent, the views and dateFormat to be set; it is called either from
	 * onCreateView or from FeedLoadTask.onPostExecute on the UI thread.
	 */
	private void populateDetails()
	{
		String link = "<html><body bgcolor='#FFFFFF' style='font-size:1.1em;color:#76787A;text-align:left !important;'>" +
				currentEvent.getLinkUrl() +
				"<br/><br/><br/>" +
				"</body></html>";
		
		// The event's link text is inserted as raw HTML, and the asset base URL lets relative
		// references resolve against the app's bundled assets.
		webView.loadDataWithBaseURL("file:///android_asset/", link, "text/html", "UTF-8", "");
		// The category value holds the image URL; when it is empty after trimming, the launcher
		// icon is shown instead.
		String imageUrl = currentEvent.getCategory().trim();
		
		// A remark of exactly "Y" shows the featured badge; any other value hides it.
		if (currentEvent.getRemark().equals("Y"))
		{
			featuredImageView.setVisibility(View.VISIBLE);
		}
		else
		{
			featuredImageView.setVisibility(View.GONE);
		}
		
		titleView.setText(currentEvent.getCreatedAt());
		
		// actionBar is assigned only in onCreateOptionsMenu, so this branch depends on that having
		// run; with the title set by newInstance, the branch is skipped.
		if (getArguments().getString("title") == null || getArguments().getString("title").equals(""))
		{
			actionBar.setTitle(currentEvent.getCreatedAt());
		}
		
		try
		{
			// Note holds the start and extra holds the end; if the start fails to parse, the end
			// is never reached and both keep their earlier values.
			startTime = dateFormat.parse(currentEvent.getNote()).getTime();
			endTime = dateFormat.parse(currentEvent.getExtra()).getTime();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			// The second parse only formats the display text, for example 18:30 becomes "06:30
			// PM"; on failure, the date and time labels keep their layout text.
			Date startDate = dateFormat.parse(currentEvent.getNote());
			Date endDate = dateFormat.parse(currentEvent.getExtra());
			
			SimpleDateFormat dayFormat = new SimpleDateFormat("dd MMM yyyy");
			SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
			
			dateView.setText(dayFormat.format(startDate) + " - " + dayFormat.format(endDate));
			timeView.setText(timeFormat.format(startDate) + " - " + timeFormat.format(endDate));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		exhibitorView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The merchant id is the part of code before the first ";", so a code of "12;Store
				// A|34;Store B" opens the store list with "id=12".
				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_right)
						.hide(EventDetailFragment.this)
						.addToBackStack("What's Happening")
						.add(R.id.container, MerchantListFragment.newViewByInstance("id=" + currentEvent.getCode().split(";")[0]), "Store Locators")
						.commit();
			}
		});
		
		voucherView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the voucher feed filtered by this event with the query
				// feed_id=rw_EVV&vch_event_id=<event id>.
				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
						.hide(EventDetailFragment.this)
						.addToBackStack("What's Happening")
						.add(R.id.container, PromotionFragment.newInstance("Event Voucher", "rw_EVV", "feed_id=rw_EVV&vch_event_id=" + (currentEvent == null ? "item_id" : currentEvent.getId()), false))
						.commit();
			}
		});
		
		addCalendarView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The event's title and its start and end times are used to find an existing
				// calendar entry, so the same event is not added twice.
				if (!AppUtils.eventExists(getActivity(), startTime, endTime, currentEvent.getCreatedAt()))
				{
					// Add to calendar
					long id = AppUtils.addCalendarEvent(getActivity(), currentEvent.getCreatedAt(), currentEvent.getImageUrl(), exhibitors.size() > 0 ? exhibitors.get(0).getArea() : "", 0, startTime, endTime, true, false);
					
					// -1 means the event could not be added; the click then returns without any
					// message.
					if (id == -1)
					{
						return;
					}
					
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_event_added), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getActivity(), "Event already added to calendar.", Toast.LENGTH_SHORT).show();

				}
			}
		});
		
		// Reads the event's locations from the local database that FeedLoadTask fills through
		// PromoGpsDao.upsertAll.
		exhibitors = new PromoGpsDao(Activity_Base.getDatabase(getActivity())).findByPid(currentEvent == null ? "item_id" : currentEvent.getId());
		mapLinkView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The map screen opens only when at least one location exists; every location is
				// passed in.
				if (exhibitors.size() > 0)
				{
					getActivity()
									.getSupportFragmentManager()
									.beginTransaction()
									.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
									.hide(EventDetailFragment.this)
									.addToBackStack("What's Happening")
									.add(R.id.container, LocationMapFragment.newInstance(currentEvent.getCreatedAt(), exhibitors, false), "Google Map")
									.commit();
				}
				else
				{
					Toast.makeText(getActivity(), "There is no related map location", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// The location label shows the first location's area; with no locations it keeps its
		// layout text.
		if (exhibitors.size() > 0)
		{
			locationView.setText(exhibitors.get(0).getArea());
		}
		
		// Check if region contain info
		List<String[]> infos = new ArrayList<String[]>();
		// A region such as "7;Mall" becomes ["merchant_id|7", "Mall"]; a region without ";" gives
		// a single element and adds nothing.
		if (!currentEvent.getRegion().equalsIgnoreCase(""))
		{
			String[] temp = currentEvent.getRegion().split(";");
			
			if (temp.length > 1)
			{
				temp[0] = "merchant_id|" + temp[0];
				infos.add(temp);
			}
		}
		else
		{
			// Code entries are separated by "|" and split on ";", so "12;Store A|34;Store B"
			// yields ["id|12","Store A"] and ["id|34","Store B"].
			String[] stores = currentEvent.getCode().toString().split("\\|");
			
			for (int i=0; i < stores.length; i++)
			{
				String[] temp = stores[i].split(";");
				
				if (temp.length > 1)
				{
					temp[0] = "id|" + temp[0];
					infos.add(temp);
				}
			}
		}
		
		// Load featured image
		progressView.startAnimating();
		
		// The pie keeps spinning until Picasso reports a result; both callbacks hide it, and the
		// error callback also puts back the launcher icon.
		if (imageUrl.length() > 0)
		{
			String[] tempIdList = imageUrl.split("/");
			if (tempIdList.length > 0)
			{
				ImageUtils.getFileName(tempIdList[tempIdList.length - 1]);
			}
			
			com.squareup.picasso.Picasso.with(getActivity()).load(imageUrl).placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).into(imageView, new com.squareup.picasso.Callback()
			{
				@Override
				public void onSuccess()
				{
					progressView.setVisibility(View.GONE);
				}

				@Override
				public void onError()
				{
					progressView.setVisibility(View.GONE);
					imageView.setImageResource(R.drawable.ic_launcher);
				}
			});
			
			imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The gallery gets arrays of one element each, with mode 2 and position 0, so
					// it shows only this event's image.
					Intent intent = new Intent(getActivity(), Activity_Gallery.class);
					intent.putExtra("mode", 2);
					intent.putExtra("position", 0);
					intent.putExtra("title", currentEvent.getCreatedAt().trim());			
					intent.putExtra("image_url", new String[] {currentEvent.getCategory().trim()});			
					intent.putExtra("image_id", new String[] {currentEvent.getId()});			
					intent.putExtra("image_360", new boolean[] {false});			
					startActivity(intent);
				}
			});
		}
		else
		{
			imageView.setImageResource(ImageUtils.getLauncherIconResId());
			progressView.setVisibility(View.GONE);
		}

		// Both caches of the shared image loader are emptied every time details are filled.
		Activity_Base.getImageLoader(getActivity()).clearMemoryCache();
		Activity_Base.getImageLoader(getActivity()).clearDiskCache();
	}
	
	/**
	 * Every link in the HTML body goes through here, and it always returns true, so the WebView
	 * never navigates by itself.
	 */
	private class LinkWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
            Uri uri = null;
        	Intent intent;
			
			// Web links open in the app's own web activity instead of inside this small embedded
			// view.
			if (url.startsWith("http://") || url.startsWith("https://"))
			{
			    intent = new Intent(getActivity(), Activity_WebView.class);
			    intent.putExtra("url", url);
			   
			}
			else if (url.startsWith("safari://"))
			{
			    uri = Uri.parse("http://" + url.substring(9));
			    intent = new Intent(Intent.ACTION_VIEW, uri);
				if (intent.resolveActivity(getActivity().getPackageManager()) == null)
				{
				    Toast.makeText(getActivity(), "Your device does not support this feature", Toast.LENGTH_SHORT).show();
					return true;
				}
			}
			else if (url.startsWith("tel"))
			{
			    uri = Uri.parse(url);
			    // ACTION_DIAL only fills in the dialer and places no call; without a dialer app, a
			    // toast is shown instead.
			    intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(uri);
			   
			   if (intent.resolveActivity(getActivity().getPackageManager()) == null)
			   {
				    Toast.makeText(getActivity(), "Your device does not support this feature", Toast.LENGTH_SHORT).show();
					return true;
				}
			}
			else
			{
				// Any other scheme is loaded by the embedded WebView itself.
				view.loadUrl(url);
                return true;
			}   
			
            // Reached only for the three handled schemes, each of which has left a ready intent in
            // the variable.
            startActivity(intent);
            
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
		}
	}

	/**
	 * Sends a favourite or unfavourite action for one item and, after an OK reply, mirrors the new
	 * state into currentEvent and the local promo table.
	 */
	private class FavoriteTask extends AsyncTask<Void, Void, Integer>
	{
		private Context context;
		private String itemId;
		private boolean currentlyFavorite;
		/**
		 * Result codes from doInBackground; STATE_OK produces no toast.
		 */
		private final int STATE_NOT_LOGGED_IN = 0;
		private final int STATE_NO_CONNECTION = 1;
		private final int STATE_INVALID_RESPONSE = 2;
		private final int STATE_UPDATE_FAILED = 3;
		private final int STATE_OK = 4;

		public FavoriteTask(Context context, String itemId, boolean currentlyFavorite)
		{
			this.context = context;
			this.itemId = itemId;
			this.currentlyFavorite = currentlyFavorite;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			Integer returnValue = STATE_OK;

			try
			{
				LoginDao loginDao = new LoginDao(Activity_Base.getDatabase(context));
				// Checked again on the worker thread, since the user may have logged out after
				// tapping.
				if (!loginDao.hasUser())
				{
					return STATE_NOT_LOGGED_IN;
				}

				// Build data node
				JSONObject node = new JSONObject();
				node.put("user_id", loginDao.getUser().getUserId());
				node.put("action_cd", "rss_fav");
				node.put("item_id", itemId);
				// cnt asks for the opposite of the current state: 1 to add a favourite, 0 to
				// remove it.
				node.put("cnt", !currentlyFavorite ? 1 : 0);

				// Build parent array
				JSONArray parentArray = new JSONArray();
				parentArray.put(node);

				// Build reference number node
				SimpleDateFormat refNoFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
				// The request body wraps the action array with a refno made of the current local
				// time as 14 digits, yyyyMMddHHmmss.
				JSONObject refNode = new JSONObject();
				refNode.put("refno", refNoFormat.format(new Date()));
				refNode.put("data", parentArray);

				// An empty reply is treated as no connection; a body that is not JSON throws and
				// ends as STATE_UPDATE_FAILED.
				String json = HttpUtils.postJsonForString("http://api.app-backend.example/users_action.php", refNode);

				if (json.length() == 0)
				{
					return STATE_NO_CONNECTION;
				}

				JSONObject response = new JSONObject(json);
				if (response.has("response"))
				{
					if (response.getString("response").equalsIgnoreCase("OK"))
					{
						// currentEvent is static and may now belong to another event opened while
						// the request ran, so the local state changes only if the ids still match.
						if (currentEvent.getId().equalsIgnoreCase(itemId))
						{
							currentEvent.setRead(!currentEvent.isRead());
							
							PromoDao promoDao = new PromoDao(Activity_Base.getDatabase(context));
							// An existing row only has its favourite flag updated; otherwise the
							// whole event is inserted.
							if (promoDao.hasPromo(itemId))
							{
								promoDao.setFavorite(itemId, currentEvent.isRead());
							}
							else
							{
								promoDao.insert(currentEvent);
							}
						}
						
						returnValue = STATE_OK;
					}
					else
					{
						returnValue = STATE_INVALID_RESPONSE;
					}
				}
				else
				{
					returnValue = STATE_INVALID_RESPONSE;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return STATE_UPDATE_FAILED;
			}

			return returnValue;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);

			// There is no case for STATE_OK, so success is silent.
			switch (result)
			{
				case STATE_NOT_LOGGED_IN:
					Toast.makeText(context, "Please login", Toast.LENGTH_SHORT).show();
					break;
					
				case STATE_INVALID_RESPONSE:
					Toast.makeText(context, "Invalid response from host", Toast.LENGTH_SHORT).show();
					break;
					
				case STATE_NO_CONNECTION:
					Toast.makeText(context, "Please check your connection again", Toast.LENGTH_SHORT).show();
					break;
					
				case STATE_UPDATE_FAILED:
					Toast.makeText(context, "Failed to update to server", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	/**
	 * Downloads the feed holding a single item, parses it with SAX, saves the items and locations,
	 * makes the first item the current event and then fills the screen.
	 */
	private class FeedLoadTask extends AsyncTask<Void, Void, Integer>
	{
		private Context context;
		private String feedId;
		private String itemId;
		private LoadingDialog loadingDialog;
		private MessageDialogFragment errorDialog;
		private final int STATE_ERROR = 0;
		private final int STATE_SUCCESS = 1;
		
		public FeedLoadTask(Context context, String feedId, String itemId)
		{
			this.context = context;
			this.feedId = feedId;
			this.itemId = itemId;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// Show loading dialog
			loadingDialog = LoadingDialog.newInstance(null, "Loading...");
			// The dialog is dismissed in onPostExecute; it must be shown here on the UI thread
			// before the work starts.
			loadingDialog.show(getActivity().getSupportFragmentManager(), "loading");
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			Integer returnValue = 0;

			try
			{
				List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
				nvpList.add(new BasicNameValuePair("feed_id", feedId));
				nvpList.add(new BasicNameValuePair("pid", itemId));

				// feed_id and pid pick the feed and the item inside it; an empty reply ends the
				// task at once as STATE_ERROR.
				String raw = HttpUtils.fetchString("http://api.app-backend.example/genrss_ts.php", nvpList, 0);

				if (raw.length() == 0)
				{
					return STATE_ERROR;
				}

				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				SAXParser parser = parserFactory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				// Never resolve external entities from the feed
				reader.setEntityResolver(new EntityResolver()
				{
					@Override
					public InputSource resolveEntity(String publicId, String systemId)
					{
						return new InputSource(new StringReader(""));
					}
				});
				PromoXmlHandler xmlHandler = new PromoXmlHandler();
				reader.setContentHandler(xmlHandler);

				InputSource input = HttpUtils.createInputSource(raw);

				reader.parse(input);
				List<InboxMessage> items = xmlHandler.getItems();
				
				for (InboxMessage promo: items)
				{
					promo.setType(feedId);
					// pubDate-style dates are rewritten as fixed-width, year-first digits that
					// compare as strings in time order; one date that cannot be parsed makes the
					// whole load fail.
					final Date date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(promo.getExpiryDate());
					promo.setGroup(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(date));
				}
				
				List<LocationInfo> locationInfos = xmlHandler.getGpsItems();

				PromoDao promoDao = new PromoDao(Activity_Base.getDatabase(context));
				PromoGpsDao promoGpsDao = new PromoGpsDao(Activity_Base.getDatabase(context));
				// Items are stored before currentEvent is set, so populateDetails can read the
				// locations that were just saved through PromoGpsDao.
				promoDao.saveAll(items);
				promoGpsDao.upsertAll(locationInfos);
				
				// An empty feed makes get(0) throw, and the catch turns that into STATE_ERROR.
				currentEvent = items.get(0);

				return STATE_SUCCESS;
			}
			catch (Exception ex)
			{
				return STATE_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			
			// a rotation or another screen while loading may have taken the dialog or this screen away
			if (loadingDialog.isAdded()) loadingDialog.dismiss();
			if (!isAdded()) return;
			
			// An open Facebook session is closed and its token cleared whenever the load finishes
			// while the fragment is attached.
			if (com.facebook.Session.getActiveSession() != null && com.facebook.Session.getActiveSession().isOpened())
			{
				com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
			}
			
			switch (result)
			{
				case STATE_ERROR:
					errorDialog = MessageDialogFragment.newInstance("ERROR", "No Connection");
					errorDialog.show(getActivity().getSupportFragmentManager(), "error");
					
					// On error, the dialog is shown first and then the screen pops back, so the
					// user never sees a blank detail page.
					getActivity().onBackPressed();
					
					break;

				case STATE_SUCCESS:
					populateDetails();
			}
		}
	}
	
	/**
	 * Requests the exhibitors of one event and reports failures with toasts; it is cancelled in
	 * onPause.
	 */
	private class ExhibitorsTask extends AsyncTask<Void, Void, Integer>
	{
		private Context context;
		private String eventId;
		private final int STATE_NOT_LOGGED_IN = 0;
		private final int STATE_NO_CONNECTION = 1;
		private final int STATE_INVALID_RESPONSE = 2;
		private final int STATE_UPDATE_FAILED = 3;
		private final int STATE_OK = 4;

		public ExhibitorsTask(Context context, String eventId)
		{
			this.context = context;
			this.eventId = eventId;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			Integer returnValue = STATE_OK;

			try
			{
				List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
				nvpList.add(new BasicNameValuePair("event_id", eventId));

				String json = HttpUtils.fetchString("http://api.app-backend.example/event_exhibitors.php", nvpList, 0);

				if (json.length() == 0)
				{
					return STATE_NO_CONNECTION;
				}

				JSONObject response = new JSONObject(json);
				if (response.has("code"))
				{
					// The code is compared as text, and getString also turns a numeric 100 into
					// "100", so either form counts as success.
					if (response.getString("code").equalsIgnoreCase(String.valueOf(100)))
					{
						exhibitorsResponse = new com.google.gson.GsonBuilder().create().fromJson(json, Placeholder.class);
						
						returnValue = STATE_OK;
					}
					else
					{
						returnValue = STATE_INVALID_RESPONSE;
					}
				}
				else
				{
					returnValue = STATE_INVALID_RESPONSE;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return STATE_UPDATE_FAILED;
			}

			return returnValue;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);

			// Every exception, including bad JSON or a network failure, ends up as "Failed to
			// update to server".
			switch (result)
			{
				case STATE_NOT_LOGGED_IN:
					Toast.makeText(context, "Please login", Toast.LENGTH_SHORT).show();
					break;
					
				case STATE_INVALID_RESPONSE:
					Toast.makeText(context, "Invalid response from host", Toast.LENGTH_SHORT).show();
					break;
					
				case STATE_NO_CONNECTION:
					Toast.makeText(context, "Please check your connection again", Toast.LENGTH_SHORT).show();
					break;
					
				case STATE_UPDATE_FAILED:
					Toast.makeText(context, "Failed to update to server", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}
}
