/*
 * Pairs a support-library Fragment with an int position. The fragment stays null until setFragment
 * is called.
 */
package com.galvadex.cex.model;

import android.support.v4.app.Fragment;

/**
 * A pager page and the position it was created at.
 */
public class FragmentTab {
	private Fragment fragment;
	private int position = 0;

	public Fragment getFragment(){return fragment;}
	public void setFragment(Fragment value){fragment = value;}

	public int getPosition(){return position;}
	public void setPosition(int value){position = value;}
}
