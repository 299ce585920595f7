package com.brideno.core;

import android.app.Fragment;

/**
 * The "Other Apps" tab: other apps, each opening its store page.
 */
public class LVAOtherAppsTab extends Fragment {
	int tabNumber;

	public void setTabPosition(int tabNumber) {
		this.tabNumber = tabNumber;
	}
}
