package com.brideno.core;

import android.app.Fragment;

/**
 * The details screen of a video, full screen.
 */
public class LVAFullScreenPreview extends Fragment {
	public static int indexOfVideoToPlay;
	int tabNumber;
	int subTabNumber;

	public void setTabPosition(int tabNumber) {
		this.tabNumber = tabNumber;
	}

	public void setSubTabNumber(int subTabNumber) {
		this.subTabNumber = subTabNumber;
	}
}
