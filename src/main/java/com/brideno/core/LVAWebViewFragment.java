package com.brideno.core;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

@SuppressLint({ "SetJavaScriptEnabled" })
public class LVAWebViewFragment extends LVAFragment {
  private boolean mIsWebViewAvailable;
  // This instance is created at construction and replaced in onCreateView, which destroys it
  // first.
  private WebView mWebView = new WebView(LVATabUtilities.context);
  private int tabNumber = -1;
  private int subTabNumber = -1;
  private int subSubTabNumber = -1;
  public Map<String, String> viewProperties = new HashMap<String, String>();
  private String mUrl = null;

  /**
   * Called to instantiate the view. Creates and returns a layout holding the WebView and a spinner.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) { 
  	viewProperties = LVATabUtilities.getTabProperties(this.tabNumber, this.subTabNumber, this.subSubTabNumber);

    // Each view creation starts from a fresh WebView, so the previous one is released before being
    // replaced.
    if (mWebView != null) {
      mWebView.destroy();
    }
    
    // Create the container layout
    RelativeLayout webViewRL = new RelativeLayout(LVATabUtilities.context);
    webViewRL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    webViewRL.setBackgroundColor(Color.WHITE);
    
    // Create a padded spinner
    ProgressBar spinningProgressBar = new ProgressBar(LVATabUtilities.context);
    RelativeLayout.LayoutParams progressBarLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    progressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT);
    spinningProgressBar.setLayoutParams(progressBarLP);
    // Must equal the ID LVAWebViewClient looks up to hide the spinner once a page finishes.
    spinningProgressBar.setId(999999993);
    // Bottom padding equal to the tab bar height lifts the centred spinner above the tab bar.
    spinningProgressBar.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight());
  
    mWebView = new WebView(LVATabUtilities.context);
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.getSettings().setSupportZoom(true);
    mWebView.getSettings().setBuiltInZoomControls(true);
    mWebView.getSettings().setLoadWithOverviewMode(true);
    mWebView.getSettings().setUseWideViewPort(true);
    // The client searches mainActivity, not necessarily this fragment's host, for the spinner.
    LVAWebViewClient webViewClient = new LVAWebViewClient(); 
    webViewClient.setActivity(LVATabUtilities.mainActivity);
    mWebView.setWebViewClient(webViewClient);
    // mUrl must already be set through setUrl or loadUrl, because this is the only load when the
    // view is created.
    mWebView.loadUrl(mUrl);
    mIsWebViewAvailable = true; 
    
    webViewRL.addView(mWebView);
    // Added after the WebView so the spinner draws on top of it.
    webViewRL.addView(spinningProgressBar);
    
    return webViewRL;
  }

  /**
   * Loads the given URL in the WebView if it is available.
   */
  public void loadUrl(String url) {
    if (mIsWebViewAvailable) {
      // The assignment records the URL so a recreated view reloads the last page.
      getWebView().loadUrl(mUrl = url);
    } else {
      mUrl = url;
      Log.w("OLDLVAWebViewFragment", "WebView cannot be found. Check the view and fragment have been loaded.");
    }
  }

  public void setUrl(String url) {
    this.mUrl = url;
  }

  /**
   * Called when the Fragment is no longer resumed. Pauses the WebView.
   */
  @Override
  public void onPause() {
    super.onPause();
    mWebView.onPause();
  }

  /**
   * Called when the fragment is visible to the user and actively running. Resumes the WebView.
   */
  @Override
  public void onResume() {
    super.onResume();
    try {
      mWebView.onResume();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Called when the view is destroyed. Marks the WebView as unavailable.
   */
  @Override
  public void onDestroyView() {
    // Cleared before super so getWebView returns null once the view is gone. The WebView itself
    // lives until onDestroy.
    mIsWebViewAvailable = false;
    super.onDestroyView();
  }

  /**
   * Called when the fragment is no longer in use. Destroys the internal state of the WebView.
   */
  @Override
  public void onDestroy() {
    if (mWebView != null) {
      mWebView.destroy();
      mWebView = null;
    }
    super.onDestroy();
  }

  /**
   * Gets the WebView.
   */
  public WebView getWebView() {
    return mIsWebViewAvailable ? mWebView : null;
  }

	public int getTabNumber() {
		return tabNumber;
	}

	public void setTabNumber(int tabNumber) {
		this.tabNumber = tabNumber;
	} 

	public int getSubTabNumber() {
		return subTabNumber;
	}

	public void setSubTabNumber(int subTabNumber) {
		this.subTabNumber = subTabNumber;
	}

	public int getSubSubTabNumber() {
		return subSubTabNumber;
	}

	public void setSubSubTabNumber(int subSubTabNumber) {
		this.subSubTabNumber = subSubTabNumber;
	}
}
