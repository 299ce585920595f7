package com.brideno.core;

import android.app.Fragment;

/**
 * The "ListTitles" tab: the titles of a tab, each opening its video.
 */
public class LVAListViewChapterTab extends Fragment {
	int tabNumber;

	public void setTabPosition(int tabNumber) {
		this.tabNumber = tabNumber;
	}
}
