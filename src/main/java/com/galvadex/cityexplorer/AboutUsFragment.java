/*
 * Hosts a three-page tab pager under an "About Us" title: a contact page and two web pages shown
 * through WebViewFragment. onCreateView builds the page fragments, wraps them in
 * AboutPagerAdapter, links the adapter to a sliding tab strip and then jumps to the page index
 * passed to newInstance. The adapter records each page fragment it instantiates in a holder list
 * and drops holders as pages are destroyed. onDestroyView walks that list to remove the child
 * fragments that are still recorded.
 */
package com.galvadex.cityexplorer;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import galvadex.custom.pagerslidingtabstrip.PagerSlidingTabStrip;

import com.galvadex.cex.model.FragmentTab;
import com.galvadex.cex.utils.FontUtils;

import java.util.ArrayList;
import java.util.List;

public class AboutUsFragment extends Fragment {

	/**
	 * These fields are static, so the pager and adapter belong to whichever instance last ran
	 * onCreateView; onDestroyView reads pagerAdapter from here.
	 */
	private static ViewPager viewPager;
	private static AboutPagerAdapter pagerAdapter;
	private static AboutUsFragment instance;
	private static int initialItem;

	public AboutUsFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Unlike AboutFragment, this screen keeps the drawer indicator enabled.
		Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears menu items added by the activity or other fragments before the fixed title is
		// set.
		menu.clear();
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("About Us");
		InputMethodManager inm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inm.hideSoftInputFromWindow(getView().getWindowToken(), 0); // Hide the keyboard
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.viewpager_mrc, parent, false);

		viewPager = (ViewPager) view.findViewById(R.id.pager);
		PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.promotion_pagerslidingtabstrip);

		List<Fragment> fragments = new ArrayList<Fragment>();
		// Page order must match pageTitles in the adapter: index 0 is Info, 1 is Announcement and
		// 2 is T&C.
		fragments.add(ContactFragment.newInstance("About Us"));
		fragments.add(WebViewFragment.newInstance("About Us", "http://content.example/announce.htm", false));
		fragments.add(WebViewFragment.newInstance("About Us", "http://content.example/tnc.htm", false));
		// The child fragment manager makes this fragment, not the activity, the owner of the page
		// fragments.
		pagerAdapter = new AboutPagerAdapter(getChildFragmentManager(), fragments);

		viewPager.setAdapter(pagerAdapter);
		tabStrip.setViewPager(viewPager);
		// Must follow setAdapter. An initial_item of 2 opens the T&C tab, and ViewPager clamps
		// values outside 0 to 2 to the nearest page.
		viewPager.setCurrentItem(getArguments().getInt("initial_item"));

		// A limit of 5 is more than the three pages, so once created every page is kept alive
		// while the user swipes.
		viewPager.setOffscreenPageLimit(5);
		tabStrip.setTypeface(FontUtils.getTypeface(getActivity()), Typeface.NORMAL);

		return view;
	}

	@Override
	public void onDestroyView() {
		// Each recorded fragment is removed in its own transaction. commitAllowingStateLoss lets
		// this run after state is saved, and an exception from one removal is ignored so the
		// remaining pages are still tried.
		for (int i = 0; i < pagerAdapter.getHolders().size(); i++) {
			try {
				getChildFragmentManager().beginTransaction()
						.remove(pagerAdapter.getHolders().get(i).getFragment()).commitAllowingStateLoss();
			} catch (Exception ex) {
			}
		}
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		InputMethodManager inm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inm.hideSoftInputFromWindow(getView().getWindowToken(), 0); // Hide the keyboard
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Both values go into the arguments, which survive fragment recreation; initialItem is also
	 * copied to the static field.
	 */
	public static AboutUsFragment newInstance(String title, int initialItem) {
		instance = new AboutUsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putInt("initial_item", initialItem);
		AboutUsFragment.initialItem = initialItem;
		instance.setArguments(bundle);
		return instance;
	}

	/**
	 * Serves the fixed fragment list by position and keeps a FragmentTab holder for each
	 * instantiated page, so the enclosing fragment can find the live page fragments.
	 */
	private class AboutPagerAdapter extends FragmentStatePagerAdapter {

		private final String[] pageTitles = { "Info", "Announcement", "T&C" };
		private List<Fragment> fragments;
		private List<FragmentTab> holders = new ArrayList<FragmentTab>();

		public AboutPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
			super(fragmentManager);
			this.fragments = fragments;
		}

		public List<FragmentTab> getHolders() {
			return holders;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Drops the holder recorded for the destroyed position, so the list follows the pages
			// that are attached.
			for (int i = 0; i < holders.size(); i++) {
				if (holders.get(i).getPosition() == position) {
					holders.remove(i);
				}
			}
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return pageTitles[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The parent class either reuses the fragment it already holds for this position or
			// calls getItem; both paths return here, so each instantiated page gets a holder.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			FragmentTab holder = new FragmentTab();
			holder.setFragment(fragment);
			holder.setPosition(position);
			holders.add(holder);
			return fragment;
		}
	}
}
