/*
 * Shows one tab's videos in a grid that does not scroll, keeps each video's purchase and download
 * state in step with the billing inventory and SharedPreferences, and downloads files in the
 * background. onCreateView loads the tab's data, lays the saved state over it and builds the grid.
 * onResume starts an inventory query whose listener rewrites the purchased flags, prices and
 * bundle grants, and onPause saves the array again under the same per-tab key. A tap stores the
 * chosen position in a static index that playVideoFromFile, downloadVideo and each new
 * DownloadTask read, so that index must be set before they run. DownloadTask instances sit in a
 * static list shared by every instance of this class, and each one draws its progress straight
 * into the visible grid cell for its video.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;
import com.brideno.core.inappbilling.util.Purchase;
import com.brideno.core.inappbilling.util.SkuDetails;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents one tab and the content inside. The content in the tab is displayed as a grid view.
 */
public class LVAGridViewTab2 extends LVAFragment {

    /**
     * Assigned in setUpGridView. onConfigurationChanged, the inventory handler and the delete
     * dialog all use it, so none of them may run before onCreateView has built the view.
     */
    LVANonScrollingGridView gridView;
    /**
     * The tab's items, indexed by grid position. The array is rebuilt in onCreateView and saved
     * under the key "LVAGridViewTab" + tabNumber by onPause, the inventory handler, updateFileSize
     * and DownloadTask.
     */
    public LVAVideo videos[];

    /**
     * Parallel to videos: entry i holds the price and description from the SKU details of
     * videos[i]. The arrays are reallocated on each successful inventory query, and an entry stays
     * null when that video's details failed to load.
     */
    private String[] productPrice;
    private String[] productTitle;

    /**
     * Same layout as productPrice, but filled from each video's parent product ID instead of its
     * own.
     */
    private String[] parentProductPrice;
    private String[] parentProductTitle;

    /**
     * Static, so every instance of this class shares one value. The click listener sets it, and
     * DownloadTask copies it when it is constructed.
     */
    static int indexOfVideoToPlay;

    public Map<String,String> viewProperties;

    /**
     * Tab coordinates, where -1 means unset. tabNumber selects the tab data and names the
     * SharedPreferences entry, so setTabPosition must run before onCreateView.
     */
    public int tabNumber = -1;
    public int subTabNumber = -1;
    public int subSubTabNumber = -1;

    /**
     * Static flags shared across instances, touched only when subTabNumber is -1. onResume and
     * onPause toggle them as a pair, and the full cycle is traced in onResume.
     */
    private static Boolean TAB_REFRESHED = false;
    private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;

    /**
     * Static, so running downloads outlive a recreated fragment. downloadVideo adds each task, and
     * the task removes itself in onCancelled or onPostExecute.
     */
    static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();

    /**
     * Holds the chapters fragment that the click listener creates before handing it to
     * LVATabUtilities.
     */
    Fragment previewTab;

