package com.brideno.core;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages the tab fragments (platform fragments) in a support ViewPager. With more than five tabs,
 * slot 4 is the overflow tab ("More"), which shows the fragments from slot 5 on itself, so only
 * the first five slots are paged.
 */
public class LVAPagerAdapter extends PagerAdapter {
	public FragmentManager fragmentManager;
	Fragment[] fragments;

	public LVAPagerAdapter(FragmentManager fragmentManager, Fragment[] fragments) {
		this.fragmentManager = fragmentManager;
		this.fragments = fragments;
	}

	@Override
	public int getCount() {
		return Math.min(fragments.length, 5);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = fragments[position];
		if (!fragment.isAdded()) {
			fragmentManager.beginTransaction().add(container.getId(), fragment, "page" + position).commitAllowingStateLoss();
			fragmentManager.executePendingTransactions();
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (fragments[position] instanceof LVATabBarOverflowTab) return "More";
		return LVATabUtilities.getAppProperty("Tab" + position + "Name");
	}
}
