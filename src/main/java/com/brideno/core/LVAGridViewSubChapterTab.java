/*
 * Extends the list sub-chapter screen but draws the chapters in a non-scrolling grid, reusing its
 * fields videoToPlay and videosTabInterface and its playChapterOnClick. Both file names, the video
 * and an LVAGridViewTab in videosTabInterface must be set before the view is created.
 */
package com.brideno.core;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;

import java.util.Map;

/**
 * The "GridPreview" screen: a grid of a video's sub-chapters, read from tabDataFile with the
 * properties of propertiesFile (cell sizes it lacks come from the GridView tab), else the video
 * alone. A chapter plays from its entry time while the video is free or purchased; otherwise the
 * grid tab's purchase flow runs.
 */
public class LVAGridViewSubChapterTab extends LVAListViewSubChapterTab {
	public String propertiesFile;
	public String tabDataFile;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("BRIDENO", "LVAGridViewSubChapterTab onCreateView - " + propertiesFile + ", " + tabDataFile);

		// Throws ClassCastException if the static interface holds any other type.
		final LVAGridViewTab gridViewTab = (LVAGridViewTab) videosTabInterface;
		videos = LVATabUtilities.getTabData(tabDataFile);
		// An empty data file falls back to a grid holding just the one video.
		if (videos.length == 0) {
			videos = new LVAVideo[] { videoToPlay };
		}

		Map<String, String> viewProperties = LVATabUtilities.readPropertiesFile(propertiesFile);
		String[] cellKeys = { "CellWidthiPhone", "CellHeightiPhone", "CellWidthiPad", "CellHeightiPad" };
		for (String key : cellKeys) {
			// Only missing cell sizes are copied from the grid tab; sizes the properties file sets
			// are kept.
			if (viewProperties.get(key) == null) viewProperties.put(key, gridViewTab.getViewProperties().get(key));
		}

		int[] screenSize = LVAButtonGroup.getScreenSize(getActivity());
		ViewGroup subChapterTab = (ViewGroup) inflater.inflate(R.layout.fragment_grid_view, container, false);
		// Clickable so taps on empty areas do not reach the views beneath this screen.
		subChapterTab.setClickable(true);
		subChapterTab.setBackgroundColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));

		// The header is built in code and inserted first in the layout's linear layout, above the
		// grid.
		TextView videoTitle = new TextView(getActivity());
		videoTitle.setText(videoToPlay.getDisplayName());
		videoTitle.setTextSize(22);
		videoTitle.setPadding(0, 24, 0, 24);
		videoTitle.setGravity(android.view.Gravity.CENTER);
		videoTitle.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderHEX", viewProperties, "#1E1E1E")));
		videoTitle.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderTextHEX", viewProperties, "#FFFFFF")));
		((LinearLayout) subChapterTab.findViewById(R.id.mainLinearLayout)).addView(videoTitle, 0);

		LVANonScrollingGridView gridView = (LVANonScrollingGridView) subChapterTab.findViewById(R.id.gridView);
		String device = LVATabUtilities.getDeviceSizeCategory();
		String cellWidth = viewProperties.get(device == "small" || device == "normal" || device == "undefined" ? "CellWidthiPhone" : "CellWidthiPad");
		// Columns are the screen width in px divided by the cell width in dp converted to px, at
		// least 2: 1080 / (150 × 3.0) = 2.4 gives 2, and 1440 / (100 × 2.0) = 7.2 gives 7.
		gridView.setNumColumns(Math.max(2, (int) (screenSize[0] / (Integer.parseInt(cellWidth) * getResources().getDisplayMetrics().density))));
		gridView.setExpanded(true);
		gridView.setAdapter(new LVAGridViewArrayAdapter(getActivity(), videos, screenSize[0], screenSize[1], viewProperties));
		gridView.setOnItemClickListener(playChapterOnClick(gridViewTab));

		return subChapterTab;
	}
}
