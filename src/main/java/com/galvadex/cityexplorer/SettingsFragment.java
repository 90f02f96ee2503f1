/*
 * Builds the settings screen from an XML preference resource and keeps it in step with the values
 * held by SettingsStore and the login database. onCreate loads the preferences and then runs three
 * steps in order: applyStoredSettings copies the stored values and the login state onto the
 * widgets, updateSummaries writes summaries from those values, and bindListeners attaches handlers
 * that write changes back to SettingsStore. The account category shows the login or the logout
 * entry, depending on whether a user is stored. Tapping About hides this screen and adds
 * AboutFragment over it with a back-stack entry.
 */
package com.galvadex.cityexplorer;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import galvadex.custom.preference.SupportPreferenceFragment;

import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.ClearDataDialogFragment;
import com.galvadex.cex.utils.ImageUtils;
import com.galvadex.cex.utils.SettingsStore;

import java.io.File;

public class SettingsFragment extends SupportPreferenceFragment {

	private PreferenceCategory accountCategory;
	private Preference loginPreference;
	private Preference logoutPreference;
	private CheckBoxPreference nearbyLocationPreference;
	private ListPreference outletLoadLimitPreference;
	private ListPreference promotionLoadLimitPreference;
	private Preference clearAllPreference;
	private ListPreference galleryTimeoutPreference;
	private Preference aboutPreference;

	/**
	 * Holds the fragment most recently made by newInstance. The About click hides the fragment
	 * whose entry was tapped.
	 */
	private static SettingsFragment instance;

	public SettingsFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps the drawer indicator on, and a repeat of the call in onCreate restores it when the
		// activity is recreated.
		Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(true);
		setHasOptionsMenu(true);
		InputMethodManager inm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inm.hideSoftInputFromWindow(getView().getWindowToken(), 0); // Hide the keyboard
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Enable navigation-drawer
		Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(true);
		setHasOptionsMenu(true);

		// Retrieved XML setting
		addPreferencesFromResource(R.xml.app_settings);

		// Find preference from setting xml
		accountCategory = (PreferenceCategory) findPreference("settings_account_category");
		loginPreference = findPreference("settings_account_login");
		logoutPreference = findPreference("settings_account_logout");
		nearbyLocationPreference = (CheckBoxPreference) findPreference("settings_outlet_nearbyLocation");
		outletLoadLimitPreference = (ListPreference) findPreference("settings_outlet_loadLimit");
		promotionLoadLimitPreference = (ListPreference) findPreference("settings_promotion_loadLimit");
		clearAllPreference = findPreference("settings_application_clearAll");
		galleryTimeoutPreference = (ListPreference) findPreference("settings_gallery_timeout");
		aboutPreference = findPreference("settings_about");

