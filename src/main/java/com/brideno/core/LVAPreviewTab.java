package com.brideno.core;

import android.app.Fragment;

/**
 * The "Preview" screen of a video in the GridView tab.
 */
public class LVAPreviewTab extends Fragment {
	public static LVAVideosTabInterface videosTabInterface;
	public LVAVideo videoToPlay;
	int tabNumber;
	int indexOfVideoToShow;

	public void setTabPosition(int tabNumber) {
		this.tabNumber = tabNumber;
	}

	public void setIndexOfVideoToShow(int indexOfVideoToShow) {
		this.indexOfVideoToShow = indexOfVideoToShow;
	}
}
