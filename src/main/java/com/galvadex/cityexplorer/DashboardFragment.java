/*
 * Fetches, stores and shows the member's points balance. onCreate starts BalanceTask, which posts
 * the stored user's id and card number and, on a good reply, saves it and rebuilds the pages.
 * onCreateView fills in the name and picture, builds the menu row from resource arrays and builds
 * four tab pages over the balance last read from the file; onResume reads that file again. A menu
 * tap adds another screen on top, hides this one and keeps it on the back stack.
 */
package com.galvadex.cityexplorer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import galvadex.custom.pagerslidingtabstrip.PagerSlidingTabStrip;

import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.model.FilterOption;
import com.galvadex.cex.model.PointsAccount;
import com.galvadex.cex.model.RegistrationForm;
import com.galvadex.cex.model.Voucher;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.FontUtils;
import com.galvadex.cex.utils.HttpUtils;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The signed-in member's "My Profile": picture, name and points, the account menu, and tabs over
 * the balance saved in the "transaction" file (cards, points history, vouchers, redeemed
 * products). The balance and the last instance are static, so the balance can be updated and the
 * picture refreshed from other screens at any time.
 */
public class DashboardFragment extends Fragment {

	/**
	 * Set only by newInstance, so it points at the most recently made dashboard even after that
	 * one has left the screen. The static methods check its activity or view before using it.
	 */
	public static DashboardFragment instance;
	/**
	 * Shared by all four pages and by the static updateBalance. It is null until a balance has
	 * been read, and getVouchers and showBalance treat null as no balance.
	 */
	private static PointsAccount account;
	/**
	 * Listed in the same order as the pages showPages adds, so the two lists must keep the same
	 * length and order.
	 */
	private final String[] pageTitles = { "My Cards", "Points", "My Deals", "Redemptions" };
	private ImageView profileImage;
	private TextView pointsText;

	public DashboardFragment() {
	}

	public static DashboardFragment newInstance(String title) {
		// Index 0 opens on the first tab, "My Cards".
		return newInstance(title, 0);
	}

	public static DashboardFragment newInstance(String title, int initialItem) {
		instance = new DashboardFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putInt("initial_item", initialItem);
		instance.setArguments(bundle);
		return instance;
	}

	public static DashboardFragment getInstance() {
		return instance;
	}

	public List<Voucher> getVouchers() {
		// Returns null rather than an empty list when no balance is loaded, and
		// VoucherListFragment receives that null as it is.
		return account == null ? null : account.getVouchers();
	}

	/**
	 * Callers save a good getbalance reply to the "transaction" file before this, so the balance
	 * is read again from there and a failed reply changes nothing; "" leaves it as it was.
	 */
	public static void updateBalance(String json) {
		// getActivity is null once the fragment is detached, so a reply arriving after the user
		// leaves the screen updates nothing.
		if (!json.equals("") && instance != null && instance.getActivity() != null) {
			instance.loadBalance(instance.getActivity());
			instance.showBalance(instance.getActivity());
		}
	}

	public static void refreshProfileImage() {
		if (instance != null && instance.profileImage != null) {
			// Uses the drawer's own picture logic, so the header and the dashboard always show the
			// same image.
			Fragment_NavigationDrawer.showProfilePicture(instance.profileImage);
		}
	}

	private void loadBalance(Context context) {
		// Replaces the shared account on every call, so pages built afterwards see the newest
		// saved balance.
		account = new GsonBuilder().create().fromJson(AppUtils.readEncodedFile(context, "transaction"), PointsAccount.class);
	}

	/**
	 * The points also go to the drawer and Home, which show the stored value.
	 */
	private void showBalance(Context context) {
		if (account != null) {
			// For example, an available-points value of "250" is shown as "250 Points".
			pointsText.setText(account.getAvailablePoints() + " Points");
			Fragment_NavigationDrawer.setUserPoints(context, account.getAvailablePoints());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Leaves the menu empty, so only the title shows.
		menu.clear();
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getArguments().getString("title"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
		Context context = inflater.getContext();

		profileImage = (ImageView) view.findViewById(R.id.fragment_dashboard_picture);
		pointsText = (TextView) view.findViewById(R.id.fragment_dashboard_points);
		TextView nameText = (TextView) view.findViewById(R.id.fragment_dashboard_name);
		LoginDao loginDao = new LoginDao(Activity_Base.getDatabase(context));
		// The name is left empty when no user row is stored.
		nameText.setText(loginDao.hasUser() ? loginDao.getUser().getUsername() : "");
		Fragment_NavigationDrawer.showProfilePicture(profileImage);

		LinearLayout menuRow = (LinearLayout) view.findViewById(R.id.fragment_dashboard_menu);
		// Each option's position field holds a drawable id here, not an index.
		for (final FilterOption option : loadMenuItems(context)) {
			TextView item = (TextView) inflater.inflate(R.layout.list_dashboard_menu, menuRow, false);
			item.setText(option.getName());
			// The icon id goes in the top slot (left, top, right, bottom), so it sits above the
			// label.
			item.setCompoundDrawablesWithIntrinsicBounds(0, option.getPosition(), 0, 0);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openMenuItem(option);
				}
			});
			menuRow.addView(item);
		}