		// Order matters: updateSummaries reads the list values that applyStoredSettings has just
		// set, so swapping the two could show values from before the stored settings were applied.
		applyStoredSettings();
		updateSummaries();
		bindListeners();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		// The title comes from the arguments, so the fragment must have been made through
		// newInstance.
		actionBar.setTitle(getArguments().getString("title"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, parent, savedInstanceState);
		view.setBackgroundColor(Color.WHITE);
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public static SettingsFragment newInstance(String title) {
		instance = new SettingsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		instance.setArguments(bundle);
		return instance;
	}

	/**
	 * Returns the fragment from the latest newInstance call, or null if none has been made yet in
	 * this process.
	 */
	public static SupportPreferenceFragment getInstance() {
		return instance;
	}

	private void applyStoredSettings() {
		// A new DAO is opened on the shared database each time, and hasUser decides which account
		// entry is shown.
		LoginDao dao = new LoginDao(Activity_Base.getDatabase(getActivity()));

		// Check and display login, logout option
		if (dao.hasUser()) {
			// One entry is removed and the other added, so that only one of login and logout stays
			// in the category.
			accountCategory.removePreference(loginPreference);
			accountCategory.addPreference(logoutPreference);
		} else {
			accountCategory.addPreference(loginPreference);
			accountCategory.removePreference(logoutPreference);
		}

		// Apply current data to setting page
		nearbyLocationPreference.setChecked(SettingsStore.getShowOutletDistance(getActivity()));
		// ListPreference stores strings, so the stored ints are converted; a stored 20 becomes
		// "20", which must equal one of the entry values in the XML for the list to mark it as
		// selected.
		outletLoadLimitPreference.setValue(Integer.toString(SettingsStore.getOutletPageLimit(getActivity())));
		promotionLoadLimitPreference.setValue(Integer.toString(SettingsStore.getPromotionPageLimit(getActivity())));
		galleryTimeoutPreference.setValue(Integer.toString(SettingsStore.getGalleryTimeout(getActivity())));
	}

	private void updateSummaries() {
		// Text is built from the current value, for example "20" gives "Load 20 outlets at a
		// time"; the change listeners below rebuild the same text from each new value.
		outletLoadLimitPreference.setSummary("Load " + outletLoadLimitPreference.getValue() + " outlets at a time");
		promotionLoadLimitPreference.setSummary("Load " + promotionLoadLimitPreference.getValue()
				+ " promotion at a time");
		clearAllPreference.setSummary("Clear All Images, Outlet and Promotion Information");
		galleryTimeoutPreference.setSummary("After " + galleryTimeoutPreference.getValue() + " seconds of inactivity");
	}

	private void bindListeners() {
		loginPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Login is routed through the navigation drawer with index -1, and
				// Fragment_NavigationDrawer decides which screen that opens.
				Fragment_NavigationDrawer.selectItem(-1);
				return true;
			}

		});

		logoutPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Logout runs only after the user confirms; the negative button has no listener,
				// so No just closes the dialog.
				new AlertDialog.Builder(getActivity()).setTitle("Logout")
						.setMessage("Are you sure want to logout?")

						.setIcon(android.R.drawable.ic_dialog_alert)

						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								LoginDao dao = new LoginDao(Activity_Base.getDatabase(getActivity()));
								// Clears the stored login and then deletes the image file returned
								// by ImageUtils.getFile and the "transaction" file before the UI
								// is reset.
								dao.clear();
								// Clear image and keep a copy of image path
								File imageFile = ImageUtils.getFile(getActivity(), 2, null, null, null);
								ImageUtils.deleteIfExists(imageFile);
								AppUtils.deleteFile(getActivity(), "transaction");
								// The picture is reset after deletion, passing whether the file is
								// now absent; the drawer and the home header are then set to zero
								// points.
								Fragment_NavigationDrawer.setProfilePicture(Uri.fromFile(imageFile),
										!imageFile.exists());
								Fragment_NavigationDrawer.setUserPoints(getActivity(), "0");
								HomeFragment.updateUserHeader(getActivity(), "0");

								// The session in SettingsStore is reset: verification is turned
								// off and the session string is set to empty.
								SettingsStore.setUserVerify(getActivity(), false);
								SettingsStore.setLoginSession(getActivity(), "");

								// The account entries are swapped here too, because
								// applyStoredSettings runs only when the screen is created.
								accountCategory.addPreference(loginPreference);
								accountCategory.removePreference(logoutPreference);

								Toast.makeText(getActivity(), "Successfully Logout", Toast.LENGTH_SHORT).show();
							}
						}).setNegativeButton(android.R.string.no, null).show();

				return true;
			}
		});

		nearbyLocationPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				// A checkbox delivers its new value as a Boolean, and parsing its string form
				// gives the same flag.
				boolean isChecked = Boolean.parseBoolean(value.toString());
				SettingsStore.setShowOutletDistance(getActivity(), isChecked);
				return true;
			}
		});

		outletLoadLimitPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				preference.setSummary("Load " + value.toString() + " outlets at a time");
				// The list's entry values must be integer strings, since Integer.parseInt throws
				// NumberFormatException otherwise.
				SettingsStore.setOutletPageLimit(getActivity(), Integer.parseInt(value.toString()));
				// Returning true lets the preference save the new value as well as SettingsStore.
				return true;
			}
		});

		promotionLoadLimitPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				preference.setSummary("Load " + value.toString() + " promotion at a time");
				SettingsStore.setPromotionPageLimit(getActivity(), Integer.parseInt(value.toString()));
				return true;
			}
		});

		clearAllPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clearing is left to ClearDataDialogFragment, which is shown through the
				// activity's fragment manager under the tag "Clear All Data".
				ClearDataDialogFragment clearDataDialog = ClearDataDialogFragment.newInstance(getActivity());
				clearDataDialog.show(getActivity().getSupportFragmentManager(), "Clear All Data");
				return true;
			}

		});

		galleryTimeoutPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				// The summary reads in seconds, so "30" gives "After 30 seconds of inactivity",
				// and the parsed int is handed to SettingsStore.
				preference.setSummary("After " + value.toString() + " seconds of inactivity");
				SettingsStore.setGalleryTimeout(getActivity(), Integer.parseInt(value.toString()));
				return true;
			}
		});

		aboutPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preferences) {
				// hide keeps this fragment in the manager while AboutFragment is added to
				// R.id.container. Because the transaction goes on the back stack, pressing back
				// reverses it, which removes AboutFragment and shows this screen again; the About
				// title is built from the app_name string.
				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.hide(SettingsFragment.this)
						.addToBackStack("Setting")
						.add(R.id.container,
								AboutFragment.newInstance("About " + getActivity().getResources().getString(
										R.string.app_name)), "Edit Profile").commit();
				return true;
			}
		});
	}
}
