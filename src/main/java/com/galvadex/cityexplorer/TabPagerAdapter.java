/*
 * Serves a fixed list of prebuilt fragments to a ViewPager, with the title at the same index going
 * to the tab strip. Callers must pass lists of equal length, since getPageTitle throws past the
 * end of titles.
 */
package com.galvadex.cityexplorer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages for a ViewPager under a PagerSlidingTabStrip: each fragment with the title at the same
 * index.
 */
class TabPagerAdapter extends FragmentStatePagerAdapter {

	private List<Fragment> fragments;
	private List<String> titles;

	public TabPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, List<String> titles) {
		super(fragmentManager);
		this.fragments = fragments;
		this.titles = titles;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the instance already in the list rather than a new one;
		// FragmentStatePagerAdapter calls this only when it holds no fragment for the position.
		return fragments.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
