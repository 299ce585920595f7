package com.brideno.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The WebViewClient of a video's details description: a link tapped in the description opens
 * through the activity (ACTION_VIEW) instead of inside the small description pane.
 */
public class LVADetailsViewWebClient extends WebViewClient {
	Activity activity;

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d("BRIDENO", "Details link - " + url);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