    /**
     * On success, sets the AlreadyMadeAPurchase flag in the package-named SharedPreferences,
     * records the SKU together with its Purchase, and shows a confirmation dialog. Failures are
     * only logged.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("BRIDENO", "purchaseFinishedListener");

            if (result.isFailure()) {
                Log.d("BRIDENO", "Failure response " + result.getResponse() + " with message - " + result.getMessage());
            }
            else {
                Log.d("BRIDENO", "LVAGridAllTab Purchase Result");
                Log.d("BRIDENO", "Response - " + result.getResponse());
                Log.d("BRIDENO", "Message - " + result.getMessage());

                if (result.isSuccess()) {
                    // commit() writes synchronously, so the flag is stored before the dialog is
                    // built.
                    LVATabUtilities.mainActivity.getSharedPreferences(LVATabUtilities.mainActivity.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("AlreadyMadeAPurchase", true).commit();
                    LVATabUtilities.recordPurchasedProduct(purchase.getSku(), purchase);

                    new AlertDialog.Builder(LVATabUtilities.mainActivity).setTitle("Purchase successful!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Nothing to do - just dismisses the dialog
                        }
                    }).show();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BRIDENO", "LVAGridViewTab onCreateView");
        // Properties and data are looked up by all three tab coordinates, so those must be set
        // before the fragment is shown.
        viewProperties = LVATabUtilities.getTabProperties(tabNumber,subTabNumber,subSubTabNumber);
        videos = LVATabUtilities.getTabData(tabNumber,subTabNumber,subSubTabNumber);

        // Update videos[] with sharedPreferences
        videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, LVATabUtilities.mainActivity,
                "LVAGridViewTab" + tabNumber);

        // Builds and returns the layout. This call is also what assigns gridView.
        return setUpGridView(inflater,container);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Trace starting with both flags false: the first resume sets both to true. The next pause
        // sees a refresh in progress and keeps TAB_REFRESHED. The second resume clears the
        // in-progress flag, and the second pause then clears TAB_REFRESHED, back where it started.
        // Sub-tabs skip this bookkeeping entirely.
        if (subTabNumber == -1){
            try {
                if (!TAB_REFRESHED && !TAB_IN_MIDDLE_OF_REFRESH) {
                    TAB_REFRESHED = true;
                    TAB_IN_MIDDLE_OF_REFRESH = true;
                } else {
                    TAB_IN_MIDDLE_OF_REFRESH = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Every resume queries the store again, so purchases made elsewhere show up when the tab
        // returns.
        queryInventory();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Write videos array to SharedPreferences
        LVATabUtilities.writeVideosArrayToSharedPreferences(LVATabUtilities.mainActivity, videos,
                "LVAGridViewTab" + tabNumber);
        // TAB_REFRESHED resets only on a pause that is not part of a refresh cycle, as traced in
        // onResume.
        if (!TAB_IN_MIDDLE_OF_REFRESH) {
            TAB_REFRESHED = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("BRIDENO", "onStop");

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("BRIDENO", "LVAGridViewTab2 Config Changed!");

        // The column count depends on orientation, so it is recomputed here; the rule itself is in
        // calculateNumberOfColumns.
        gridView.setNumColumns(calculateNumberOfColumns());

        if (subTabNumber == -1) {
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.d("BRIDENO","LVAGridViewTab onAttach()");

    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Let each active DownloadTask know what the gridView is
        for (int i = 0; i<downloadTasks.size(); i++) {
            // Tasks started by an earlier instance still point at the old grid and activity.
            // Rebinding them here lets their progress overlays appear in the recreated view.
            downloadTasks.get(i).downloadGridView = gridView;
            downloadTasks.get(i).downloadActivity = LVATabUtilities.mainActivity;
        }
    }

    public void playVideoFromFile(){
        Log.d("BRIDENO","playVideoFromFile()");

        // The activity to launch comes from LVATabUtilities.WatchVideoClass.
        Intent intent = new Intent( LVATabUtilities.mainActivity, LVATabUtilities.WatchVideoClass );

        // Whitespace is stripped exactly as DownloadTask strips it when it writes the file, so
        // both sides agree on the name. For example, "My Clip.mp4" becomes "MyClip.mp4" in the
        // external files directory.
        String filenameFromS3 = videos[indexOfVideoToPlay].getS3Filename().replaceAll("\\s+","");

        // This extra carries the full local path to the file, built from the app's external files
        // directory. The in-time extra is passed as "0".
        intent.putExtra( "com.brideno.EXTRA_VIDEO_TITLE_LD", LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + filenameFromS3);
        intent.putExtra( "com.brideno.EXTRA_VIDEO_IN_TIME", "0");
        startActivity(intent);
    }

    /**
     * Returns true only while some task is in the RUNNING state. Tasks that are still PENDING,
     * finished or cancelled do not count.
     */
    public static Boolean downloadInProgress() {
        for (int i = 0; i<downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                return true;
            }
        }
        return false;
    }

    public void queryInventory() {
        Log.d("BRIDENO", "LVAGridViewTab queryInventory");
        // SKUs are lowercased here, and every inventory lookup in the handler lowercases its
        // product ID too, so mixed-case IDs in the app data still match.
        List<String> skuList = new ArrayList<>();

        for(int i = 0; i < LVATabUtilities.inAppPurchases.length ;i++) {
            skuList.add(LVATabUtilities.inAppPurchases[i].getProductId().toLowerCase());
        }

        for(int i = 0; i < skuList.size() ;i++) {
            Log.d("BRIDENO", "Querying for SKU - " + skuList.get(i));
        }
        // Any exception from starting the query is printed and swallowed, which leaves the
        // purchase flags and prices as they were.
        try {
            LVATabUtilities.iabHelper.flagEndAsync();
            LVATabUtilities.iabHelper.queryInventoryAsync(true, skuList, gotInventoryListener);
            Log.d("BRIDENO", "LVAGridViewTab queryInventory");

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Field initializer that forwards to onQueryInventoryFinishedHandler, so queryInventory can
     * pass it as the callback.
     */
    IabHelper.QueryInventoryFinishedListener gotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            onQueryInventoryFinishedHandler(result, inventory);
        }
    };


    /**
     * Runs when the query completes and makes three passes over the same inventory. The first sets
     * per-video purchase flags and prices, the second updates the global in-app purchase list, and
     * the third applies bundles that unlock several videos. A failed result is only logged, so all
     * earlier state stays.
     */
    public void onQueryInventoryFinishedHandler(IabResult result, Inventory inventory) {
        Log.d("BRIDENO", "LVAGridAllTab - Query inventory finished.");

        // Read once here for the per-video rental check; the later passes read the same preference
        // again.
        String purchasesAlreadyMade = LVATabUtilities.mainActivity.getSharedPreferences(LVATabUtilities.mainActivity.getPackageName(), Context.MODE_PRIVATE).getString("PurchasesAlreadyMade","");

        Boolean purchaseValueChanged = false;

        if (result.isFailure()) {
            Log.d("BRIDENO", "Failed to query inventory: " + result);
        }
        else {
            Log.d("BRIDENO", "Query inventory was successful.");

            try {
                // Fresh arrays are allocated on each call, sized to the current videos array.
                productPrice = new String[videos.length];
                productTitle = new String[videos.length];

                parentProductPrice = new String[videos.length];
                parentProductTitle = new String[videos.length];

                for(int i = 0; i < videos.length; i++){

                    Purchase purchase = inventory.getPurchase(videos[i].getProductId().toLowerCase());
                    Log.d("BRIDENO", "LVAGridAllTab Checking whether product is purchased " + videos[i].getProductId().toLowerCase() + " - " + (purchase != null));

                    // A purchase of the parent product also counts as owning this video.
                    Purchase parentPurchase = inventory.getPurchase(videos[i].getParentProductId().toLowerCase());


                    Boolean oldPurchasedValue = videos[i].getPurchased();
                    Log.d("BRIDENO", "LVAGridAllTab Checking whether product is purchased " + videos[i].getProductId().toLowerCase() + " oldPurchasedValue - " + oldPurchasedValue);


                    // Also check for purchased rental versions of this product too - i.e. when this is a video purchased a rental
                    Boolean purchasedRentalVersion = purchasesAlreadyMade.toLowerCase().contains(videos[i].getProductId().toLowerCase() + ".");
                    Log.d("BRIDENO", "LVAGridAllTab Checking whether product is purchased " + videos[i].getProductId().toLowerCase() + " purchasedRentalVersion - " + purchasedRentalVersion);

                    // Example: for product ID "Lesson3" the rental check looks for "lesson3."
                    // anywhere in the lowercased preference string. A recorded "lesson3.rental"
                    // therefore marks the video purchased even when the inventory holds no
                    // purchase for it.
                    Boolean newPurchasedValue = (purchase != null || parentPurchase != null || purchasedRentalVersion);
                    Log.d("BRIDENO", "LVAGridAllTab Checking whether product is purchased " + videos[i].getProductId().toLowerCase() + " newPurchasedValue - " + newPurchasedValue);

                    videos[i].setPurchased(newPurchasedValue);

                    // Records whether any flag flipped, so the grid is redrawn only when something
                    // changed.
                    if (oldPurchasedValue != newPurchasedValue) {
                        Log.d("BRIDENO", "Purchased value for " + videos[i].getProductId() + " has changed from " + oldPurchasedValue + " to " + newPurchasedValue);
                        purchaseValueChanged = true;
                    }

                    // If the details lookup throws or returns null, the exception is caught here.
                    // That video's price and title stay null, its parent lookup is skipped, and
                    // the loop moves on to the next video.
                    try {
                        SkuDetails productSkuDetails = inventory.getSkuDetails(videos[i].getProductId().toLowerCase());
                        Log.d("BRIDENO", "productPrice[i] = " + productSkuDetails.getPrice());
                        productPrice[i] = productSkuDetails.getPrice();
                        productTitle[i] = productSkuDetails.getDescription();

                        SkuDetails parentProductSkuDetails = inventory.getSkuDetails(videos[i].getParentProductId().toLowerCase());
                        Log.d("BRIDENO", "parentProductPrice[i] = " + parentProductSkuDetails.getPrice());
                        parentProductPrice[i] = parentProductSkuDetails.getPrice();
                        parentProductTitle[i] = parentProductSkuDetails.getDescription();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Saved before the redraw, so the new flags persist even if the grid call fails.
                LVATabUtilities.writeVideosArrayToSharedPreferences(LVATabUtilities.mainActivity, videos,
                        "LVAGridViewTab" + tabNumber);

                // invalidateViews rebuilds the visible cells so they reflect the new purchased
                // flags.
                if (purchaseValueChanged) {
                    gridView.invalidateViews();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }



            // The second pass fills the price, title and purchased state of every entry in
            // LVATabUtilities.inAppPurchases. Each entry has its own try, so one missing SKU does
            // not stop the rest.
            for(int i = 0; i < LVATabUtilities.inAppPurchases.length; i++) {
                LVAInAppPurchase thisIAP = LVATabUtilities.inAppPurchases[i];

                try {
                    SkuDetails details = inventory.getSkuDetails(thisIAP.getProductId().toLowerCase());
                    thisIAP.setPrice(details.getPrice());
                    thisIAP.setTitle(details.getDescription());
                    Log.d("BRIDENO", "Price for " + thisIAP.getProductId().toLowerCase() + " is " + details.getPrice() + ".");
                    Log.d("BRIDENO", "Title for " + thisIAP.getProductId().toLowerCase() + " is " + details.getDescription() + ".");

                    Purchase purchase = inventory.getPurchase(thisIAP.getProductId().toLowerCase());

                    // An inventory purchase counts only if it also passes verifyDeveloperPayload.
                    Boolean purchasedThisOne = (purchase != null && verifyDeveloperPayload(purchase));

                    // purchasedBool = true if this product is recorded in PurchasesAlreadyMade
                    String purchasesAlreadyMade2 = LVATabUtilities.mainActivity.getSharedPreferences(LVATabUtilities.mainActivity.getPackageName(), Context.MODE_PRIVATE).getString("PurchasesAlreadyMade","");
                    // Here the preference string is used as stored and searched for the lowercased
                    // product ID.
                    Boolean purchasedBool = purchasesAlreadyMade2.contains(thisIAP.getProductId().toLowerCase());

                    // The entry is owned if either the inventory holds a purchase or its ID
                    // appears in PurchasesAlreadyMade.
                    thisIAP.setPurchased(purchasedThisOne || purchasedBool);
                    Log.d("BRIDENO", "purchasedThisIAP - " + purchasedThisOne);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // The third pass grants bundle purchases to individual videos. Only a
            // NullPointerException is caught here.
            try {
                // Set isPurchased in videos[]
                // Each bundle maps its product ID to a comma-separated list of video product IDs
                Iterator iABundlesIterator = LVATabUtilities.iapBundles.entrySet().iterator();
                while (iABundlesIterator.hasNext()) {
                    Map.Entry thisIAPBundle = (Map.Entry)iABundlesIterator.next();
                    Purchase purchase = inventory.getPurchase(((String) thisIAPBundle.getKey()).toLowerCase());
                    Boolean bundleValid = (purchase != null && verifyDeveloperPayload(purchase));

                    // purchasedBool = true if this bundle is recorded in PurchasesAlreadyMade
                    String purchasesAlreadyMade2 = LVATabUtilities.mainActivity.getSharedPreferences(
                            LVATabUtilities.mainActivity.getPackageName(), Context.MODE_PRIVATE)
                            .getString("PurchasesAlreadyMade","");
                    Boolean purchasedBool = purchasesAlreadyMade2.contains(((String) thisIAPBundle.getKey()).toLowerCase());


                    // Example: the bundle value "a1,b2" splits into "a1" and "b2". Each video
                    // whose product ID equals one of them exactly, case-sensitive and with no
                    // trimming, is marked purchased. These flags are saved the next time onPause
                    // writes the array.
                    if(bundleValid || purchasedBool) {
                        String productIdStr = (String) thisIAPBundle.getValue();
                        String[] productIdArr = productIdStr.split("\\,");
                        for(int j=0;j<productIdArr.length;j++) {
                            // Now you have each productId, check against videos[]
                            for(int k=0;k<videos.length;k++) {
                                if (videos[k].getProductId().equals(productIdArr[j])) {
                                    // Found a match! Set videos[k] to purchased
                                    videos[k].setPurchased(true);
                                }
                            }
                        }
                    }
                }
            }
            catch (NullPointerException npe){
                npe.printStackTrace();
            }
        }
    }

    /**
     * Both the in-app purchase pass and the bundle pass call this, so its result decides whether
     * an inventory purchase counts.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        // The payload is not checked; every purchase is accepted
        p.getDeveloperPayload();

        return true;
    }

    /**
     * Starts a download for videos[indexOfVideoToPlay]. The item's type and the videoDefinition
     * preference together pick the URL. The task joins the static list before it executes, so
     * downloadInProgress and the delete dialog see it at once.
     */
    public void downloadVideo() {

        Boolean downloadInProgress = false;

        // Same test as downloadInProgress: any task in the RUNNING state.
        for (int i = 0; i<downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                downloadInProgress = true;
            }
        }

        // The dialog is only a notice; the new task is still created and executed below.
        // AsyncTask.execute runs tasks one after another on its serial executor, which is why the
        // message says the download starts later.
        if (downloadInProgress){
            new AlertDialog.Builder(LVATabUtilities.mainActivity).setTitle( "Another download is currently in progress!").setMessage("This download will start once your other downloads are complete.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int whichButton ) {
                    // Nothing to do - just dismisses the dialog
                }
            }).show();
        }

        // Created after the tap has set indexOfVideoToPlay. The task copies that index now, so a
        // later tap does not redirect it.
        DownloadTask downloadTask = new DownloadTask(LVATabUtilities.mainActivity);
        downloadTasks.add(downloadTask);

        String filenameFromVAP = videos[indexOfVideoToPlay].getFilename();

        // PDFs and MP3s come from the app's S3 bucket, as the list tab fetches them
        if (videos[indexOfVideoToPlay].getVideoType().equals("openPDF") || videos[indexOfVideoToPlay].getVideoType().equals("openMP3")) {
            // PDF and MP3 items take their URL from LVATabUtilities.s3Link and skip the definition
            // choice entirely.
            downloadTask.execute(LVATabUtilities.s3Link(filenameFromVAP));
            return;
        }

        // Maps the item's filename to the key used by the three definition maps.
        String filenameFromVimeo = LVATabUtilities.getVimeoFilename(filenameFromVAP);

        // Prefer the "-PROCESSED-VAP" version of the filename if one exists
        String filenameFromVimeoWithPROCESSED = filenameFromVimeo.split("-VAP")[0] + "-PROCESSED-VAP";
        // Example: "clip-VAP" becomes "clip-PROCESSED-VAP", because the split keeps only the text
        // before the first "-VAP". The processed key is adopted only if the LD map contains it,
        // and it is then looked up in whichever map the preference selects.
        if (LVATabUtilities.vimeoLD.get(filenameFromVimeoWithPROCESSED) != null) {
            filenameFromVimeo = filenameFromVimeoWithPROCESSED;
        }


        // Defaults to "LD" when the user has never chosen a definition.
        String videoDefinition = PreferenceManager.getDefaultSharedPreferences(LVATabUtilities.mainActivity).getString("videoDefinition","LD");



        // The chosen map's value becomes sUrl[0] in doInBackground.
        if (videoDefinition.equals("LD")) {
            // Now download low-definition video
            downloadTask.execute(LVATabUtilities.vimeoLD.get(filenameFromVimeo));
        }
        else if (videoDefinition.equals("SD")) {
            // Now download standard-definition video
            downloadTask.execute(LVATabUtilities.vimeoSD.get(filenameFromVimeo));
        }
        else if (videoDefinition.equals("HD")) {
            // Now download high-definition video
            downloadTask.execute(LVATabUtilities.vimeoHD.get(filenameFromVimeo));
        }
    }

    /**
     * Inflates fragment_grid_view, configures the grid and wires item clicks. It adds a delete
     * button when some file is on disk, applies the tab background and returns the root view. It
     * also assigns gridView, which almost every other method needs.
     */
    public ViewGroup setUpGridView(LayoutInflater inflater, ViewGroup container) {

        /*
         * Initial set up
         */

        final ViewGroup gridViewTab = (ViewGroup) inflater.inflate( R.layout.fragment_grid_view, container, false);

        LinearLayout mainLinearLayout = (LinearLayout) gridViewTab.findViewById(R.id.mainLinearLayout);
        gridView = (LVANonScrollingGridView) gridViewTab.findViewById(R.id.gridView);

        /*
         * Number of columns
         */
        gridView.setNumColumns(calculateNumberOfColumns());


        /*
         * Transparent background and padding
         */
        gridView.setBackgroundColor( Color.TRANSPARENT );

        // Gives 2 dp of padding on the left, top and right; the bottom padding equals the tab bar
        // height.
        int padding = (int) (2 * LVATabUtilities.getScreenDensity());
        mainLinearLayout.setPadding(padding, padding, padding, LVATabUtilities.getTabBarHeight());
        // Blocking descendant focus stops views inside the layout from taking focus away from the
        // grid.
        mainLinearLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        /*
         * Color hint grid view background
         */
        gridView.setCacheColorHint(Color.TRANSPARENT);

        /*
         * Disable overscroll effect
         */
        gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        /*
         * Make sure that the LVANonScrollingGridView isn't scrollable!
         */
        gridView.setExpanded(true);

        /*
         * Make the selector transparent
         */
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        /*
         * Set up the grid adapter
         */
        gridView.setAdapter(new LVAGridViewArrayAdapter2(this));

        /*
         * Click listener
         */
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {

                // Both static copies are written: this class's copy feeds playVideoFromFile,
                // downloadVideo and DownloadTask, and the copy in LVATabUtilities serves code
                // outside this class.
                indexOfVideoToPlay = position;
                LVATabUtilities.indexOfVideoToPlay = position;

                // Redirect to another view
                if ("goToAnotherView".equals(videos[position].getVideoType()) && "Video With Chapter List".equals(videos[position].getFilename())) {

                    // Only items whose type is "goToAnotherView" and whose filename is "Video With
                    // Chapter List" reach this branch. Every other tap only records the index.
                    // Putting the constant first in the equals calls avoids a NullPointerException
                    // when either field is null.
                    previewTab = new LVAGridChaptersTab();
                    ((LVAGridChaptersTab) previewTab).setTabPosition(tabNumber);
                    ((LVAGridChaptersTab) previewTab).setSubTabNumber(position);
                    ((LVAGridChaptersTab) previewTab).setMainVideoDetails(videos[position]);

                    // The chapters tab is added under the tag "Preview".
                    LVATabUtilities.addFragmentToCurrentFragment(previewTab,"Preview");
                }


            }
        });

        /*
         * "Delete all downloaded videos" button
         */
        // First, check if any videos have been downloaded. If not, don't show button

        Boolean showDeleteButton = false;
        // Scans every video, and the button appears if at least one reports state 2.
        for (int i = 0; i<videos.length;i++) {
            int isDownloaded = videos[i].isDownloaded(LVATabUtilities.mainActivity);
            if (isDownloaded == 2) { // File downloaded
                showDeleteButton = true;
            }
        }

        if (showDeleteButton) {
            // The button is built in code and appended to the end of mainLinearLayout.
            final Button deleteButton = new Button(LVATabUtilities.mainActivity);
            LinearLayout.LayoutParams deleteButtonLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            deleteButtonLP.setMargins(0, 10, 0, 20);
            deleteButton.setLayoutParams(deleteButtonLP);
            deleteButton.setText("Delete downloaded videos");
            deleteButton.setTextColor(Color.parseColor("#FFFFFF"));
            // The colour comes from the app property NavBarColourHEX. Color.parseColor throws
            // IllegalArgumentException if that value is not a valid colour string.
            deleteButton.setBackgroundColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Checks again at click time, using stored file sizes, since downloads may
                    // have changed since the button was shown.
                    Boolean anyVideosDownloaded = false;
                    for (int i = 0; i<videos.length;i++) {
                        if (videos[i].getFileSize()>0) {
                            anyVideosDownloaded = true;
                        }
                    }

                    if (anyVideosDownloaded) {

                        // The delete action sits on the negative button and Cancel on the positive
                        // one.
                        new AlertDialog.Builder(LVATabUtilities.mainActivity).setTitle("Are you sure?").setMessage("All videos downloaded via this app will be deleted.").setNegativeButton("Yes, delete all videos", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                for (int i = 0; i<videos.length;i++) {
                                    // Deletes the file and sets the size to -1, so the
                                    // getFileSize() > 0 test above treats the video as not
                                    // downloaded.
                                    videos[i].deleteVideo(LVATabUtilities.mainActivity);
                                    videos[i].setFileSize(-1);

                                    // Cancel all active downloads
                                    for (int j = 0; j<downloadTasks.size();j++) {
                                        // cancel(true) also interrupts the worker.
                                        // doInBackground's isCancelled check then stops the copy
                                        // loop, and onCancelled removes the task from the list.
                                        downloadTasks.get(j).cancel(true);
                                    }

                                    // Hide the progress view layouts of the grid cells visible on screen
                                    for (int j = 0; j < gridView.getChildCount(); j++) {
                                        try {
                                            // Each cell has its own try, so a child without the
                                            // overlay view does not stop the others from being
                                            // hidden.
                                            RelativeLayout progressViewLayout = (RelativeLayout) gridView.getChildAt(j).findViewById(R.id.progressViewLayout);
                                            progressViewLayout.setVisibility(View.GONE);
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    gridView.invalidateViews();

                                    // Hidden once deletion has run, since nothing is left to
                                    // delete.
                                    deleteButton.setVisibility(View.GONE);
                                }

                                new AlertDialog.Builder(LVATabUtilities.mainActivity).setTitle("All videos have been deleted!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Nothing to do - just dismisses the dialog
                                    }
                                }).show();
                            }
                        }).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Nothing to do - just dismisses the dialog
                            }
                        }).show();
                    } else {
                        new AlertDialog.Builder(LVATabUtilities.mainActivity).setTitle("No videos have been downloaded!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Nothing to do - just dismisses the dialog
                            }
                        }).show();
                    }
                }
            });

            mainLinearLayout.addView(deleteButton);
        }

        /*
         * Alpha blend or background image
         */
        LVATabUtilities.setUpTabBackground(LVATabUtilities.mainActivity, gridViewTab, viewProperties);

        /*
         * All done!
         */
        return gridViewTab;
    }

    /**
     * Divides one screen dimension by a minimum thumbnail width of 300 dp and truncates. Example
     * at density 3 on a 1080 x 1920 screen: the minimum width is 900 px. Portrait uses the smaller
     * side, 1080, for 1 column, and landscape uses the larger side, 1920, for 2.
     */
    public int calculateNumberOfColumns() {

        int[] sizes = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int width = sizes[0];
        int height = sizes[1];

        int numColumns = 0;

        int minimumThumbnailWidth = (int)(300 * LVATabUtilities.getScreenDensity());

        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            int smallestDimension = Math.min(width,height);
            numColumns = smallestDimension / minimumThumbnailWidth;
        } else {
            int largestDimension = Math.max(width,height);
            numColumns = largestDimension / minimumThumbnailWidth;
        }

        return numColumns;
    }

    /**
     * Updates every video whose filename, minus its last four characters, occurs in the URL; for
     * example, "clip.mp4" matches any URL containing "clip". A filename shorter than four
     * characters makes substring throw. The method then logs all sizes and saves the array.
     */
    public void updateFileSize(String urlBeingDownloaded, int fileLength) {
        for (int i = 0; i<videos.length; i++) {
            if (urlBeingDownloaded.contains(videos[i].getFilename().substring(0, videos[i].getFilename().length() - 4))) {
                videos[i].setFileSize(fileLength);
            }
        }
        printFileSizes();
        // Write videos array to SharedPreferences
        LVATabUtilities.writeVideosArrayToSharedPreferences(LVATabUtilities.mainActivity, videos,
                "LVAGridViewTab" + tabNumber);
    }

    /**
     * Returns the state reported by LVAVideo.isDownloaded; setUpGridView treats 2 as downloaded.
     */
    public int isVideoDownloaded(int videoPosition) {
        return videos[videoPosition].isDownloaded(LVATabUtilities.mainActivity);
    }



    /**
     * Must be called before onCreateView, because tabNumber picks both the tab data and the
     * storage key.
     */
    public void setTabPosition(int tabPosition) {
        tabNumber = tabPosition;
    }


    /**
     * Background Async Task to download a video file
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private String urlBeingDownloaded;
        /**
         * Copy of indexOfVideoToPlay taken at construction. Every write, file name and UI update
         * in this task targets this position.
         */
        private int index;
        private int tab;

        /**
         * Rebound by onActivityCreated when the fragment is recreated; the progress and completion
         * callbacks draw through these fields.
         */
        private GridView downloadGridView;
        private Activity downloadActivity;

        public DownloadTask(Context context) {
            this.context = context;
            index = indexOfVideoToPlay;
            downloadGridView = gridView;
            downloadActivity = LVATabUtilities.mainActivity;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // Keep the CPU running while the file downloads
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Tagged with the class name. It is released in the finally block, which runs on every
            // return path, including the HTTP error return and cancellation.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wl.acquire();

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                Log.d("BRIDENO","LVAGridViewTab doInBackground("+sUrl[0]+")");
                URL url = new URL(sUrl[0]);


                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any non-null return string marks failure and becomes the text of the error
                    // toast in onPostExecute.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                // The size is stored and saved before any bytes arrive. A length of -1 is stored
                // as is.
                videos[index].setFileSize(fileLength);

                LVATabUtilities.writeVideosArrayToSharedPreferences(downloadActivity, videos,
                        "LVAGridViewTab" + tabNumber);

                // download the file
                input = connection.getInputStream();
                // Uses the same path rule as playVideoFromFile: the external files directory plus
                // the S3 filename with whitespace removed.
                output = new FileOutputStream(context.getExternalFilesDir(null) + "/" + videos[index].getS3Filename().replaceAll("\\s+",""));

                // Copies the stream in 4096-byte chunks until read returns -1.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // total is a long, so total * 100 cannot overflow int on large files. Example:
                    // 2,048,000 bytes of 4,096,000 gives 50. When the length is unknown, no
                    // progress is published.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception is returned as its string, which the user then sees in the toast.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) { }

                if (connection != null)
                    connection.disconnect();

                wl.release();
            }

            // A null return signals success to onPostExecute.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

            super.onProgressUpdate(progress);

            try {
                Log.d("BRIDENO","Progress - " + progress[0]);

                // Runs on the UI thread. Grid children cover only the visible positions, so child
                // i holds position firstVisiblePosition + i. For example, with first visible
                // position 6 and index 8, child 2 gets the overlay; if the cell is scrolled off
                // screen, nothing is drawn.
                int numVisibleChildren = downloadGridView.getChildCount();
                int firstVisiblePosition = downloadGridView.getFirstVisiblePosition();

                for (int i = 0; i < numVisibleChildren; i++) {
                    int positionOfView = firstVisiblePosition + i;
                    if (positionOfView == index) {


                        // The overlay is shown at 90% opacity and pinned to all four edges of the
                        // cell's logo view.
                        RelativeLayout progressViewLayout = (RelativeLayout) downloadGridView.getChildAt(i).findViewById(R.id.progressViewLayout);
                        progressViewLayout.setVisibility(View.VISIBLE);
                        progressViewLayout.setBackgroundColor(Color.parseColor("#2e2e2e"));
                        progressViewLayout.setAlpha(0.9f);

                        ((RelativeLayout.LayoutParams) progressViewLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_TOP, R.id.logo);
                        ((RelativeLayout.LayoutParams) progressViewLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.logo);
                        ((RelativeLayout.LayoutParams) progressViewLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_LEFT, R.id.logo);
                        ((RelativeLayout.LayoutParams) progressViewLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_RIGHT, R.id.logo);

                        ProgressBar progressBar = (ProgressBar) downloadGridView.getChildAt(i).findViewById(R.id.progressBar);
                        progressBar.setProgress(progress[0]);

                        TextView loadingLabel = (TextView) downloadGridView.getChildAt(i).findViewById(R.id.downloadingLabel);
                        loadingLabel.setText("Downloading...");

                    }
                }

            } catch (Exception e) {
                // Errors such as a missing view are printed and ignored, and the download carries
                // on.
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            // After cancel this runs instead of onPostExecute, so the task must be removed from
            // the static list here too.
            downloadTasks.remove(this);
        }

        @Override
        protected void onPostExecute(String result) {
            // The task is removed first, so it no longer counts as in progress when the toast
            // appears.
            downloadTasks.remove(this);

            try {

                if (result != null)
                    Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context, "Download complete!", Toast.LENGTH_LONG).show();

                int numVisibleChildren = downloadGridView.getChildCount();
                int firstVisiblePosition = downloadGridView.getFirstVisiblePosition();

                for (int i = 0; i < numVisibleChildren; i++) {
                    int positionOfView = firstVisiblePosition + i;
                    // Uses the same position mapping as onProgressUpdate to hide this video's
                    // overlay if its cell is visible.
                    if (positionOfView == index) {
                        RelativeLayout progressViewLayout = (RelativeLayout) downloadGridView.getChildAt(i).findViewById(R.id.progressViewLayout);
                        progressViewLayout.setVisibility(View.GONE);
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs each video's display name with its stored file size.
     */
    public void printFileSizes() {
        for (int i = 0; i<videos.length; i++) {
            Log.d("BRIDENO", videos[i].getDisplayName() + " filesize - " + videos[i].getFileSize());
        }

    }
}
