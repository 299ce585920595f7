/*
 * Builds the app's tabbed main screen from app properties, after an optional splash image.
 * onCreate counts the configured tabs, creates one fragment per tab in the shared
 * LVATabUtilities.fragments array, and wires a ViewPager and SlidingTabLayout to them. It also
 * starts crash reporting and in-app billing setup, then swaps in the main layout four seconds
 * later. LVATabUtilities holds the state that every callback reads and writes: the fragments, the
 * pager, the billing helper and which tab is showing. Inventory results, button touches and back
 * presses are routed to the fragment whose index is tabBeingDisplayed.
 */
package com.brideno.masterproject;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.brideno.core.LVAAboutTabPlain;
import com.brideno.core.LVAButtonTouchHandlerInterface;
import com.brideno.core.LVAGridAllTab;
import com.brideno.core.LVAGridChaptersTab;
import com.brideno.core.LVAGridViewTab2;
import com.brideno.core.LVAListViewChapterTab;
import com.brideno.core.LVAOtherAppsTab;
import com.brideno.core.LVAPagerAdapter;
import com.brideno.core.LVATabBarOverflowTab;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.LVATabWithIAPInterface;
import com.brideno.DanceFloorGame.LVAWatchVideo;
import com.brideno.core.LVAWebViewFragment;
import com.brideno.core.SlidingTabLayout;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives action bar tab and navigation callbacks. The tab callback moves the pager and refreshes
 * purchase data, while the navigation callback only logs.
 */
public class MainActivity extends Activity    implements ActionBar.TabListener, ActionBar.OnNavigationListener{

    LVAPagerAdapter lvaPagerAdapter;
    RelativeLayout slidingTabLayoutContainer;
    View horizontalBorder;

    SlidingTabLayout slidingTabLayout;

    /**
     * Stays true until the first onResume finishes, so that call skips the orientation comparison.
     */
    private Boolean firstStartup = true;

    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

