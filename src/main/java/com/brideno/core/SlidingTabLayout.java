/*
 * Builds a scrollable row of text tabs, one per page of a ViewPager's adapter, and keeps the
 * highlighted tab and its underline in step with the pager's current page. setViewPager fills the
 * row from the adapter and installs an inner listener on the pager. Clicking a tab only moves the
 * pager, and the pager's page-selected event then recolours the tabs, scrolls the chosen one
 * toward the centre and redraws the underline. The inner row reads the outer selected position and
 * colorizer when it draws.
 */
package com.brideno.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tab titles above a ViewPager; a tab selects its page, and the strip follows the
 * pager's page. The pager holds a single page-change listener, so the strip takes that place and
 * hands every event on to the listener given through setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

	/**
	 * Text colour of every tab that is not the selected one.
	 */
	private static final int TAB_TEXT_COLOUR = Color.parseColor("#999999");
	private static final int SELECTED_TAB_TEXT_COLOUR = Color.WHITE;

	ViewPager viewPager;
	TabColorizer tabColorizer;
	boolean distributeEvenly;
	ViewPager.OnPageChangeListener viewPagerPageChangeListener;

	TabStrip tabStrip;
	/**
	 * Index of the highlighted tab; TabStrip.onDraw reads it to place the underline, so it must
	 * match a child index of tabStrip.
	 */
	int selectedPosition = 0;

	public SlidingTabLayout(Context context) {
		super(context);

		setHorizontalScrollBarEnabled(false);
		// Stretches the strip to the visible width when its tabs are narrower than the screen.
		setFillViewport(true);
		setBackgroundColor(Color.parseColor("#1E1E1E"));

		tabStrip = new TabStrip(context);
		addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		this.tabColorizer = tabColorizer;
		// Redraws so the underline picks up the new colour at once.
		tabStrip.invalidate();
	}

	/** The listener that gets the pager's page changes once the strip is attached to the pager. */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// Read on every event, so it may be set before or after setViewPager.
		this.viewPagerPageChangeListener = listener;
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;

		// Clears old tabs so calling setViewPager again rebuilds the row rather than appending to
		// it.
		tabStrip.removeAllViews();

		if (viewPager != null) {
			// Replaces whatever listener the pager held, which is why outside listeners must go
			// through setOnPageChangeListener.
			viewPager.setOnPageChangeListener(new InternalViewPagerListener());
			populateTabStrip();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Evenly distributed tabs share the strip's width rather than scroll
		if (distributeEvenly && tabStrip.getMeasuredWidth() != getMeasuredWidth()) {
			// Forces the strip to exactly this view's width so the weight-1, zero-width tabs split
			// it equally, e.g. three tabs in 1080 px get 360 px each.
			tabStrip.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(tabStrip.getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	private void populateTabStrip() {
		PagerAdapter adapter = viewPager.getAdapter();

		float density = getResources().getDisplayMetrics().density;
		// Padding in dp scaled to pixels; at density 3 this is 12 px when evenly spread and 48 px
		// otherwise.
		int horizontalPadding = (int) ((distributeEvenly ? 4 : 16) * density);

		// Tabs are added in page order, so a child's index equals its page position; selectTab and
		// onDraw rely on this.
		for (int i = 0; i < adapter.getCount(); i++) {

			TextView tabView = new TextView(getContext());
			tabView.setGravity(Gravity.CENTER);
			tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tabView.setMaxLines(1);
			tabView.setEllipsize(TextUtils.TruncateAt.END);
			tabView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
			tabView.setText(adapter.getPageTitle(i));

			LinearLayout.LayoutParams tabLP;
			if (distributeEvenly) {
				tabLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			} else {
				tabLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			}
			tabView.setLayoutParams(tabLP);

			// A final copy is needed for the click listener to capture the loop index.
			final int position = i;
			tabView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("BRIDENO", "SlidingTabLayout tab " + position + " touched");
					// The tab is highlighted later, when the pager reports the new page through
					// onPageSelected, not here.
					viewPager.setCurrentItem(position);
				}
			});

			tabStrip.addView(tabView);
		}

		// Highlights the tab of the page the pager already shows.
		selectTab(viewPager.getCurrentItem());
	}

	private void selectTab(int position) {
		selectedPosition = position;

		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			TextView tabView = (TextView) tabStrip.getChildAt(i);
			tabView.setSelected(i == position);
			tabView.setTextColor(i == position ? SELECTED_TAB_TEXT_COLOUR : TAB_TEXT_COLOUR);
		}

		View selectedTab = tabStrip.getChildAt(position);
		if (selectedTab != null) {
			// Centres the tab: left minus half the spare width, e.g. 1080 px view, tab at 900 px
			// and 200 px wide gives 900 - 440 = 460; values past either end are clamped by the
			// scroll view.
			smoothScrollTo(selectedTab.getLeft() - (getWidth() - selectedTab.getWidth()) / 2, 0);
		}

		// Triggers onDraw so the underline moves to the new tab.
		tabStrip.invalidate();
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			Log.d("BRIDENO", "SlidingTabLayout page " + position + " selected");

			// The strip is updated before forwarding, so the outside listener sees the new tab
			// already selected.
			selectTab(position);

			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}
	}

	/** The row of tabs; draws a line under the selected tab in the colorizer's colour. */
	class TabStrip extends LinearLayout {

		final Paint indicatorPaint = new Paint();
		final int indicatorHeight;

		TabStrip(Context context) {
			super(context);
			// Without this a LinearLayout with no background skips onDraw and the underline would
			// never appear.
			setWillNotDraw(false);
			setOrientation(HORIZONTAL);
			setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
			indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			View selectedTab = getChildAt(selectedPosition);
			// Nothing is drawn when the position has no tab, such as with an empty adapter.
			if (selectedTab == null) return;

			indicatorPaint.setColor(tabColorizer != null ? tabColorizer.getIndicatorColor(selectedPosition) : SELECTED_TAB_TEXT_COLOUR);
			// Fills the bottom indicatorHeight pixels across the tab's full width, 9 px tall at
			// density 3.
			canvas.drawRect(selectedTab.getLeft(), getHeight() - indicatorHeight, selectedTab.getRight(), getHeight(), indicatorPaint);
		}
	}
}
