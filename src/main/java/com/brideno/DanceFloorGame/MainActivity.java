/*
 * Hosts a configurable set of tab fragments in a ViewPager and keeps the pager, the action bar
 * tabs (portrait) and the action bar dropdown (other orientations) on the same index, which lives
 * in the static LVATabUtilities.tabBeingDisplayed. onCreate reads the TabNName and TabNType app
 * properties to build the fragments, wires up navigation, then starts in-app billing setup. Once
 * setup succeeds, and again on every page change, queryInventory fetches product data and
 * gotInventoryListener hands it to the fragment then shown. A launch counter and bonus flags in
 * the default SharedPreferences drive one-time tips, delayed share and sign-up prompts, and
 * thank-you dialogs. Facebook share results arrive through onActivityResult and set a flag that
 * showUnlockPopups consumes on the next onResume.
 */
package com.brideno.DanceFloorGame;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.brideno.core.LVAAboutTabPlain;
import com.brideno.core.LVAButtonTouchHandler;
import com.brideno.core.LVAButtonTouchHandlerInterface;
import com.brideno.core.LVAGridAllTab;
import com.brideno.core.LVAGridChaptersTab;
import com.brideno.core.LVAGridViewTab;
import com.brideno.core.LVAListViewTab;
import com.brideno.core.LVAPagerAdapter;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.LVATabWithIAPInterface;
import com.brideno.core.LVAWebViewFragment;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays three callback roles itself: ActionBar tab selection for portrait, dropdown selection for
 * other orientations, and relaying button touches to the tab fragments.
 */
public class MainActivity extends Activity implements ActionBar.TabListener, LVAButtonTouchHandler, ActionBar.OnNavigationListener {

	/**
	 * Key under which onSaveInstanceState stores the selected dropdown index.
	 */
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
	ViewPager viewPager;
	/**
	 * One fragment per configured tab, indexed by tab position. The same array is published as
	 * LVATabUtilities.fragments, and every loop and cast below relies on index i meaning tab i.
	 */
	Fragment[] fragments;
	LVAPagerAdapter lvaPagerAdapter;
	
	/**
	 * Kept from onCreateOptionsMenu so that onConfigurationChanged can clear and reinflate it; it
	 * stays null until the options menu has been created.
	 */
	Menu menu;
	/** Holds the delayed share and sign-up prompts, which onDestroy drops. */
	Handler handler;
	