    protected void onCreate(Bundle savedInstanceState) {

        Log.d("BRIDENO", "MainActivity onCreate()");
        Log.d("BRIDENO", "Device size - " + LVATabUtilities.getDeviceSizeCategory());

        // Passing null instead of savedInstanceState keeps the framework from restoring old
        // fragments, so the tab fragments below are always built fresh.
        super.onCreate(null);

        // Hidden while the splash shows and shown again in the delayed runnable, once the main
        // layout is in place.
        getActionBar().hide();

        // Other code reaches this activity through this static field, for example the loop that
        // builds tab labels below.
        LVATabUtilities.mainActivity = this;

        BugSenseHandler.initAndStartSession(this, "BUGSENSE_API_KEY");

        BugSenseHandler.addCrashExtraData("AppID", getPackageName());
        try {
            // Attaches the installed versionCode to crash reports, or a fixed message if the
            // package lookup throws.
            BugSenseHandler.addCrashExtraData("Version", "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        }
        catch(Exception e){
            BugSenseHandler.addCrashExtraData("Version", "Error getting version");
        }

        // getIdentifier returns 0 when no such drawable exists; in that case no splash layout is
        // set, and the screen stays empty until the delayed runnable installs the main layout.
        int splashScreenID = getResources().getIdentifier("image_launch", "drawable", getPackageName());

        if (splashScreenID != 0) {

            setContentView(R.layout.activity_splash_screen);

            ImageView splashScreen = (ImageView) findViewById(R.id.splashScreen);
            ImageLoader.getInstance().displayImage("drawable://" + splashScreenID, splashScreen);

            int imagesToShow[];

            // Picks one launch image resource by the device size category. The animate call then
            // fades it in and out once, because forever is false.
            if (LVATabUtilities.getDeviceSizeCategory().equals("small")) {
                imagesToShow = new int[] {
                        getResources().getIdentifier("image_launch", "drawable", getPackageName())
                };
            }
            else{
                imagesToShow = new int[] {
                        getResources().getIdentifier("image_launch_small", "drawable", getPackageName())
                };
            }

            animate(splashScreen, imagesToShow, 0, false);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LVATabUtilities.WatchVideoClass = LVAWatchVideo.class;

        //Store purchase details
        LVATabUtilities.getPurchaseDetails(getApplicationContext());

        //Get # tabs to display
        int numberOfTabs=0;
        // Counts configured tabs by probing Tab0Type, Tab1Type and so on until the first missing
        // property. For example, properties Tab0Type to Tab6Type give 7.
        while(LVATabUtilities.getAppProperty("Tab" + numberOfTabs + "Type") != null)
        {
            Log.d("BRIDENO", "Tab" + numberOfTabs + "Type - " + LVATabUtilities.getAppProperty("Tab" + numberOfTabs + "Type"));
            numberOfTabs++;
        }

        // With more than five tabs, one extra slot is added for the overflow tab. So 7 configured
        // tabs give an array of 8 fragments.
        if(numberOfTabs > 5)
        {
            numberOfTabs++; //To account for the Tab Bar Overflow button
        }

        LVATabUtilities.fragments = new Fragment[numberOfTabs];

        for(int j=0;j<numberOfTabs;j++)
        {
            // Maps an array slot to its tab property index. Slots before 5 map straight across;
            // later slots shift down by one because slot 4 holds the overflow tab. With 8 slots,
            // slots 0 to 3 map to Tab0 to Tab3, slot 4 is the overflow tab, and slots 5 to 7 map
            // to Tab4 to Tab6.
            int indexAdjustedIfNecessary = (j<5) ? j : j-1;

            if(numberOfTabs > 5 && j == 4)
            {
                LVATabUtilities.fragments[j] = new LVATabBarOverflowTab();
            }
            else {

                // A tab type that matches none of the branches below leaves fragments[j] null.
                String tabType = LVATabUtilities.getAppProperty("Tab" + indexAdjustedIfNecessary + "Type");

                Log.d("BRIDENO", "Tab" + indexAdjustedIfNecessary + "Type - " + tabType);

                // Each tab kind accepts two spellings of its type name.
                if (tabType.equals("AboutTabPlain") || tabType.equals("About Tab")) {

                    Log.d("LITTLEVDIEOAPP", "Fragment " + j + " - Creating About Tab");

                    LVATabUtilities.fragments[j] = new LVAAboutTabPlain();

                    ((LVAAboutTabPlain) LVATabUtilities.fragments[j]).setPosition(indexAdjustedIfNecessary);
                }
                else if (tabType.equals("GridView") || tabType.equals("Thumbnail View")) {

                    LVATabUtilities.fragments[j] = new LVAGridViewTab2();

                    ((LVAGridViewTab2) LVATabUtilities.fragments[j]).setTabPosition(indexAdjustedIfNecessary);
                }
                else if (tabType.equals("GridAll") || tabType.equals("List View")) {

                    Log.d("BRIDENO", "Creating GridAll tab");

                    LVATabUtilities.fragments[j] = new LVAGridAllTab();

                    ((LVAGridAllTab) LVATabUtilities.fragments[j]).setTabPosition(indexAdjustedIfNecessary);
                    ((LVAGridAllTab) LVATabUtilities.fragments[j]).setSubTabNumber(-1);
                    ((LVAGridAllTab) LVATabUtilities.fragments[j]).setSubSubTabNumber(-1);
                }
                else if (tabType.equals("GridChapters") || tabType.equals("Video With Chapter List")) {

                    Log.d("BRIDENO", "Creating GridChapters tab");

                    LVATabUtilities.fragments[j] = new LVAGridChaptersTab();

                    ((LVAGridChaptersTab) LVATabUtilities.fragments[j]).setTabPosition(indexAdjustedIfNecessary);
                }
                else if (tabType.equals("ListTitles")) {

                    Log.d("BRIDENO", "Creating ListTitles tab");

                    LVATabUtilities.fragments[j] = new LVAListViewChapterTab();

                    ((LVAListViewChapterTab) LVATabUtilities.fragments[j]).setTabPosition(indexAdjustedIfNecessary);
                }
                else if (tabType.equals("Website")) {

                    String websiteURL = "";

                    if (LVATabUtilities.getAppProperty("Website").contains("http"))
                        websiteURL = LVATabUtilities.getAppProperty("Website");
                    else if (!LVATabUtilities.getAppProperty("Website").contains("http"))
                        websiteURL = "http://" + LVATabUtilities.getAppProperty("Website");

                    LVATabUtilities.fragments[j] = new LVAWebViewFragment();

                    ((LVAWebViewFragment) LVATabUtilities.fragments[j]).setUrl(websiteURL);

                    ((LVAWebViewFragment) LVATabUtilities.fragments[j]).setTabNumber(indexAdjustedIfNecessary);
                } else if (tabType.equals("Other Apps")) {

                    Log.d("BRIDENO", "Creating Other Apps tab");

                    LVATabUtilities.fragments[j] = new LVAOtherAppsTab();

                    ((LVAOtherAppsTab) LVATabUtilities.fragments[j]).setTabPosition(indexAdjustedIfNecessary);
                }
            }
        }

        // The adapter pages over the same shared fragments array, using the activity's fragment
        // manager.
        lvaPagerAdapter = new LVAPagerAdapter(getFragmentManager(),LVATabUtilities.fragments);

        // The pager is created in code and kept in LVATabUtilities so other classes can move it.
        // The fixed id set below gives it the view id that a layout-inflated pager would normally
        // carry.
        LVATabUtilities.viewPager = new ViewPager(this);
        LVATabUtilities.viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LVATabUtilities.viewPager.setId(33833285);
        LVATabUtilities.viewPager.setAdapter(lvaPagerAdapter);

        slidingTabLayout = new SlidingTabLayout(this);
        slidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Resets the sub-tab and sub-sub-tab to -1 (top level) and reloads the view
                // properties for the newly selected tab.
                LVATabUtilities.tabBeingDisplayed  = position;
                LVATabUtilities.subTabBeingDisplayed = -1;
                LVATabUtilities.subSubTabBeingDisplayed = -1;

                LVATabUtilities.currentViewProperties = LVATabUtilities.getTabProperties(position, -1, -1);

                try {
                    // A tab chosen under "More" covers the pager: the strip's tab takes its place
                    if (MainActivity.this.getFragmentManager().findFragmentByTag("OverflowTab") != null) {
                        // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears the whole
                        // back stack, so the overflow tab's content is removed.
                        MainActivity.this.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        RelativeLayout.LayoutParams slidingTabLayoutLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        slidingTabLayout.setLayoutParams(slidingTabLayoutLP);
        // Gives every tab in the strip an equal share of its width.
        slidingTabLayout.setDistributeEvenly(true);

        slidingTabLayout.setViewPager(LVATabUtilities.viewPager);

        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // A transparent indicator hides the selection underline for every tab.
                return Color.TRANSPARENT;
            }
        });

        for (int k = 0; k < LVATabUtilities.fragments.length; k++){

            TextView tabBackground = new TextView(LVATabUtilities.mainActivity);
            tabBackground.setTextColor(Color.parseColor("#999999"));
            tabBackground.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            tabBackground.setGravity(Gravity.CENTER);
            tabBackground.setText("" + LVATabUtilities.getAppProperty("Tab" + k + "Name"));
            tabBackground.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Billing setup starts here, during the splash, so inventory may already be queried before
        // the main layout appears.
        checkVersionUpgrade();

        initializeIabHelper();

        LVATabUtilities.setUpActionBar(LVATabUtilities.mainActivity);

        // Runs after 4000 ms, matching the splash animation: a 2000 ms fade-in, then a fade-out
        // that starts at 3000 ms and lasts 1000 ms.
        new Handler().postDelayed(new Runnable() {

            public void run() {

                // Replaces the splash layout. The pager and tab strip built earlier are only
                // attached to the window here.
                setContentView(R.layout.activity_main_menu);

                RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainContainer);

                Log.d("BRIDENO", "LVATabUtilities.viewPager - " + LVATabUtilities.viewPager);
                Log.d("BRIDENO", "mainLayout - " + mainLayout.getId());

                mainLayout.addView(LVATabUtilities.viewPager);

                RelativeLayout slidingTabLayoutContainer = (RelativeLayout) findViewById(R.id.slidingTabLayoutContainer);

                slidingTabLayoutContainer.addView(slidingTabLayout);

                MainActivity.this.getActionBar().show();
            }
        }, 4 * 1000);
    }

    @Override
    protected void onResume(){

        super.onResume();

        //If device was rotated while away from the fragment, updateUI layout on resume
        if (LVATabUtilities.lastSavedOrientation != getResources().getConfiguration().orientation && !firstStartup) {

            Log.d("BRIDENO", "Orientation has changed, rotating all fragments!");

            for (int i = 0; i < LVATabUtilities.fragments.length; i++) {

                Log.d("BRIDENO", "Resuming Fragment " + i);

                // A null slot (an unrecognised tab type) throws here.
                LVATabUtilities.fragments[i].onResume();
            }
            LVATabUtilities.lastSavedOrientation = getResources().getConfiguration().orientation;
        }

        firstStartup = false;

        try {
            // The lookup returns null if the current layout has no mainLayout view; the resulting
            // exception is caught and printed.
            findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause(){

        if (isFinishing())
        {

        }

        // Saved here so the next onResume can detect a rotation that happened while away.
        LVATabUtilities.lastSavedOrientation = getResources().getConfiguration().orientation;

        super.onPause();
    }

    public void queryInventory(){

        Log.d("LITTELVIDEOAPP", "MainActivity queryInventory()");

        // Get the SKU for each one
        List<String> skuList = new ArrayList<String>();

        // Builds the SKU list from the configured purchases, lower-casing each product id. An
        // empty purchases array gives an empty list.
        for (int i=0; i<LVATabUtilities.inAppPurchases.length; i++) {

            skuList.add(LVATabUtilities.inAppPurchases[i].getProductId().toLowerCase());
        }

        try {

            // Clears any pending async flag on the helper before starting the new query. Without
            // this, the helper would reject the new query while an earlier operation is still
            // marked in progress.
            LVATabUtilities.iabHelper.flagEndAsync();
            LVATabUtilities.iabHelper.queryInventoryAsync(true, skuList, gotInventoryListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Hands the result only to the fragment showing at the moment the query finishes. If that
        // fragment does not implement LVATabWithIAPInterface, the cast fails, the error is printed
        // and the result is dropped.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            try {
                Log.d("BRIDENO", "Calling gotInventoryListener for tab " + LVATabUtilities.tabBeingDisplayed);

                ((LVATabWithIAPInterface) LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed]).onQueryInventoryFinishedHandler(result, inventory);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {

        Log.d("BRIDENO", "Saving navigation index - " + LVATabUtilities.tabBeingDisplayed);

        // Records the index of the visible tab under STATE_SELECTED_NAVIGATION_ITEM.
        outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, LVATabUtilities.tabBeingDisplayed);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        try {
            findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // dispose can throw IllegalArgumentException, which is caught. The field is then nulled in
        // every case, so the next initializeIabHelper call creates a fresh helper.
        if (LVATabUtilities.iabHelper != null) {
            try {
                LVATabUtilities.iabHelper.dispose();
            }
            catch(IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }
            LVATabUtilities.iabHelper = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d("BRIDENO", "MainActivity onOptionsItemSelected - " + item.getItemId());

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(int position, long id) {

        Log.d("BRIDENO", "Showing fragment " + position);

        // Returning true reports the item as handled, although nothing besides logging happens.
        return true;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

        Log.d("BRIDENO", "MainActivity onTabSelected(tab " + tab.getPosition() + ")");
        // Keeps the pager and tabBeingDisplayed in step with the action bar. The inventory query
        // that follows delivers purchase results to the newly shown tab.
        LVATabUtilities.viewPager.setCurrentItem(tab.getPosition());
        LVATabUtilities.tabBeingDisplayed = tab.getPosition();

        queryInventory();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

        Log.d("BRIDENO", "MainActivity onTabUnselected()");
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        Log.d("BRIDENO", "MainActivity onTabReselected()");
    }

    public void initializeIabHelper() {

        try {
            // Reuses an existing helper; only a null one is rebuilt, from the GooglePlayPublicKey
            // property.
            if (LVATabUtilities.iabHelper == null) {

                LVATabUtilities.iabHelper = new IabHelper(this, LVATabUtilities.getAppProperty("GooglePlayPublicKey"));
            }

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            LVATabUtilities.iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {

                    // Setup finishes asynchronously. On failure it only logs, so no inventory is
                    // queried.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.d("BRIDENO", "LVAGridChaptersTab - In-app Billing setup failed: " + result);
                    } else {
                        // Have we been disposed of in the meantime? If so, quit.
                        Log.d("BRIDENO", "LVAGridChaptersTab - In-app Billing is set up OK");

                        // onDestroy may have nulled the helper while setup ran, so the query is
                        // skipped in that case.
                        if (LVATabUtilities.iabHelper != null) MainActivity.this.queryInventory();
                    }
                }
            });
        } catch (Exception e) {
            Log.d("BRIDENO", "Error 1 setting up iabHelper");
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            Log.d("BRIDENO", "Calling LVATabWithIAPInterface getIabHelper");
            // The billing helper sees the result first, and super is called only when
            // handleActivityResult returns true. If the helper is null, the exception is caught
            // and printed.
            if (LVATabUtilities.iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void processButtonTouch(String buttonTouched){

        Log.d("BRIDENO", "MainActivity buttonTouched() - " + buttonTouched);

        // Sends the touch to every fragment, not just the visible one. A fragment that does not
        // implement LVAButtonTouchHandlerInterface, or a null slot, throws inside the try, so the
        // loop goes on to the next fragment.
        for (int i=0; i<LVATabUtilities.fragments.length; i++){

            Log.d("BRIDENO", "Calling buttonTouched() for fragment " + i);

            try {
                ((LVAButtonTouchHandlerInterface) LVATabUtilities.fragments[i]).processButtonTouch(buttonTouched);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void buttonTouchHandler(View view){

        Log.d("BRIDENO", "MainActivity buttonTouchHandler()");

        // Tries three casts of the visible fragment in turn. Each failing cast is caught and
        // logged, so handleButtonTouch runs only when the visible fragment is one of these three
        // classes.
        try{
            ((LVAGridAllTab)LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed]).handleButtonTouch(view);
        }
        catch(Exception e){
            Log.d("BRIDENO", "MainActivity buttonTouchHandler - This fragment is not a  LVAGridAllTab");
            e.printStackTrace();
        }

        try{
            Log.d("BRIDENO", "LVATabUtilities.tabBeingDisplayed - " + LVATabUtilities.tabBeingDisplayed);
            Log.d("BRIDENO", "LVATabUtilities.subTabBeingDisplayed - " + LVATabUtilities.subTabBeingDisplayed);

            ((LVAGridChaptersTab)LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed]).handleButtonTouch(view);
        }
        catch(Exception e){
            Log.d("BRIDENO", "MainActivity buttonTouchHandler - This fragment is not a  LVAGridChaptersTab");
            e.printStackTrace();
        }

        try{
            ((LVATabBarOverflowTab)LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed]).handleButtonTouch(view);
        }
        catch(Exception e){
            Log.d("BRIDENO", "MainActivity buttonTouchHandler - This fragment is not a LVATabBarOverflowTab");
            e.printStackTrace();
        }
    }

    public void checkVersionUpgrade(){

        SharedPreferences mPrefs = getSharedPreferences(getPackageName(),MODE_PRIVATE);
        // A stored value of -1 means no version has been saved yet, which marks the first launch.
        // An existing stored value is never updated here.
        int versionNumber = mPrefs.getInt("Version", -1);

        //Save version number - first time launch
        if(versionNumber == -1) {

            // If the package lookup fails, -1 is saved, and the next launch treats it as a first
            // launch again.
            int currentVersion = -1;

            try {
                currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            }  catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // commit writes the preference synchronously before returning.
            getSharedPreferences(getPackageName(),MODE_PRIVATE).edit().putInt("Version",currentVersion).commit();
        }
    }

    /**
     * Shows images[imageIndex] with a fade-in and fade-out, then recurses from the end listener to
     * the next index. After the last image it restarts at 0 only when forever is true. With one
     * image and forever false, it runs a single time.
     */
    private void animate(final ImageView imageView, final int images[], final int imageIndex, final boolean forever) {
        imageView.setVisibility(View.INVISIBLE);

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(2000);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        // The offset delays the fade-out until 3000 ms into the set, so the fully visible image
        // holds for about 1000 ms after the 2000 ms fade-in.
        fadeOut.setStartOffset(3000);
        fadeOut.setDuration(1000);

        // false means each child animation keeps its own interpolator instead of sharing the set's
        // interpolator.
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);
        animation.setRepeatCount(1);
        imageView.setAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // Advances while the current index is below the last one. For 3 images, indexes 0
                // and 1 recurse, and index 2 ends the run unless forever is set.
                if (images.length - 1 > imageIndex) {
                    animate(imageView, images, imageIndex + 1,forever);
                }
                else{
                    if (forever == true){
                        animate(imageView, images, 0,forever);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    @Override
    public void onBackPressed() {

        Log.d("BRIDENO", "onBackPressed");
        // Reads the fragment manager field that the pager's adapter holds, for logging only.
        Log.d("BRIDENO", "backStackEntry Count - " + ((LVAPagerAdapter)LVATabUtilities.viewPager.getAdapter()).fragmentManager.getBackStackEntryCount());

        // Back first pops one entry from the visible tab's child back stack. Only when that stack
        // is empty does the default behaviour run, which leaves the activity.
        if (LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed].getChildFragmentManager().getBackStackEntryCount() > 0)
        {
            Log.d("BRIDENO", "Popping back stack");
            LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed].getChildFragmentManager().popBackStack();
        }
        else
            super.onBackPressed();
    }
}
