/*
 * Shows the member's points summary and active transactions. newInstance stores the account
 * statically and the title in the arguments. onCreateView fills in the available points, the
 * points expiring soon and the time until they expire, and puts a CardHistoryAdapter over the
 * active transactions. The action bar shows the title, and the home item goes back.
 */
package com.galvadex.cityexplorer;

import android.content.Context;
import android.content.res.TypedArray;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvadex.cex.model.PointsAccount;

import java.util.ArrayList;
import java.util.List;

public class ProfileTransactionsFragment extends Fragment {

	private static ProfileTransactionsFragment instance;
	private static PointsAccount memberData;

	private List<com.galvadex.cex.model.FilterOption> menuItems;

	private TextView pointsText, expiredPointsText, expiryText;

	private ListView transactionList;

	private Context context;

	private com.galvadex.cex.database.LoginDao dataStore;
	private ProgressBar progressBar;

	public static ProfileTransactionsFragment newInstance(String title,
                                                          PointsAccount data) {

		instance = new ProfileTransactionsFragment();
		// Static, so every instance, including one the system recreates, shows the account from
		// the last newInstance call.
		memberData = data;

		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		instance.setArguments(bundle);

		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(
				R.layout.fragment_login_profile_history, container, false);

		context = inflater.getContext();
		// Rebuilt from resources each time the view is created.
		menuItems = loadMenuItems(context);

		dataStore = new com.galvadex.cex.database.LoginDao(Activity_Base.getDatabase(context));
		dataStore.getUser();

		pointsText = (TextView) rootView
				.findViewById(R.id.fragment_profileTrans_points);
		expiredPointsText = (TextView) rootView
				.findViewById(R.id.fragment_profileTrans_exppoints);
		expiryText = (TextView) rootView
				.findViewById(R.id.fragment_profileTrans_expDur);
		transactionList = (ListView) rootView
				.findViewById(R.id.fragment_profileTrans_hstrList);
		progressBar = (ProgressBar) rootView.findViewById(R.id.history_progress);

		// Without an account, the texts keep their layout values and the list gets no adapter.
		if (memberData != null) {
			pointsText.setText(memberData.getAvailablePoints());
			expiredPointsText.setText(memberData.getExpirySoonPoints());
			// The label is "Expires in " followed by the duration exactly as the account returns
			// it.
			expiryText.setText("Expires in "
					+ memberData.getExpirySoonDuration());
			ArrayList<com.galvadex.cex.model.Transaction> tnx = memberData.getActiveTransactions();
			com.galvadex.cex.adapter.CardHistoryAdapter adapter = new com.galvadex.cex.adapter.CardHistoryAdapter(this.getActivity(), tnx);
			transactionList.setAdapter(adapter);

		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);

		setHasOptionsMenu(true);

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Removes items left by other screens; only the title is set here.
		menu.clear();

		// Setup Actionbar
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		ActionBar ab = activity.getSupportActionBar();

		ab.setDisplayShowTitleEnabled(true);
		ab.setTitle(getArguments().getString("title"));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before any item is handled, including before going back.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private List<com.galvadex.cex.model.FilterOption> loadMenuItems(Context context) {
		// Builds one option per entry of the name array, pairing it with the key and image at the
		// same index, so the key and image arrays must be at least as long. The image's resource
		// id is stored as the position, or 0 when that entry is not a resource. With three names,
		// option i holds name i, key i and image id i for i from 0 to 2.
		List<com.galvadex.cex.model.FilterOption> menuItems = new ArrayList<com.galvadex.cex.model.FilterOption>();
		String[] arr_Name = context.getResources().getStringArray(R.array.menu_home_name);
		String[] arr_value = context.getResources().getStringArray(R.array.menu_home_key);
		TypedArray arr_pic = context.getResources().obtainTypedArray(R.array.menu_home_image);

		for (int i = 0; i < arr_Name.length; i++) {
			com.galvadex.cex.model.FilterOption mn = new com.galvadex.cex.model.FilterOption();
			mn.setName(arr_Name[i]);
			mn.setValue(arr_value[i]);
			mn.setPosition(arr_pic.getResourceId(i, 0));
			menuItems.add(mn);
		}

		// The TypedArray is recycled once the loop has read every id.
		arr_pic.recycle();

		return menuItems;
	}
}