	/**
	 * Billing results go to the tab shown when the result arrives, which is not always the tab
	 * that started the query. For a tab that does not implement LVATabWithIAPInterface the cast
	 * throws, and the exception is caught and logged, so tabs without purchases simply ignore
	 * results.
	 */
	IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			try {
				Log.d("BRIDENO", "Calling gotInventoryListener for tab " + LVATabUtilities.tabBeingDisplayed);
				((LVATabWithIAPInterface)fragments[LVATabUtilities.tabBeingDisplayed]).onQueryInventoryFinishedHandler(result, inventory);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("BRIDENO", "MainActivity onCreate()");
        Log.d("BRIDENO", "Device size - " + LVATabUtilities.getDeviceSizeCategory());
        
        // Passing null instead of savedInstanceState keeps the framework from restoring old
        // fragment instances, so the fragments built below are the only ones. The Facebook helper
        // still receives the real bundle further down.
        super.onCreate(null);
        LVATabUtilities.mainActivity = this;
        LVATabUtilities.getPurchaseDetails(getApplicationContext());
        
    	// Runs on every onCreate, so each creation of the activity moves the stored launch counter
    	// one step.
    	showMailingListAndInstructionalPopups();

        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        
        setContentView(R.layout.activity_main_menu);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //*************************
        //Sets tab properties
        //*************************
        
        LVATabUtilities.WatchVideoClass = LVAWatchVideo.class;
        LVATabUtilities.SecondaryScreenClass = SecondaryScreen.class;
        
        //*************************
        //Facebook
        //*************************
        
        LVATabUtilities.uiHelper = new UiLifecycleHelper(this, null);
        // The Facebook UiLifecycleHelper is kept in a static field. It sees onCreate here, and
        // onActivityResult passes every activity result to it.
        LVATabUtilities.uiHelper.onCreate(savedInstanceState);
        
        //*************************
        //Determine screen size
        //*************************
        
        int[] screenSize = LVATabUtilities.getScreenSize(this);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        
        int i = 0;
        
        // Counts tabs by probing Tab0Name, Tab1Name and so on until the first missing name. With
        // Tab0Name and Tab2Name but no Tab1Name, only one tab is built.
        while (LVATabUtilities.getAppProperty("Tab" + i + "Name") != null) {
        	Log.d("BRIDENO", "Tab" + i + "Name - " + LVATabUtilities.getAppProperty("Tab" + i + "Name"));
        	i++;
        }
        
        fragments = LVATabUtilities.fragments = new Fragment[i];

        // Maps each TabNType string to a fragment class and tells the fragment its position. A
        // Website tab instead gets the shared Website property as its URL, and a type matching no
        // branch leaves that slot null.
        for (int j = 0; j < i; j++) {
        	String tabType = LVATabUtilities.getAppProperty("Tab" + j + "Type");
        	Log.d("BRIDENO", "Tab" + j + "Type - " + tabType);
        	if (tabType.equals("AboutTabPlain")) {
        		fragments[j] = new LVAAboutTabPlain();
        		((LVAAboutTabPlain)fragments[j]).setPosition(j);
        	}
        	else if (tabType.equals("GridView")) {
        		fragments[j] = new LVAGridViewTab();
        		((LVAGridViewTab)fragments[j]).setTabPosition(j);
        	}
        	else if (tabType.equals("GridAll")) {
        		Log.d("BRIDENO", "Creating GridAll tab");
        		fragments[j] = new LVAGridAllTab();
        		((LVAGridAllTab)fragments[j]).setTabPosition(j);
        	}
        	else if (tabType.equals("GridChapters")) {
        		Log.d("BRIDENO", "Creating GridChapters tab");
        		fragments[j] = new LVAGridChaptersTab();
        		((LVAGridChaptersTab)fragments[j]).setTabPosition(j);
        	}
        	else if (tabType.equals("Website")) {
        		fragments[j] = new LVAWebViewFragment();
        		((LVAWebViewFragment)fragments[j]).setUrl(LVATabUtilities.getAppProperty("Website"));
        	}
        	else if (tabType.equals("ListView")) {
        		fragments[j] = new LVAListViewTab();
        		((LVAListViewTab)fragments[j]).setTabPosition(j);
        	}
        }
        
		lvaPagerAdapter = new LVAPagerAdapter(getFragmentManager(), fragments);
		// The pager is built in code, so it gets an explicit view id here before the adapter is
		// attached.
		viewPager = LVATabUtilities.viewPager = new ViewPager(this);
		viewPager.setId(33833285);
		viewPager.setAdapter(lvaPagerAdapter);
        
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Swipes land here, and so do tab and dropdown selections, because those call
				// setCurrentItem. The index is recorded and the action bar selection is moved to
				// match.
				LVATabUtilities.tabBeingDisplayed = position;
				getActionBar().setSelectedNavigationItem(position);
				
				// onResume and onPause are called by hand so that only the newly selected tab
				// behaves as resumed. A failure while pausing one tab is caught, so the remaining
				// tabs still get paused.
				fragments[position].onResume();
	        	for (int i = 0; i < fragments.length; i++) {
	        		if (i != position) {
	        	        try {
	            			fragments[i].onPause();
	    		        }
	    		    	catch (Exception e) {
	    		    		e.printStackTrace();
	    		    	}  
	        		}

			    }
	        	
	        	// Re-queries billing so the newly shown tab receives fresh inventory through
	        	// gotInventoryListener.
	        	queryInventory();
	        	
	            try {
	            	// Any fragment tagged Preview is removed on each page change, so a preview
	            	// opened on the previous tab does not stay on screen.
	            	Fragment previewFragment = getFragmentManager().findFragmentByTag("Preview");
	            	if (previewFragment != null) {
	            		getFragmentManager().beginTransaction().remove(previewFragment).commit();
	    		        //stop video and destroy fragment
	    		    }
	            }
	            catch (Exception e) {
	            	e.printStackTrace();
	            }
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
		mainLayout.addView(viewPager);
        
		//*************************
        //Setup Action Bar
        //*************************
        
        final ActionBar actionBar = getActionBar();
        
        //Add tabs to action bar
        for (int j = 0; j < fragments.length; j++){
        	
            // Each tab uses a custom centred white TextView on a transparent background instead of
            // the default tab view. Appending "" turns the property value into a String.
            TextView tabView = new TextView(this);
            tabView.setTextColor(Color.parseColor("#FFFFFF"));
            tabView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            tabView.setGravity(Gravity.CENTER);
            tabView.setText(LVATabUtilities.getAppProperty("Tab" + j + "Name") + "");
            tabView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        	
        	ActionBar.Tab tabToAdd = actionBar.newTab().setText(LVATabUtilities.getAppProperty("Tab" + j + "Name") + "").setCustomView(tabView).setTabListener(this);
        	
        	actionBar.addTab(tabToAdd);
        	
        }
        
        // Set up the dropdown list navigation in the action bar.
        
        String[] tabNames = new String[fragments.length];
        for (int j = 0; j < fragments.length; j++) {
        	tabNames[j] = LVATabUtilities.getAppProperty("Tab" + j + "Name") + "";
        }
        
        // The dropdown lists the same names in the same order as the tabs, so dropdown index j
        // maps to fragments[j]. The themed context makes the list match the action bar's theme.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(actionBar.getThemedContext(), R.layout.spinner_item, android.R.id.text1, tabNames);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        actionBar.setListNavigationCallbacks(arrayAdapter, this);
        
        // Portrait shows tabs and every other orientation shows the dropdown;
        // onConfigurationChanged applies the same rule when the device turns.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }
        else {
        	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        }
        
        checkVersionUpgrade();
        
        // Billing setup is asynchronous, and the first inventory query runs only from its success
        // callback.
        initializeIabHelper();
                    
        LVATabUtilities.setUpBackground(this);
        LVATabUtilities.setUpActionBar(this);
        
        setUpActionBar();
        
        try {
            // Logs a Base64 SHA digest of each certificate this package is signed with. Any
            // failure, such as an unavailable digest algorithm, is only logged and does not stop
            // start-up.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.d("BRIDENO", "HASH KEY for - "+getPackageName()+" - " + keyHash);
            }
        } catch (Exception e) {
            Log.d("exception", e.toString());
        }
    }
		        
    /**
     * Builds the SKU list from LVATabUtilities.inAppPurchases with each product id lowercased, so
     * an id ABC is queried as abc. flagEndAsync first clears the helper's in-progress flag so that
     * this query is not refused while an earlier one is pending. Any exception, including the one
     * from a null helper after onDestroy, is caught and logged.
     */
    public void queryInventory() {
   	
		List<String> skuList = new ArrayList<String>();
		
		for (int i = 0; i < LVATabUtilities.inAppPurchases.length; i++) {
			skuList.add(LVATabUtilities.inAppPurchases[i].getProductId().toLowerCase());
		}
		
		try {
			LVATabUtilities.iabHelper.flagEndAsync();
			LVATabUtilities.iabHelper.queryInventoryAsync(true, skuList, gotInventoryListener);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }

    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
      // Called for configuration changes the activity handles without being recreated. It switches
      // the navigation mode, rebuilds the menu, and reselects the current tab.
      super.onConfigurationChanged(newConfig);
      
      int screenWidth = LVATabUtilities.getScreenSize(this)[0];
      
      Log.d("BRIDENO", "Config changed! Screenwidth - " + screenWidth);
      
      ActionBar actionBar = getActionBar();
    
      menu.clear();
       
      if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
      }
      else {
      	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
      }

      // Uses the narrow menu in portrait or when the width is below 600, so a landscape width of
      // 540 still gets the narrow menu; only landscape at 600 or more gets the full menu.
      if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || screenWidth < 600) {
          getMenuInflater().inflate(R.menu.narrow_menu_with_condensed_option, menu);
      }
      else {
          getMenuInflater().inflate(R.menu.full_menu, menu);
      }
      
      // The stored index is reapplied to both the pager and the action bar after the navigation
      // mode and the menu have changed.
      viewPager.setCurrentItem(LVATabUtilities.tabBeingDisplayed);
	  getActionBar().setSelectedNavigationItem(LVATabUtilities.tabBeingDisplayed);
    }
    
    /**
     * Answers false for the embed-tabs booleans, looked up both under the app package and under
     * the platform, so the action bar does not embed its tabs in itself. Every other lookup goes
     * to the superclass, built from the same assets, metrics and configuration.
     */
    class ResourcesImpl extends Resources {
        private Resources mResources;
        private Set<Integer> mActionBarEmbedTabsIds = new HashSet<Integer>();

        ResourcesImpl(Resources resources) {
            super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
            mResources = resources;
            String packageName = getPackageName();
            mActionBarEmbedTabsIds.add(mResources.getIdentifier("abc_action_bar_embed_tabs", "bool", packageName));
            mActionBarEmbedTabsIds.add(mResources.getIdentifier("abc_action_bar_embed_tabs_pre_jb", "bool", packageName));
            mActionBarEmbedTabsIds.add(mResources.getIdentifier("action_bar_embed_tabs", "bool", "android"));
            mActionBarEmbedTabsIds.add(mResources.getIdentifier("action_bar_embed_tabs_pre_jb", "bool", "android"));
            mActionBarEmbedTabsIds.remove(0); // if any of the identifiers were missing (0) we need to remove it
        }

        @Override
        public boolean getBoolean(int id) throws NotFoundException {
            return mActionBarEmbedTabsIds.contains(id) ? false : super.getBoolean(id);
        }
    }
    
    @Override
    public Resources getResources() {
    	// Each call builds a new wrapper, so every lookup, including those made by the action bar,
    	// sees the embed-tabs override.
    	return new ResourcesImpl(super.getResources());
    }
    
    @Override
    public void onResume() {
    	// Shows any pending thank-you dialogs first, then puts the pager and the action bar back
    	// on the tab recorded in the static index.
    	super.onResume();
    	
    	showUnlockPopups();
    	
    	viewPager.setCurrentItem(LVATabUtilities.tabBeingDisplayed);
    	getActionBar().setSelectedNavigationItem(LVATabUtilities.tabBeingDisplayed);
    }
    
    /** Sub-screens sit on the current tab's own back stack (addFragmentToCurrentFragment): Back closes them first. */
    @Override
    public void onBackPressed() {
    	FragmentManager tabFragmentManager = fragments[LVATabUtilities.tabBeingDisplayed].getChildFragmentManager();
    	if (tabFragmentManager.getBackStackEntryCount() > 0) {
    		tabFragmentManager.popBackStack();
    	} else {
    		super.onBackPressed();
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialize the current dropdown position.
        Log.d("BRIDENO", "Saving navigation index - " + getActionBar().getSelectedNavigationIndex());
        
        // Stores the dropdown index under STATE_SELECTED_NAVIGATION_ITEM.
        outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getActionBar().getSelectedNavigationIndex());
    }
    
    @Override
    public void onDestroy() 
    {
      super.onDestroy();
      if (handler != null) {
    	  handler.removeCallbacksAndMessages(null);
      }

      // Disposing the helper and then clearing the static reference makes the next
      // initializeIabHelper create a new helper instead of reusing a disposed one.
      if (LVATabUtilities.iabHelper != null) {
    	  try {
			  LVATabUtilities.iabHelper.dispose();
    	  }
    	  catch (IllegalArgumentException e) {
			  e.printStackTrace();
    	  }
      }
	  LVATabUtilities.iabHelper = null;      
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	Log.d("BRIDENO", "Creating options menu");
    	
    	// Kept so that onConfigurationChanged can rebuild it. Here only orientation picks the
    	// menu; there is no width check at this point.
    	this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
    	
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getMenuInflater().inflate(R.menu.narrow_menu_with_condensed_option, menu);
        }
        else {
            getMenuInflater().inflate(R.menu.full_menu, menu);
        }
        
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Log.d("BRIDENO", "MainActivity onOptionsItemSelected - " + item.getItemId());
		
		// Clear backstack
		
		for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
			// popBackStack only queues a pop, so the entry count does not change during the loop.
			// One pop is queued per entry, which empties the activity-level back stack.
			getFragmentManager().popBackStack();
		}
		
		switch (item.getItemId()) {

		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onNavigationItemSelected(int position, long itemId) {
		Log.d("BRIDENO", "Showing fragment " + position);
		// Records the dropdown choice and moves the pager; onPageSelected then does the pausing,
		// the inventory query and the Preview cleanup.
		LVATabUtilities.tabBeingDisplayed = position;
		viewPager.setCurrentItem(position);
		
		// Returning true marks the dropdown selection as handled.
		return true;
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		Log.d("BRIDENO", "MainActivity onTabReselected()");
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Log.d("BRIDENO", "MainActivity onTabSelected(tab " + tab.getPosition() + ")");
		
		// Tab selection takes the same path as the dropdown: record the index and let the pager's
		// onPageSelected do the rest.
		LVATabUtilities.tabBeingDisplayed = tab.getPosition();
		viewPager.setCurrentItem(tab.getPosition());
		
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		Log.d("BRIDENO", "MainActivity onTabUnselected()");
		
	}
	
	public void initializeIabHelper() {
		
		try {
			// The helper lives in a static field, so an existing one is reused. Only the first
			// call creates a helper, using the GooglePlayPublicKey property.
			if (LVATabUtilities.iabHelper == null) {
				LVATabUtilities.iabHelper = new IabHelper(this, LVATabUtilities.getAppProperty("GooglePlayPublicKey"));
			}
	        
			LVATabUtilities.iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

				@Override
				public void onIabSetupFinished(IabResult result)
	            {
	            	if (!result.isSuccess()) {
	                    // Oh noes, there was a problem.
	                    Log.d("BRIDENO", "LVAGridChaptersTab - In-app Billing setup failed: " + result);
	                }
	                else {
	                    Log.d("BRIDENO", "LVAGridChaptersTab - In-app Billing is set up OK");
	                    
		            	// This check covers onDestroy clearing the helper before the asynchronous
		            	// setup reports back.
		            	if (LVATabUtilities.iabHelper != null) {
		            		queryInventory();
		            	}
	                }
	            } 
	        });
		}
		catch (Exception e) {
			Log.d("BRIDENO", "Error 1 setting up iabHelper");
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d("BRIDENO", "Calling facebook uiHelper");
		
		try {
			// Facebook dialog results are routed through the stored helper. A completed share
			// whose gesture is post sets facebookShareBonus to justUnlocked, and showUnlockPopups
			// in the following onResume turns that into a dialog.
			LVATabUtilities.uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {

	            @Override
	            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	            	Log.d("BRIDENO", "FACEBOOK DIALOG - "+String.format("Error: %s", error.toString()));
	            }

	            @Override
	            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	            	Log.d("BRIDENO", "FACEBOOK DIALOG - Success!");
	            	
	            	boolean didCancel = FacebookDialog.getNativeDialogDidComplete(data);
	            	String completionGesture = FacebookDialog.getNativeDialogCompletionGesture(data);
	            	String postId = FacebookDialog.getNativeDialogPostId(data);
	            	
	            	Log.d("BRIDENO", "didCancel - " + didCancel);
	            	Log.d("BRIDENO", "completionGesture - " + completionGesture);
	            	Log.d("BRIDENO", "postId - " + postId);
	            	
	            	if (completionGesture.equals("post")) {
	            		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("facebookShareBonus", "justUnlocked").commit();
	            	}
	            }		            	
	        });
		}
		catch (Exception e) {
			e.printStackTrace();
		}	
		
		try {
			Log.d("BRIDENO", "Calling LVATabWithIAPInterface getIabHelper");
	        // super.onActivityResult runs only when handleActivityResult returns true. If
	        // onDestroy has already cleared the helper, the call throws and the exception is
	        // caught.
	        if (LVATabUtilities.iabHelper.handleActivityResult(requestCode, resultCode, data)) {
	            super.onActivityResult(requestCode, resultCode, data);
	        }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	@Override
	public void processButtonTouch(String buttonTouched) {
		Log.d("BRIDENO", "MainActivity buttonTouched() - " + buttonTouched);
		
		for (int i = 0; i < fragments.length; i++) {
			Log.d("BRIDENO", "Calling buttonTouched() for fragment " + i);
			try {
				((LVAButtonTouchHandlerInterface)fragments[i]).processButtonTouch(buttonTouched);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Follows the same pattern as processButtonTouch, but only LVAGridAllTab fragments handle the
	 * view; the failed cast for every other tab is caught and logged.
	 */
	public void buttonTouchHandler(View touchedView) {
		
		for (int i = 0; i < fragments.length; i++) {
			try {
				((LVAGridAllTab)fragments[i]).handleButtonTouch(touchedView);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Saves the installed version code under Version, in a preference file named after the
     * package, but only while no value is stored. If the package lookup fails, -1 is saved, which
     * reads as unset, so the next call tries again.
     */
    public void checkVersionUpgrade() {
    	SharedPreferences versionPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    	int rememberedVersion = versionPrefs.getInt("Version", -1);
    	if (rememberedVersion == -1) {
    		int currentVersionCode = -1;
    		try {
    			currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		}
    		getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putInt("Version", currentVersionCode).commit();
    	}
    }
    
    public void setUpActionBar() {
    	
		// Sets the whole uppercased app name in serif and shrinks characters 1 to 4, 7 to 10 and
		// 13 to 15 to 80%, since span ends are exclusive. The title needs at least 16 characters,
		// or setSpan throws for the last range.
		SpannableString actionBarTitleString = new SpannableString(getString(R.string.app_name).toUpperCase());
		actionBarTitleString.setSpan(new TypefaceSpan("serif"), 0, actionBarTitleString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBarTitleString.setSpan(new RelativeSizeSpan((float)0.8), 1, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBarTitleString.setSpan(new RelativeSizeSpan((float)0.8), 7, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBarTitleString.setSpan(new RelativeSizeSpan((float)0.8), 13, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// NavBarColourHEX must be a value Color.parseColor accepts, such as #RRGGBB; any other
		// value makes it throw.
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX"))));
		getActionBar().setTitle(actionBarTitleString);
        
        // Hides the home view both by visibility and by a zero-size layout, so it takes no space
        // in the bar.
        View home = findViewById(android.R.id.home);
        home.setVisibility(View.GONE);
        home.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
    }
    
    /**
     * Each bonus key goes from locked to justUnlocked to unlocked. A justUnlocked value shows its
     * dialog and is then set to unlocked, so each thank-you appears only once. If several bonuses
     * are pending, each shows its own dialog.
     */
    public void showUnlockPopups() {
    	if ("justUnlocked".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("fiveStarBonus", "locked"))) {
    		new AlertDialog.Builder(this).setTitle("Thank You For the 5 Star Review!").setMessage("'Kiss Close' Has Been Unlocked").setNegativeButton("OK", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				
    			}
    		}).show();
    		
    		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("fiveStarBonus", "unlocked").commit();
    	}
    	if ("justUnlocked".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("facebookShareBonus", "locked"))) {
    		new AlertDialog.Builder(this).setTitle("Thank You For the Facebook Share!").setMessage("'Circle Hit Freak Dance' Has Been Unlocked").setNegativeButton("OK", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				
    			}
    		}).show();
    		
    		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("facebookShareBonus", "unlocked").commit();
    	}
    	if ("justUnlocked".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("emailSignUpBonus", "locked"))) {
    		new AlertDialog.Builder(this).setTitle("Thank You For Signing Up To Our Email List!").setMessage("'Fatality' Has Been Unlocked").setNegativeButton("OK", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				
    			}
    		}).show();
    		
    		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("emailSignUpBonus", "unlocked").commit();
    	}
    }
    
    public void showMailingListAndInstructionalPopups() {
    
    	final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	final Activity activity = this;
    	
    	// launchNo moves one step per call: firstLaunch (the default when absent), then
    	// secondLaunch, thirdLaunch, and finally forthLaunchOrLater. That last value matches no
    	// branch, so from then on no prompt is shown.
    	String launch = sharedPreferences.getString("launchNo", "firstLaunch");
    	
        // The first launch only shows the instructional dialog.
        if (launch.equals("firstLaunch")) {    
    		sharedPreferences.edit().putString("launchNo", "secondLaunch").commit();
        
	    	new AlertDialog.Builder(this).setTitle("Stream or download!").setMessage("Select a video to instantly stream, or press the download button to download for offline viewing.").setNegativeButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).show();
	    }
    	
    	else if (launch.equals("secondLaunch")) {
    		
    		// On the second launch, after 150000 ms (2.5 minutes), the app asks for a Facebook
    		// share. The bonus flag is read when the timer fires, not now.
    		handler = new Handler();
    		
    		handler.postDelayed(new Runnable() {
    			@Override
    			public void run() {
			    	if ("locked".equals(sharedPreferences.getString("facebookShareBonus", "locked"))) {
			    		LVATabUtilities.requestFacebookShare(activity, LVATabUtilities.getAppProperty("FacebookShareLink"), LVATabUtilities.getAppProperty("FacebookShareBonusVideo"), LVATabUtilities.getAppProperty("FacebookShareTitle"), LVATabUtilities.getAppProperty("FacebookShareMessage"), LVATabUtilities.getAppProperty("FacebookSharePictureURL"));
			    	}
    			}
    		}, 150000);
    		
    		// The counter advances straight away rather than when the prompt appears. If the
    		// activity is destroyed before 2.5 minutes, onDestroy drops the prompt and it is never
    		// offered again.
    		sharedPreferences.edit().putString("launchNo", "thirdLaunch").commit();
    		
    	}
    	
    	else if (launch.equals("thirdLaunch")) {
	    	// On the third launch the app asks for a review at once if that bonus is still locked.
	    	// After the same 2.5-minute delay it asks for a mailing-list sign-up if that bonus is
	    	// still locked.
	    	if ("locked".equals(sharedPreferences.getString("fiveStarBonus", "locked"))) {
	    		LVATabUtilities.requestFiveStarReview(this, "com.brideno.DanceFloorGame", "Kiss Close");
	    	}

	    	handler = new Handler();
    		
    		handler.postDelayed(new Runnable() {
    			@Override
    			public void run() {
	    	    	if ("locked".equals(sharedPreferences.getString("emailSignUpBonus", "locked"))) {
	    	    		LVATabUtilities.requestMailingListSignUp(activity);
	    	    	}
    			}
    		}, 150000);
    		
    		sharedPreferences.edit().putString("launchNo", "forthLaunchOrLater").commit();    	
    	}

    }
}
