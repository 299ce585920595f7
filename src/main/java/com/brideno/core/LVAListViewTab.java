package com.brideno.core;

import android.app.Fragment;

/**
 * DanceFloorGame's "ListView" tab.
 */
public class LVAListViewTab extends Fragment {
	int tabNumber;

	public void setTabPosition(int tabNumber) {
		this.tabNumber = tabNumber;
	}
}
