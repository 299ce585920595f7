/*
 * Fills the parent's video and colour fields and then delegates view creation to it, so those
 * fields must be set before super.onCreateView. The tab and sub tab come from the setters and must
 * be set before the view is created; the video index is static and shared by every instance.
 */
package com.brideno.core;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

/**
 * The details screen of a video, full screen: LVAFullScreenPreview2 for the video at
 * indexOfVideoToPlay of the given tab and sub tab, in the colours the list tab gives it.
 */
public class LVAFullScreenPreview extends LVAFullScreenPreview2 {
	/**
	 * Static, so it must be set to the wanted video before each preview is shown.
	 */
	public static int indexOfVideoToPlay;
	int tabNumber;
	int subTabNumber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("BRIDENO", "LVAFullScreenPreview tab " + tabNumber + ":" + subTabNumber + " video " + indexOfVideoToPlay);

		Map<String, String> viewProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, -1);
		// -1 means no sub-sub level; an index past the end of the returned array throws.
		videoToDisplay = LVATabUtilities.getTabData(tabNumber, subTabNumber, -1)[indexOfVideoToPlay];
		// A video counts as bought if its own product or its parent product was bought.
		videoToDisplay.setPurchased(LVATabUtilities.isIAPPurchased(videoToDisplay.getProductId()) || LVATabUtilities.isIAPPurchased(videoToDisplay.getParentProductId()));

		titleBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonHEX", viewProperties, "1E1E1E"));
		titleFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonTextHEX", viewProperties, "FFFFFF"));
		// The running-time colours come from app properties alone, with no tab value or default.
		runningTimeBackgroundHEX = Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX"));
		runningTimeFontHEX = Color.parseColor(LVATabUtilities.getAppProperty("NavBarTitleColour"));
		descriptionBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellHEX", viewProperties, "1E1E1E"));
		descriptionFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellTextHEX", viewProperties, "FFFFFF"));

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public void setTabPosition(int tabNumber) {
		this.tabNumber = tabNumber;
	}

	public void setSubTabNumber(int subTabNumber) {
		this.subTabNumber = subTabNumber;
	}
}
