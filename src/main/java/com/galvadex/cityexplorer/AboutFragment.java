/*
 * Shows a preference screen, loaded from an XML resource, that lists this app's version name,
 * version code and package name as summaries, and opens the app's store listing when its store
 * entry is tapped. newInstance stores the action-bar title in the argument bundle, onCreate loads
 * and binds the preferences, and onCreateOptionsMenu reads that title back. While this screen is
 * shown the drawer indicator is turned off, and the home button goes back to the previous screen.
 */
package com.galvadex.cityexplorer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import galvadex.custom.preference.SupportPreferenceFragment;

import com.galvadex.cex.utils.AppInfo;
import com.galvadex.cex.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AboutFragment extends SupportPreferenceFragment {

	private Preference versionPreference;
	private Preference versionCodePreference;
	private Preference packageNamePreference;
	private Preference playStorePreference;

	private static AboutFragment instance;

	public AboutFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The drawer indicator is turned off so the home button is left to onOptionsItemSelected,
		// which treats it as back navigation.
		Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);
		setHasOptionsMenu(true);
		// getView() is usable here because onActivityCreated runs after onCreateView, so the
		// window token exists when the keyboard is hidden.
		InputMethodManager inm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inm.hideSoftInputFromWindow(getView().getWindowToken(), 0); // Hide the keyboard
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hide the navigation-drawer indicator
		Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);
		setHasOptionsMenu(true);

		// Retrieved XML setting
		addPreferencesFromResource(R.xml.app_settings_about);

		// Find preference from setting xml
		versionPreference = findPreference("settings_about_Version");
		versionCodePreference = findPreference("settings_about_VersionCode");
		packageNamePreference = findPreference("settings_about_PackageName");
		playStorePreference = findPreference("settings_about_PlayStore");

		// Both binders use the fields found above, so they must run after the findPreference
		// calls; findPreference returns null for a key that is absent from the XML.
		bindVersionInfo();
		bindPlayStoreClick();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		// Requires the fragment to have been made by newInstance, because the title is read from
		// the arguments that it sets.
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
		InputMethodManager inm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inm.hideSoftInputFromWindow(getView().getWindowToken(), 0); // Hide the keyboard

		// Only the home item is consumed, by delegating to the activity's back handling; when this
		// screen was added with a back-stack entry, as SettingsFragment does, that pops it. Other
		// items fall through to the parent class.
		if (item.getItemId() == android.R.id.home) {
			getActivity().onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static AboutFragment newInstance(String title) {
		instance = new AboutFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		instance.setArguments(bundle);
		return instance;
	}

	private void bindVersionInfo() {
		// Summaries are set once, during onCreate, so the values shown stay fixed while the screen
		// is open.
		versionPreference.setSummary(AppInfo.getVersionName(getActivity()));
		versionCodePreference.setSummary(AppInfo.getVersionCode(getActivity()));
		packageNamePreference.setSummary(getActivity().getPackageName());
	}

	private void bindPlayStoreClick() {
		playStorePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preferences) {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				// The listing is looked up by the running package name, so the link follows
				// whatever package this build has, not a fixed id.
				nvps.add(new BasicNameValuePair("id", getActivity().getPackageName()));
				// HttpUtils.buildUrl joins the base address with the pair list, and the result is
				// parsed into a URI for an ACTION_VIEW intent, which the system routes to an app
				// that handles that link.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HttpUtils.buildUrl(
						"https://play.google.com/store/apps/details", nvps, 0)));
				startActivity(intent);
				return true;
			}

		});
	}
}
