/*
 * Builds a three-tab pager of reward lists. It makes one PromotionFragment2 per feed id, gives
 * each the title from the arguments, wraps them in a TabPagerAdapter and binds that to a
 * PagerSlidingTabStrip. newInstance stores the title and the starting tab in the arguments that
 * onCreateView reads, so the fragment needs to be made through it.
 */
package com.galvadex.cityexplorer;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import galvadex.custom.pagerslidingtabstrip.PagerSlidingTabStrip;

import com.galvadex.cex.utils.FontUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rewards bought with points, one tab per voucher feed. Each page shows its items' points and
 * sets the title and search itself.
 */
public class PointsFragment extends Fragment {

	/**
	 * Kept in step with pageTitles by index: the feed at position i is shown under the title at
	 * position i, so the two arrays must stay the same length.
	 */
	private final String[] feedIds = { "rw_INV", "rw_INP", "rw_OTS" };
	private final String[] pageTitles = { "Vouchers", "Products", "Others" };

	public PointsFragment() {
	}

	public static PointsFragment newInstance(String title, int initialItem) {
		PointsFragment fragment = new PointsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		// Index of the tab to open first; ViewPager clamps it to the pages that exist.
		bundle.putInt("initial_item", initialItem);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Turns the drawer indicator back on, since PromotionDetailsFragment turns it off when it
		// opens.
		Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.viewpager_mrc, parent, false);

		ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
		PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.promotion_pagerslidingtabstrip);

		List<Fragment> fragments = new ArrayList<Fragment>();
		for (String feedId : feedIds) {
			// These become child fragments of this one, held by getChildFragmentManager below
			// rather than by the activity's manager.
			fragments.add(PromotionFragment2.newInstance(getArguments().getString("title"), feedId));
		}
		viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), fragments, Arrays.asList(pageTitles)));
		// Must follow setAdapter, because the strip builds its tabs from the adapter's count and
		// titles at this call.
		tabStrip.setViewPager(viewPager);
		viewPager.setCurrentItem(getArguments().getInt("initial_item"));
		// Comes after setViewPager because it only restyles tab views that already exist.
		tabStrip.setTypeface(FontUtils.getTypeface(getActivity()), Typeface.NORMAL);

		return view;
	}
}
