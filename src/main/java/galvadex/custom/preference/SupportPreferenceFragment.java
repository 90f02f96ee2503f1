/*
 * addPreferencesFromResource must run before onCreateView, which reads the screen it builds. That
 * screen is kept in a single field that both findPreference and the list use.
 */
package galvadex.custom.preference;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support Fragment that shows a framework PreferenceScreen inflated from XML, in a ListView whose
 * taps go to the screen, so preference click and change listeners fire as in a PreferenceFragment.
 * PreferenceManager's constructor and inflater are not public, so they are reached by reflection.
 */
public class SupportPreferenceFragment extends Fragment {

	private PreferenceScreen preferenceScreen;

	public void addPreferencesFromResource(int preferencesResId) {
		try {
			// Looked up by exact parameter types; if the platform lacks this constructor or the
			// method below, the catch turns the failure into IllegalStateException.
			Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			constructor.setAccessible(true);
			PreferenceManager preferenceManager = constructor.newInstance(getActivity(), 0);
			Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource", android.content.Context.class,
					int.class, PreferenceScreen.class);
			inflate.setAccessible(true);
			// The current screen is passed as the root, null on the first call, and the result
			// replaces it.
			preferenceScreen = (PreferenceScreen) inflate.invoke(preferenceManager, getActivity(), preferencesResId, preferenceScreen);
		} catch (Exception e) {
			// Reflection failures surface as one unchecked exception with the cause attached.
			throw new IllegalStateException("Cannot inflate preferences", e);
		}
	}

	public Preference findPreference(CharSequence key) {
		return preferenceScreen.findPreference(key);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(inflater.getContext());
		// Rows come from the screen's own adapter, and the screen as item click listener
		// dispatches each tap to the preference at that row.
		listView.setAdapter(preferenceScreen.getRootAdapter());
		listView.setOnItemClickListener(preferenceScreen);
		return listView;
	}
}
