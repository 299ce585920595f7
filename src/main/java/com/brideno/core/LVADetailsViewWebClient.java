package com.brideno.core;

import android.app.Activity;
import android.webkit.WebViewClient;

/**
 * The WebViewClient of a video's details description.
 */
public class LVADetailsViewWebClient extends WebViewClient {
	Activity activity;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
