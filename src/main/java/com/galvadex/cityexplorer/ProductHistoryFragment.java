/*
 * Lists the member's product redemptions. newInstance stores the account in a static field and the
 * title in the arguments; onCreateView hands the account's redemption list to
 * ProductHistoryAdapter. The action bar shows the title, and the home item goes back.
 */
package com.galvadex.cityexplorer;

import android.content.Context;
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

import com.galvadex.cex.model.PointsAccount;

import java.util.ArrayList;

public class ProductHistoryFragment extends Fragment {

	private static ProductHistoryFragment instance;
	private static PointsAccount memberData;

	private ListView historyList;

	private Context context;

	private com.galvadex.cex.database.LoginDao dataStore;
	private ProgressBar progressBar;

	public static ProductHistoryFragment newInstance(String title,
			PointsAccount data) {

		instance = new ProductHistoryFragment();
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
				R.layout.fragment_login_profile_producthistory, container,
				false);

		context = inflater.getContext();

		dataStore = new com.galvadex.cex.database.LoginDao(Activity_Base.getDatabase(context));
		dataStore.getUser();

		historyList = (ListView) rootView.findViewById(R.id.list_product_hstr);
		progressBar = (ProgressBar) rootView.findViewById(R.id.history_progress);

		// With no account, the list gets no adapter and the progress bar keeps the state the
		// layout gives it.
		if (memberData != null) {

			ArrayList<com.galvadex.cex.model.Transaction> tnx = memberData.getProductRedemptions();
			com.galvadex.cex.adapter.ProductHistoryAdapter adapter = new com.galvadex.cex.adapter.ProductHistoryAdapter(getActivity(),
					tnx);
			historyList.setAdapter(adapter);

		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Disables the drawer indicator on the shared static drawerToggle; home is handled as back
		// below.
		Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);

		setHasOptionsMenu(true);

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Removes items left by other screens. This screen adds none and only sets the title.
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

}
