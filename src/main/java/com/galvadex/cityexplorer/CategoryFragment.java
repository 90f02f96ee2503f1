/*
 * Builds a tabbed pager with one PromotionFragment3 page per category in the saved "appsetting"
 * JSON, and opens it at the tab given by initial_item. The action bar's search box writes its
 * query to the static selectedCategory and passes it to the page on screen now. Pages built later
 * receive the query as a newInstance argument, and other pages can read it through
 * getSelectedCategory. newInstance clears the query, so each new screen starts unfiltered.
 */
package com.galvadex.cityexplorer;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import galvadex.custom.pagerslidingtabstrip.PagerSlidingTabStrip;

import com.galvadex.cex.model.HomeConfig;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.FontUtils;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of deals per settings category. A search applies to the open tab at once, and each
 * other tab takes it up through getSelectedCategory when it is shown.
 */
public class CategoryFragment extends Fragment {

	/**
	 * The current search text, where "" means no search. It is static, so pages read it through
	 * getSelectedCategory without holding this fragment.
	 */
	private static String selectedCategory = "";
	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;

	public CategoryFragment() {
	}

	public static CategoryFragment newInstance(String title, int initialItem) {
		CategoryFragment fragment = new CategoryFragment();
		// The field is static, so without this reset a search from an earlier CategoryFragment
		// would reach the new screen's pages.
		selectedCategory = "";
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putInt("initial_item", initialItem);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static String getSelectedCategory() {
		return selectedCategory;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// True shows the drawer icon instead of the back arrow, because this is a top-level
		// screen.
		Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Drops items left by the previous screen's menu before this screen's search item is
		// added.
		menu.clear();
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getArguments().getString("title"));

		inflater.inflate(R.menu.action_menu_search, menu);
		// The shared search menu also carries a map item, which this screen does not offer.
		menu.removeItem(R.id.menu_action_map);
		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_action_search));
		searchView.setQueryHint("Search");
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				// Clearing or closing the search shows each category unfiltered again.
				if (newText.equals("") && !selectedCategory.equals("")) {
					// The call is made only while a search is applied, so an empty box with no
					// active search never calls applyQuery again.
					applySearch("");
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Takes focus off the box once a query is submitted.
				searchView.clearFocus();
				applySearch(query);
				return true;
			}
		});
	}

	/**
	 * The query is stored before the visible page gets it, so pages built afterwards start with
	 * it. The cast holds because onCreateView adds only PromotionFragment3 pages.
	 */
	private void applySearch(String query) {
		selectedCategory = query;
		((PromotionFragment3) pagerAdapter.getItem(viewPager.getCurrentItem())).applyQuery(query);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.viewpager_mrc, parent, false);

		viewPager = (ViewPager) view.findViewById(R.id.pager);
		PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.promotion_pagerslidingtabstrip);

		// One page and one tab title per category, both in the file's order, so a tab's index
		// matches its page.
		HomeConfig settings = new GsonBuilder().create().fromJson(AppUtils.readEncodedFile(getActivity(), "appsetting"), HomeConfig.class);
		List<Fragment> fragments = new ArrayList<Fragment>();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < settings.getCategories().size(); i++) {
			HomeConfig.Category category = settings.getCategories().get(i);
			// Each page loads when its view is made: a tab picked from the strip can be made
			// after the pager has already told it that it is visible.
			fragments.add(PromotionFragment3.newInstance(category.getText(), category.getCode(), selectedCategory, true));
			titles.add(category.getText());
		}
		// The child fragment manager is used because the pages are nested inside this fragment.
		pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments, titles);

		viewPager.setAdapter(pagerAdapter);
		tabStrip.setViewPager(viewPager);
		// initial_item is a page index. It is set after the adapter so the pager has pages to move
		// to.
		viewPager.setCurrentItem(getArguments().getInt("initial_item"));
		tabStrip.setTypeface(FontUtils.getTypeface(getActivity()), Typeface.NORMAL);

		return view;
	}
}