		// Reads the saved balance before the pages are built, so they start with the last known
		// values while BalanceTask is still running.
		loadBalance(context);
		showPages(view);

		return view;
	}

	/**
	 * The pages over the balance read last; every page shows this screen's title.
	 */
	private void showPages(View view) {
		String title = getArguments().getString("title");
		// Each page receives the account as it stands when built, so a newer balance reaches the
		// pages only when showPages runs again.
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(MemberCardFragment.newInstance(title, account));
		fragments.add(ProfileTransactionsFragment.newInstance(title, account));
		fragments.add(VoucherListFragment.newInstance(title, getVouchers()));
		fragments.add(ProductHistoryFragment.newInstance(title, account));

		ViewPager viewPager = (ViewPager) view.findViewById(R.id.fragment_dashboard_pager);
		PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.fragment_dashboard_tabs);
		viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), fragments, Arrays.asList(pageTitles)));
		tabStrip.setViewPager(viewPager);
		viewPager.setCurrentItem(getArguments().getInt("initial_item"));
		tabStrip.setTypeface(FontUtils.getTypeface(view.getContext()), Typeface.NORMAL);
	}

	/**
	 * The balance is fetched once each time the dashboard opens, so a plain login shows it too.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs once for each new dashboard. getActivity is already set in onCreate because the
		// fragment is attached by then.
		new BalanceTask(getActivity()).execute();
	}

	/**
	 * MemberCardFragment calls this after it saved a new balance, so it reads the file again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		loadBalance(getActivity());
		showBalance(getActivity());
	}

	/**
	 * The menu rows from the three parallel arrays: name, key and icon at the same index.
	 */
	private List<FilterOption> loadMenuItems(Context context) {
		List<FilterOption> menuItems = new ArrayList<FilterOption>();
		String[] names = context.getResources().getStringArray(R.array.menu_home_name);
		String[] keys = context.getResources().getStringArray(R.array.menu_home_key);
		// A TypedArray is needed to read resource ids from an array. It is recycled after the loop
		// and must not be used after that.
		TypedArray images = context.getResources().obtainTypedArray(R.array.menu_home_image);

		// names sets the count, so keys must have at least as many entries or keys[i] throws. A
		// missing icon falls back to 0, which shows no drawable.
		for (int i = 0; i < names.length; i++) {
			FilterOption option = new FilterOption();
			option.setName(names[i]);
			option.setValue(keys[i]);
			option.setPosition(images.getResourceId(i, 0));
			menuItems.add(option);
		}
		images.recycle();

		return menuItems;
	}

	/**
	 * A good getbalance reply replaces the "transaction" file and the pages are built again over
	 * it; any other keeps the saved balance.
	 */
	private class BalanceTask extends AsyncTask<Void, Void, String> {
		private Context context;

		public BalanceTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Runs off the main thread, so the database read and the network call do not block the
			// UI.
			RegistrationForm user = new LoginDao(Activity_Base.getDatabase(context)).getUser();
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("user_id", String.valueOf(user.getUserId())));
			pairs.add(new BasicNameValuePair("card_number", user.getCardNumber()));
			pairs.add(new BasicNameValuePair("show_expired", "1"));
			try {
				String response = HttpUtils.fetchString("https://members.example/login_api/getbalance_cex.php", pairs, 0);
				// A reply whose "code" is not "100" falls through to "". So does a reply that is
				// not JSON or has no "code", because getString throws a JSONException that the
				// catch below takes.
				if (new JSONObject(response).getString("code").equals("100")) {
					// The file is written before returning, because onPostExecute rebuilds from
					// the file, not from the returned string.
					AppUtils.writeEncodedFile(context, response, "transaction");
					return response;
				}
			} catch (Exception e) {
				// Any failure, network or parsing, ends up returning "".
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String response) {
			// An empty result means the fetch failed, so a toast is shown and the saved balance
			// stays.
			if (response.equals("")) {
				Toast.makeText(context, "Something wrong while retrieving profile.", Toast.LENGTH_SHORT).show();
			} else if (getView() != null) {
				// The view is null once it has been destroyed, and then nothing is rebuilt. The
				// file is already saved, so the next onCreateView or onResume shows the new
				// balance.
				loadBalance(context);
				showBalance(context);
				showPages(getView());
			}
		}
	}

	private void openMenuItem(FilterOption option) {
		Fragment fragment;
		// Keys come from R.array.menu_home_key. Any key not listed here returns without opening
		// anything.
		switch (option.getValue()) {
			case "edit_profile":
				fragment = EditProfileFragment.newInstance(option.getName());
				break;
			case "inbox":
				fragment = InboxFragment.newInstance(option.getName());
				break;
			case "favourite_merchant":
				fragment = FavouriteMerchantFragment.newInstance(option.getName());
				break;
			case "favourite_product":
				fragment = FavouriteEventsFragment.newInstance(option.getName(), "");
				break;
			case "invite_friend":
				fragment = InviteFragment.newInstance(option.getName());
				break;
			default:
				return;
		}
		// hide keeps this view and its state instead of replacing it. The back stack entry is
		// named after this screen's title, and Back pops the add and shows the dashboard again.
		getActivity().getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
				.hide(this)
				.addToBackStack(getArguments().getString("title"))
				.add(R.id.container, fragment, option.getName())
				.commit();
	}
}
