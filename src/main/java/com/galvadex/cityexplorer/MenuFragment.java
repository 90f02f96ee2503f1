/*
 * Reads the categories from the saved "appsetting" JSON and turns each into a FilterOption: the
 * text as its name, the code as its value and a drawable id as its position. These fill a grid of
 * labelled icons. A tap turns the stored location index into a location code, then adds a
 * MerchantListFragment above this one, hidden but kept on the back stack.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.galvadex.cex.model.FilterOption;
import com.galvadex.cex.model.HomeConfig;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.SettingsStore;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The merchant categories of the settings, each with its icon; a tap lists that category's
 * outlets in the stored location.
 */
public class MenuFragment extends Fragment {

	public MenuFragment() {
	}

	public static MenuFragment newInstance() {
		return new MenuFragment();
	}

	/**
	 * The drawable named by a lower-cased category code, or the merchant placeholder when the app
	 * has none.
	 */
	public static int getDrawableId(Context context, String key) {
		// getIdentifier looks the name up at runtime and returns 0 when no drawable has it. For
		// example, code "FOOD" looks for a drawable named "food".
		int id = context.getResources().getIdentifier(key, "drawable", context.getPackageName());
		return id != 0 ? id : R.drawable.merchant_default;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// True shows the drawer icon, because this is a top-level screen.
		Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Leaves the menu empty, so only the fixed title shows.
		menu.clear();
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("Merchants Menu");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu, container, false);

		final HomeConfig settings = new GsonBuilder().create().fromJson(AppUtils.readEncodedFile(getActivity(), "appsetting"), HomeConfig.class);
		List<FilterOption> categories = new ArrayList<FilterOption>();
		for (int i = 0; i < settings.getCategories().size(); i++) {
			FilterOption category = new FilterOption();
			category.setName(settings.getCategories().get(i).getText());
			category.setValue(settings.getCategories().get(i).getCode());
			// Lower-cased because Android resource names are lower case.
			category.setPosition(getDrawableId(getActivity(), category.getValue().toLowerCase()));
			categories.add(category);
		}

		GridView gridView = (GridView) view.findViewById(R.id.fragment_menu_grid);
		gridView.setAdapter(new ArrayAdapter<FilterOption>(getActivity(), R.layout.list_menu_item, categories) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates or reuses list_menu_item, which must be a TextView for
				// this cast. The text is then set from the name instead of from FilterOption's
				// toString.
				TextView name = (TextView) super.getView(position, convertView, parent);
				name.setText(getItem(position).getName());
				// The icon goes in the top slot, so it sits above the name.
				name.setCompoundDrawablesWithIntrinsicBounds(0, getItem(position).getPosition(), 0, 0);
				return name;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the location index is one in Malaysia's list, where the pickers list it
				int country = 0;
				// The loop keeps the last match. When no country has the code "MY", index 0, the
				// first country, is used.
				for (int i = 0; i < settings.getCountries().size(); i++)
					if (settings.getCountries().get(i).getCode().equals("MY")) country = i;
				// The stored index must lie within that country's location list, or get throws
				// IndexOutOfBoundsException.
				String location = settings.getCountries().get(country).getLocations().get(SettingsStore.getLocation(getActivity())).getCode();
				// hide keeps the grid and its state instead of replacing it, and Back pops the add
				// and shows the grid again. This fragment is also handed to MerchantListFragment.
				getActivity().getSupportFragmentManager().beginTransaction()
						.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
						.hide(MenuFragment.this)
						.addToBackStack("Merchants Menu")
						.add(R.id.container, MerchantListFragment.newInstance((FilterOption) parent.getItemAtPosition(position), location, MenuFragment.this), "Store Locators")
						.commit();
			}
		});
		return view;
	}
}
