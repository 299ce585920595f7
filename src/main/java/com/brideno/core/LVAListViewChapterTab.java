/*
 * Lists a tab's titles and decides on each tap whether to buy, drill down or play, while keeping
 * the shared purchase records current. On resume it asks the billing helper for owned products,
 * and the callback marks the matching LVAInAppPurchase entries purchased; a finished purchase is
 * recorded through LVATabUtilities. Sub-levels are added to the current fragment while the list is
 * hidden, and the back-stack listener registered in onCreate shows the list again once the child
 * back stack is empty. The tapped position is also stored in LVATabUtilities as the shared video
 * index.
 */
package com.brideno.core;

import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;
import com.brideno.core.inappbilling.util.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The "ListTitles" tab: the titles of a tab, each opening its video. A title that is neither free
 * nor bought opens the purchase screen; "List View" and "Video With Chapter List" open their
 * sub-level as LVAGridAllTab does; any other title plays.
 */
public class LVAListViewChapterTab extends LVAFragment implements LVATabWithIAPInterface {
	/**
	 * Set through setTabPosition before the view is created; selects the tab's properties and
	 * data.
	 */
	int tabNumber;
	public LVAVideo[] videos;
	public Map<String, String> viewProperties;
	/**
	 * Kept so openTitle and the back-stack listener can hide and show it; null until onCreateView
	 * runs.
	 */
	ListView listView;

	IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d("BRIDENO", "LVAListViewChapterTab purchase result - " + result);
			// A failed or cancelled purchase leaves the records unchanged.
			if (result.isSuccess()) {
				LVATabUtilities.recordPurchasedProduct(purchase.getSku(), purchase);
			}
		}
	};

	IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			onQueryInventoryFinishedHandler(result, inventory);
		}
	};

	/** Products the store reports as owned count as bought, restored purchases among them. */
	@Override
	public void onQueryInventoryFinishedHandler(IabResult result, Inventory inventory) {
		// A failed query keeps every flag as it was; nothing here clears a flag, so a product once
		// marked stays marked.
		if (result.isFailure()) return;
		for (LVAInAppPurchase iap : LVATabUtilities.inAppPurchases) {
			// Product ids are lowercased to match the lowercased SKUs sent in onResume.
			if (inventory.getPurchase(iap.getProductId().toLowerCase()) != null) iap.setPurchased(true);
		}
	}

	/** Asks the store what the user owns, as the sibling tabs do when they resume. */
	@Override
	public void onResume() {
		super.onResume();
		List<String> skuList = new ArrayList<String>();
		// Each product id is sent lowercased, the same form the inventory lookup uses.
		for (LVAInAppPurchase iap : LVATabUtilities.inAppPurchases) skuList.add(iap.getProductId().toLowerCase());
		try {
			// Clears any async flag left by an earlier billing operation so this query can start;
			// errors are only printed, and the flags then keep their values.
			LVATabUtilities.iabHelper.flagEndAsync();
			LVATabUtilities.iabHelper.queryInventoryAsync(true, skuList, gotInventoryListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTabPosition(int tabNumber) {
		this.tabNumber = tabNumber;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A sub-level hides the list under it; Back to the list shows it again.
		getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// The null check covers a back-stack change before the view has been created.
				if (getChildFragmentManager().getBackStackEntryCount() == 0 && listView != null) listView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("BRIDENO", "LVAListViewChapterTab onCreateView - tab " + tabNumber);
		// -1 means no sub level and no sub-sub level.
		viewProperties = LVATabUtilities.getTabProperties(tabNumber, -1, -1);
		videos = LVATabUtilities.getTabData(tabNumber, -1, -1);

		final int cellColour = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellHEX", viewProperties, "#FFFFFF"));
		final int cellTextColour = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellTextHEX", viewProperties, "#222222"));

		// The list sits in a frame, which also holds the sub-levels opened over it.
		FrameLayout frame = new FrameLayout(getActivity());
		listView = new ListView(getActivity());
		frame.addView(listView);
		frame.setBackgroundColor(cellColour);
		// The tab strip sits over the bottom of the content.
		listView.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight());
		// Lets rows draw into the bottom padding while scrolling, so the padding only adds room
		// after the last row.
		listView.setClipToPadding(false);
		listView.setAdapter(new ArrayAdapter<LVAVideo>(getActivity(), R.layout.list_titles_item, videos) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView : inflater.inflate(R.layout.list_titles_item, parent, false);
				TextView label = (TextView) row.findViewById(R.id.label);
				label.setText(videos[position].getDisplayName());
				label.setTextColor(cellTextColour);
				return row;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openTitle(position);
			}
		});
		return frame;
	}

	public void openTitle(int position) {
		LVAVideo video = videos[position];
		Log.d("BRIDENO", "LVAListViewChapterTab openTitle - " + video.getDisplayName());
		// Stored before branching, so the purchase screen and the sub-levels can read which title
		// was chosen.
		LVATabUtilities.indexOfVideoToPlay = position;

		// A title is locked unless its product id is "free" or its own or its parent product is
		// bought.
		if (!video.getProductId().equals("free") && !LVATabUtilities.isIAPPurchased(video.getProductId())
				&& !LVATabUtilities.isIAPPurchased(video.getParentProductId())) {
			int buttonHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellHEX", viewProperties, "#FFFFFF"));
			int buttonFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellTextHEX", viewProperties, "#222222"));
			int backgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderHEX", viewProperties, "#222222"));
			int textHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderTextHEX", viewProperties, "#FFFFFF"));
			// The cell colours style the buttons and the header colours the background and text of
			// the purchase screen.
			LVATabUtilities.purchaseVideo(video.getProductId(), purchaseFinishedListener, video, buttonHEX, buttonFontHEX, backgroundHEX, textHEX);
		}
		else if (video.getFilename().equals("List View")) {
			// The filename "List View" marks a sub-list rather than a file to play.
			LVAGridAllTab subTab = new LVAGridAllTab();
			subTab.setTabPosition(tabNumber);
			// The sub-level is addressed by this tab and the title's position, e.g. tab 2, title 5
			// reads sub level 2:5.
			subTab.setSubTabNumber(position);
			subTab.setSubSubTabNumber(-1);
			// Shared markers of which sub-level is showing; -1 stands for no sub-sub level.
			LVATabUtilities.subTabBeingDisplayed = position;
			LVATabUtilities.subSubTabBeingDisplayed = -1;
			LVATabUtilities.addFragmentToCurrentFragment(subTab, "");
			// INVISIBLE keeps the list's place in the frame while the sub-level covers it.
			listView.setVisibility(View.INVISIBLE);
		}
		else if (video.getFilename().equals("Video With Chapter List")) {
			LVAGridChaptersTab subTab = new LVAGridChaptersTab();
			subTab.setTabPosition(tabNumber);
			subTab.setSubTabNumber(position);
			subTab.setSubSubTabNumber(-1);
			// The chapters screen also receives the title's own video.
			subTab.setMainVideoDetails(video);
			LVATabUtilities.subTabBeingDisplayed = position;
			LVATabUtilities.subSubTabBeingDisplayed = -1;
			LVATabUtilities.addFragmentToCurrentFragment(subTab, "");
			listView.setVisibility(View.INVISIBLE);
		}
		else {
			// Any other filename names the file to play, starting at the title's entry time.
			LVATabUtilities.playVideo(getActivity(), video.getFilename(), video.getVideoEntryTime());
		}
	}
}
