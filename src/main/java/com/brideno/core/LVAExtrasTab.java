package com.brideno.core;

import android.app.Fragment;

/**
 * SecondaryScreen's extras: shares the app with the given message and link.
 */
public class LVAExtrasTab extends Fragment {
	String shareMessage;
	String shareLink;

	public void setShareMessage(String shareMessage) {
		this.shareMessage = shareMessage;
	}

	public void setShareLink(String shareLink) {
		this.shareLink = shareLink;
	}
}
