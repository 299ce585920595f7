package com.brideno.core;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.HorizontalScrollView;

/**
 * A strip of tab titles above a ViewPager; a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

	ViewPager viewPager;
	TabColorizer tabColorizer;
	boolean distributeEvenly;

	public SlidingTabLayout(Context context) {
		super(context);
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		this.tabColorizer = tabColorizer;
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
	}
}
