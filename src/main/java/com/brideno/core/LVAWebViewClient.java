/*
 * Keeps link navigation inside the same WebView. When a page finishes loading, it records an email
 * sign-up bonus if the page is the subscription thank-you page, then hides the activity's loading
 * spinner.
 */
package com.brideno.core;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.Locale;

public class LVAWebViewClient extends WebViewClient {
	private Activity activity;

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d("BRIDENO","Load URL - " + url);
		// Returning true after loading the URL here stops the WebView from also handling it
		// itself.
		view.loadUrl(url); 
		return true;
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		Log.d("BRIDENO","LVAWEBVIEW ONPAGEFINISHED URL - " + url);
		if (isSubscriptionThankYouPage(url)) {
			Log.d("BRIDENO","UNLOCK EMAIL BONUS!");
			// Set email sign up bonus as unlocked
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(webView.getContext()); 
			SharedPreferences.Editor preferencesEditor = prefs.edit();
			preferencesEditor.putString("emailSignUpBonus", "justUnlocked");
			// commit writes synchronously, so the flag is stored before the spinner is hidden.
			preferencesEditor.commit();
		}
		try {
			// Finds the spinner by its fixed id in the activity given to setActivity. If the
			// activity is unset or the view is missing, the exception is only printed.
			ProgressBar spinningProgressBar = (ProgressBar) activity.findViewById(999999993);
			spinningProgressBar.setVisibility(View.GONE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	private static boolean isSubscriptionThankYouPage(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		String path = uri.getPath();
		if (host == null || path == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return (host.equals("videoshop.example") || host.endsWith(".videoshop.example"))
				&& path.startsWith("/subscription_thankyou");
	}
}
