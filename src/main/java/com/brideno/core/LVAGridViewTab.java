/*
 * Shows one tab's videos as a grid fragment. onCreateView loads the tab's properties and video
 * array through LVATabUtilities, fills in layout defaults and overlays state saved in shared
 * preferences, then setUpGridView sizes the grid and wires up taps. Each onResume re-queries the
 * billing inventory, and onQueryInventoryFinishedHandler folds store purchases, stored purchase
 * strings and bundle ownership into the videos' purchased flags and the shared in-app purchase
 * list. A tap is routed by the "Preview" property to a sub-fragment, streaming, file playback, a
 * download or purchaseVideo. Downloads run as DownloadTask instances kept in a static list, so a
 * recreated fragment can re-point them at its new grid.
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
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import java.util.List;
import java.util.Map;

/**
 * Implements LVAVideosTabInterface so other tabs can ask this one about file sizes and download
 * status (updateFileSize, isVideoDownloaded), and LVATabWithIAPInterface for the purchase flow;
 * the MediaPlayer listener only turns on looping.
 */
public class LVAGridViewTab extends Fragment implements  MediaPlayer.OnPreparedListener, LVAVideosTabInterface, LVATabWithIAPInterface
{
    /**
     * Index of the most recently tapped grid cell. It is static, so it is shared by every instance
     * and survives fragment recreation. streamVideo, playVideoFromFile, downloadVideo,
     * purchaseVideo and showPurchaseAlert all read it, so a tap must set it before any of them
     * runs.
     */
    static int indexOfVideoToPlay;
    LVANonScrollingGridView gridView;
    public LVAVideo[] videos;
    /**
     * String-valued layout and behaviour settings for this tab; numeric entries are parsed with
     * Double.parseDouble or Integer.parseInt each time setUpGridView or calculateNumberOfColumns
     * reads them.
     */
    public Map<String, String> viewProperties;

    /**
     * These indexes select this tab's data in LVATabUtilities and stay -1 until set; only
     * tabNumber has a setter in this class, and it also forms the shared-preferences key
     * "LVAGridViewTab" + tabNumber.
     */
    private int tabNumber = -1;
    private int subTabNumber = -1;
    private int subSubTabNumber = -1;

    /**
     * Per-video store prices and descriptions, rebuilt at the length of videos on each successful
     * inventory query; an entry stays null when its SkuDetails lookup throws before reaching it.
     */
    private String[] productPrice;
    private String[] productTitle;
    private String[] parentProductPrice;
    private String[] parentProductTitle;

    /**
     * Fragment opened by the latest tap; each tap that opens a screen replaces it.
     */
    Fragment previewTab;

    /**
     * Refresh flags shared across instances. TAB_REFRESHED has no initializer, so it is null until
     * onPause first clears it.
     */
    private static Boolean TAB_REFRESHED;
    private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;

    /**
     * Every DownloadTask created by downloadVideo, kept until onPostExecute or onCancelled removes
     * it. Being static, the list outlives the fragment, which lets onActivityCreated hand
     * surviving tasks the new grid and activity, and lets the delete button cancel them.
     */
    static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("BRIDENO", "LVAGridViewTab onCreateView");

        // Properties are loaded first because addDefaultLayoutValuesIfNecessary and setUpGridView
        // both read them.
        this.viewProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);
        this.videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);

        addDefaultLayoutValuesIfNecessary();

        // Overlays state written under the same per-tab key by onPause, the inventory handler and
        // DownloadTask onto the freshly loaded array, so that state survives the fragment being
        // recreated.
        this.videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(this.videos, getActivity(), "LVAGridViewTab" + this.tabNumber);
        
        // The view is built last, once videos and viewProperties hold their final contents for the
        // adapter.
        return this.setUpGridView(inflater, container);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // This is a hack where we point the videosTabInterface to the top-most LVAVideosTab
        // The LVAVideosTab of the current view receives this on resume, and slaps the
        // videosTabInterface back onto it's own view further down the chain.
        LVAListViewSubChapterTab.videosTabInterface = this;
        LVAGridViewSubChapterTab.videosTabInterface = this;
        LVAPreviewTab.videosTabInterface = this;
        
        // Re-queried on every resume so purchases made while another screen was showing update the
        // purchased flags; the result arrives through gotInventoryListener.
        queryInventory();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saved under the same per-tab key that onCreateView reads back.
        LVATabUtilities.writeVideosArrayToSharedPreferences(getActivity(), videos, "LVAGridViewTab" + tabNumber);

        // While a refresh is underway the flag is left alone, so a pause caused by the refresh
        // itself doesn't mark the tab as unrefreshed.
        if (!TAB_IN_MIDDLE_OF_REFRESH)
        {
            TAB_REFRESHED = false;
        }
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        Log.d("BRIDENO", "onStop");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        Log.d("BRIDENO", "Config Changed!");

        try
        {
            // "Preview" is the tag used when the chapters tab or the preview tab is added on a
            // tap. Detaching and reattaching that fragment makes it rebuild its view for the new
            // orientation.
            Fragment previewFragment = getFragmentManager().findFragmentByTag("Preview");
            if (previewFragment != null)
            {
                getFragmentManager().beginTransaction()
                    .detach(previewFragment)
                    .attach(previewFragment)
                    .commit();
            }
        }
        catch (Exception e)
        {
            // A failure here is only logged, so the column update below still runs.
            Log.d("BRIDENO", "Error on orientation change");
            e.printStackTrace();
        }

        // Only the column count is recomputed here; padding and the ImageViewScaleFactor property
        // keep the values set when the view was built.
        this.gridView.setNumColumns(calculateNumberOfColumns());
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.d("BRIDENO", "LVAGridViewTab onAttach()");
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
    
        // Downloads started by an earlier instance still hold its destroyed grid and activity;
        // re-pointing them here lets their progress updates reach the visible grid. This runs
        // after onCreateView, so this.gridView is already set.
        for (int i=0; i < downloadTasks.size(); i++)
        {
            downloadTasks.get(i).downloadGridView = this.gridView;
            downloadTasks.get(i).downloadActivity = this.getActivity();
        }
    }

    public void streamVideo()
    {
        // Streams the tapped video by its filename from start time "0"; indexOfVideoToPlay must
        // already hold a valid index.
        LVATabUtilities.playVideo(getActivity(), this.videos[this.indexOfVideoToPlay].getFilename(), "0");
    }

    public void playVideoFromFile()
    {
        Log.d("BRIDENO", "playVideoFromFile()");
        Intent intent = new Intent(getActivity(), LVATabUtilities.WatchVideoClass);
        // The path has to match the one DownloadTask writes: the app's external files directory, a
        // slash, then the S3 filename with all whitespace removed. For example "Jab Drill.mp4"
        // becomes <dir>/JabDrill.mp4.
        intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD",
            getActivity().getExternalFilesDir(null)
            + "/"
            + this.videos[this.indexOfVideoToPlay].getS3Filename().replaceAll("\\s+",""));
        intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
        this.startActivity(intent);
    }

    /**
     * True when at least one tracked task is RUNNING; pending or finished tasks don't count, so an
     * empty list gives false.
     */
    public static Boolean downloadInProgress()
    {
        Boolean downloadInProgress = false;

        for (int i=0; i < downloadTasks.size(); i++)
        {
            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING)
            {
                downloadInProgress = true;
            }
        }
        
        return downloadInProgress;
    }

    /**
     * Defaults apply only when CellWidthiPhone is absent. In that case every phone and tablet key
     * is written at once, overwriting any of them the tab did set. Grid values are fractions of
     * the screen (0.96 is 96% of the width), and cell widths are compared with the screen width
     * divided by density in setUpGridView.
     */
    public void addDefaultLayoutValuesIfNecessary()
    {
        if (this.viewProperties.get("CellWidthiPhone") == null)
        {
            this.viewProperties.put("CellWidthiPhone", "180");
            this.viewProperties.put("CellHeightiPhone", "90");
            this.viewProperties.put("GridXiPhone", "0.02");
            this.viewProperties.put("GridYiPhone", "0.05");
            this.viewProperties.put("GridWidthiPhone", "0.96");
            this.viewProperties.put("GridHeightiPhone", "0.98");

            this.viewProperties.put("GridXiPhonePortrait", "0.02");
            this.viewProperties.put("GridYiPhonePortrait", "0.05");
            this.viewProperties.put("GridWidthiPhonePortrait", "0.96");
            this.viewProperties.put("GridHeightiPhonePortrait", "0.95");

            this.viewProperties.put("CellWidthiPad", "250");
            this.viewProperties.put("CellHeightiPad", "125");
            this.viewProperties.put("GridXiPad", "0.02");
            this.viewProperties.put("GridYiPad", "0.05");
            this.viewProperties.put("GridWidthiPad", "0.96");
            this.viewProperties.put("GridHeightiPad", "0.98");

            this.viewProperties.put("GridXiPadPortrait", "0.02");
            this.viewProperties.put("GridYiPadPortrait", "0.05");
            this.viewProperties.put("GridWidthiPadPortrait", "0.96");
            this.viewProperties.put("GridHeightiPadPortrait", "0.98");
        }
    }

    public void queryInventory()
    {
        Log.d("BRIDENO", "LVAGridViewTab queryInventory");

        // The SKU list comes from the app-wide inAppPurchases, lowercased because every inventory
        // lookup below also lowercases its ids.
        List<String> skuList = new ArrayList<String>();
        for (int i = 0; i < LVATabUtilities.inAppPurchases.length; i++)
        {
            skuList.add(LVATabUtilities.inAppPurchases[i].getProductId().toLowerCase());
        }

        for (int i=0; i< skuList.size(); i++)
        {
            Log.d("BRIDENO", "Querying for SKU - " + skuList.get(i));
        }

        try
        {
            // flagEndAsync clears the helper's in-progress marker so an earlier unfinished
            // operation doesn't block this query. Any exception is only printed, which leaves
            // every purchased flag as it was.
            LVATabUtilities.iabHelper.flagEndAsync();
            LVATabUtilities.iabHelper.queryInventoryAsync(true, skuList, gotInventoryListener);
            Log.d("BRIDENO", "LVAGridViewTab queryInventory");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to onQueryInventoryFinishedHandler, which calls getActivity() at once, so the
     * fragment must still be attached when the query completes.
     */
    IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            onQueryInventoryFinishedHandler(result,inventory);
        }
    };

    /**
     * On success it makes three passes: per-video purchased flags and prices, then the shared
     * inAppPurchases list, then bundle ownership, which marks the listed videos as purchased. Each
     * pass catches its own exceptions, so a failure in one doesn't stop the next. A failed query
     * only writes a log line.
     */
    public void onQueryInventoryFinishedHandler(IabResult result, Inventory inventory)
    {
        Log.d("BRIDENO", "LVAGridAllTab - Query inventory finished.");
        // Purchase history that this app keeps as a single string under PurchasesAlreadyMade;
        // ownership is tested below by substring search in it.
        String purchasedProducts = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).getString("PurchasesAlreadyMade", "");

        Boolean purchaseValueChanged = false;
        if (result.isFailure())
        {
            Log.d("BRIDENO", "Failed to query inventory: " + result);
        }
        else
        {
            Log.d("BRIDENO", "Query inventory was successful.");

            // Loop through the tabs videos and update their purchased values from Google
            try
            {
                productPrice = new String[this.videos.length];
                productTitle = new String[this.videos.length];

                parentProductPrice = new String[this.videos.length];
                parentProductTitle = new String[this.videos.length];

                for (int i = 0; i < this.videos.length; i++)
                {
                    // Check whether this video has been purchased
                    Purchase videoPurchased = inventory.getPurchase(this.videos[i].getProductId().toLowerCase());
                    Log.d("BRIDENO", "LVAGridAllTab Checking whether product is purchased "+this.videos[i].getProductId().toLowerCase()+" - " + (videoPurchased != null));

                    // A video also counts as purchased when its parent product is owned.
                    Purchase parentProductPurchased = inventory.getPurchase(this.videos[i].getParentProductId().toLowerCase());
                    
                    // Look for the value of 'purchased' in the shared preferences and in the videos array
                    Boolean oldPurchasedValue = this.videos[i].getPurchased();
                    Log.d("BRIDENO", "LVAGridAllTab Checking whether product is purchased "+this.videos[i].getProductId().toLowerCase() + " oldPurchasedValue - " + oldPurchasedValue);
                    // The id must be followed by a dot to match. In a stored string "jab1.r", the
                    // id "jab1" matches but "jab" does not, because "jab." isn't present.
                    Boolean purchasedRentalVersion = purchasedProducts.toLowerCase().contains(this.videos[i].getProductId().toLowerCase() + ".");
                    Log.d("BRIDENO", "LVAGridAllTab Checking whether product is purchased "+this.videos[i].getProductId().toLowerCase() + " purchasedRentalVersion - " + purchasedRentalVersion);

                    // If either of these show that the product has been purchased,
                    // we consider it to be true henceforth
                    Boolean newPurchasedValue = (videoPurchased != null || parentProductPurchased != null || purchasedRentalVersion);
                    Log.d("BRIDENO", "LVAGridAllTab Checking whether product is purchased "+this.videos[i].getProductId().toLowerCase()+" newPurchasedValue - " + newPurchasedValue);

                    // Put the value back into the videos array
                    this.videos[i].setPurchased(newPurchasedValue);

                    // If the purchase value has changed for any videos, repaint the tab
                    if (oldPurchasedValue != newPurchasedValue)
                    {
                        Log.d("BRIDENO", "Purchased value for "+ this.videos[i].getProductId() +" has changed from " + oldPurchasedValue + " to " + newPurchasedValue);
                        // One changed flag is enough to repaint the grid once after the loop.
                        purchaseValueChanged = true;
                    }

                    // Populate the productPrice and productTitle arrays
                    try
                    {
                        // When the inventory holds no details for a product, the lookup yields
                        // null and the following call throws. The catch keeps the loop going, so
                        // the remaining videos still get their flags.
                        SkuDetails thisProductSkuDetails = inventory.getSkuDetails(this.videos[i].getProductId().toLowerCase());
                        Log.d("BRIDENO", "productPrice[i] = " + thisProductSkuDetails.getPrice());
                        productPrice[i] = thisProductSkuDetails.getPrice();
                        productTitle[i] = thisProductSkuDetails.getDescription();
                        
                        SkuDetails parentProductSkuDetails = inventory.getSkuDetails(this.videos[i].getParentProductId().toLowerCase());
                        Log.d("BRIDENO", "parentProductPrice[i] = " + parentProductSkuDetails.getPrice());
                        parentProductPrice[i] = parentProductSkuDetails.getPrice();
                        parentProductTitle[i] = parentProductSkuDetails.getDescription();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Written whether or not any flag changed, under the same key onPause uses.
                LVATabUtilities.writeVideosArrayToSharedPreferences(getActivity(), this.videos, "LVAGridViewTab" + this.tabNumber);

                if (purchaseValueChanged)
                {
                    // invalidateViews makes the grid redraw its visible cells from the updated
                    // flags.
                    this.gridView.invalidateViews();
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            // Updates price, title and purchased flag on each shared LVAInAppPurchase; a failed
            // lookup for one product is caught and the rest still continue.
            for (int i = 0; i < LVATabUtilities.inAppPurchases.length; i++)
            {
                LVAInAppPurchase inAppPurchase = LVATabUtilities.inAppPurchases[i];

                try
                {
                    SkuDetails skuDetails = inventory.getSkuDetails(inAppPurchase.getProductId().toLowerCase());
                    inAppPurchase.setPrice(skuDetails.getPrice());
                    inAppPurchase.setTitle(skuDetails.getDescription());

                    Log.d("BRIDENO", "Price for "+ inAppPurchase.getProductId().toLowerCase() + " is " + skuDetails.getPrice() + ".");
                    Log.d("BRIDENO", "Title for "+ inAppPurchase.getProductId().toLowerCase() + " is " + skuDetails.getDescription() + ".");

                    // Check if purchased
                    Purchase inAppPurchasePurchased = inventory.getPurchase(inAppPurchase.getProductId().toLowerCase());
                    
                    // A store purchase counts only if verifyDeveloperPayload accepts it.
                    Boolean purchasedThisIAP = (inAppPurchasePurchased != null && verifyDeveloperPayload(inAppPurchasePurchased));
                    
                    // If the product hasn't been purchased we should check whether a rental version
                    // of the product has been purchased.
                    String productsAlreadyPurchased = getActivity().getSharedPreferences(getActivity().getPackageName(),
                        Context.MODE_PRIVATE).getString("PurchasesAlreadyMade", "");
                    // Unlike the per-video test above, this one has no trailing dot, so any stored
                    // text containing the id matches.
                    Boolean rentalStillValid = productsAlreadyPurchased.contains(inAppPurchase.getProductId().toLowerCase());

                    // If either of these show that the product has been purchased,
                    // we consider it to be true henceforth
                    inAppPurchase.setPurchased(purchasedThisIAP || rentalStillValid);

                    Log.d("BRIDENO", "purchasedThisIAP - " + purchasedThisIAP);

                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            try
            {
                // Each entry maps a bundle product id to a comma-separated list of video product
                // ids. For example, owning "bundle1" mapped to "jab,hook" marks the videos whose
                // ids equal "jab" or "hook", compared exactly and case-sensitively.
                for (Map.Entry<String, String> entry : LVATabUtilities.iapBundles.entrySet())
                {
                    // Check if purchased
                    Purchase inAppBundlePurchased = inventory.getPurchase(entry.getKey().toLowerCase());
                    Boolean purchasedThisBundle = (inAppBundlePurchased != null && verifyDeveloperPayload(inAppBundlePurchased));
                    String bundlesAlreadyPurchased = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).getString("PurchasesAlreadyMade", "");
                    Boolean rentalStillValid = bundlesAlreadyPurchased.contains(entry.getKey().toLowerCase());

                    if (purchasedThisBundle || rentalStillValid)
                    {
                        String videoProductIDs[] = entry.getValue().split("\\,");

                        for (int i = 0; i < videoProductIDs.length; i++)
                        {
                            for (int v = 0; v < this.videos.length; v++)
                            {
                                if (this.videos[v].getProductId().equals(videoProductIDs[i]))
                                {
                                    this.videos[v].setPurchased(true);
                                }
                            }
                        }                        
                    }
                }
            }
            catch (NullPointerException npe)
            {
                // A NullPointerException ends this pass; flags already set in the earlier passes
                // remain.
                npe.printStackTrace();
            }
        }

    }

    /** Reads the developer payload of a purchase; every purchase is accepted. */
    boolean verifyDeveloperPayload(Purchase p)
    {
        p.getDeveloperPayload();

        return true;
    }

    /**
     * Queues a download of the tapped video in the quality chosen in the default preferences, LD
     * when unset. The in-progress alert only informs: the new task is still created and executed.
     * AsyncTask.execute runs tasks one at a time on its default serial executor, so the new task
     * waits for the running one.
     */
    public void downloadVideo()
    {
        Boolean downloadInProgress = false;
        
        for (int i=0; i < downloadTasks.size(); i++)
        {
            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING)
            {
                downloadInProgress = true;
            }
        }
        
        if (downloadInProgress)
        {
            new AlertDialog.Builder(getActivity())
                .setTitle("Another download is currently in progress!")
                .setMessage("This download will start once your other downloads are complete.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                })
                .show();
        }

        // Added to the static list before it runs, so downloadInProgress and the delete button can
        // see and cancel it; the constructor captures indexOfVideoToPlay now.
        DownloadTask downloadTask = new DownloadTask(getActivity());
        downloadTasks.add(downloadTask);

        String videoToDownload = this.videos[this.indexOfVideoToPlay].getFilename();

        // The result is used as the key into the vimeoLD, vimeoSD and vimeoHD URL maps.
        String vimeoFilename = LVATabUtilities.getVimeoFilename(videoToDownload);

        // Check if assets have already been processed for download
        String vimeoFilenameWithPROCESSED = vimeoFilename.split("-VAP")[0] + "-PROCESSED-VAP";

        // Everything before the first "-VAP" is kept and "-PROCESSED-VAP" appended, so "jab-VAP"
        // becomes "jab-PROCESSED-VAP". The processed key is used only when the LD map has it, and
        // then it selects from whichever map is chosen below.
        if (LVATabUtilities.vimeoLD.get(vimeoFilenameWithPROCESSED) != null)
        {
            vimeoFilename = vimeoFilenameWithPROCESSED;
        }

        String videoDefinition = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("videoDefinition","LD");

        // A definition other than LD, SD or HD leaves the task listed but never executed. If the
        // chosen map lacks the key, execute receives null, and the exception from building the URL
        // is returned as the error result shown by onPostExecute.
        if (videoDefinition.equals("LD"))
        {
            downloadTask.execute(LVATabUtilities.vimeoLD.get(vimeoFilename));
        }
        else if (videoDefinition.equals("SD"))
        {
            downloadTask.execute(LVATabUtilities.vimeoSD.get(vimeoFilename));
        }
        else if (videoDefinition.equals("HD"))
        {
            downloadTask.execute(LVATabUtilities.vimeoHD.get(vimeoFilename));
        }
    }

    /**
     * Downloads one URL into the tapped video's file in the external files directory and shows
     * percent progress on that video's grid cell. As a non-static inner class, each task keeps the
     * fragment that created it and writes into that fragment's videos array and tabNumber key.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String>
    {
        private Context context;
        private GridView downloadGridView;
        private Activity downloadActivity;
        /**
         * Captured when the task is created, so later taps that change indexOfVideoToPlay don't
         * redirect this download.
         */
        private int index;
        private int tab;
        private String urlBeingDownloaded;

        public DownloadTask(Context context)
        {
            this.context = context;
            
            this.index = LVAGridViewTab.indexOfVideoToPlay;
            // The grid and activity are replaced by onActivityCreated when the fragment is
            // recreated.
            this.downloadGridView = gridView;
            this.downloadActivity = getActivity();
        }

        @Override
        protected String doInBackground(String... sUrl)
        {
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wl.acquire();

            OutputStream output = null;
            InputStream input = null;
            String result = null;
            HttpURLConnection connection = null;
            
            try
            {
                try
                {
                    Log.d("BRIDENO", "LVAGridViewTab doInBackground("+sUrl[0]+")");
                    URL url = new URL(sUrl[0]);
                    connection = (HttpURLConnection)url.openConnection();
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    {
                        return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                    }
                    
                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();

                    // The size is saved before any bytes are read, even when it is -1. The delete
                    // button treats a positive stored size as a downloaded video, so this also
                    // counts a download still in progress.
                    videos[index].setFileSize(fileLength);
                    LVATabUtilities.writeVideosArrayToSharedPreferences(downloadActivity, videos, "LVAGridViewTab" + tabNumber);
                    
                    // download the file
                    input = connection.getInputStream();
                    // Same path rule as playVideoFromFile: external files directory plus the S3
                    // filename with whitespace removed.
                    output = new FileOutputStream(context.getExternalFilesDir(null) + "/" + videos[this.index].getS3Filename().replaceAll("\\s+",""));

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;

                    // Reads 4096-byte blocks until the stream reports end with -1.
                    while ((count = input.read(data)) != -1)
                    {
                        // allow canceling with back button
                        if (isCancelled())
                        {
                            // A cancelled task stops with a null result; AsyncTask then calls
                            // onCancelled instead of onPostExecute.
                            return null;
                        }
                        total += count;

                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                            publishProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }
                }
                catch (Exception e)
                {
                    // Any failure becomes the result string, which onPostExecute shows in a toast;
                    // a null result means success.
                    result = e.toString();
                }
                finally
                {
                    // Errors while closing are ignored so the disconnect and the wake-lock release
                    // still run.
                    try
                    {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    }
                    catch (IOException ignored)
                    {
                    }

                    if (connection != null)
                        connection.disconnect();
                }
            }
            finally
            {
                // The outer finally releases the lock on every path, including the early returns
                // for an HTTP error or cancellation.
                wl.release();
            }
            return result;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            // Runs on the main thread. Grid children exist only for visible cells, so child i
            // shows adapter position firstVisiblePosition + i. With the first visible position at
            // 6, a task for index 8 updates child 2. An off-screen cell simply gets no update for
            // that tick.
            super.onProgressUpdate(progress);

            try
            {
                Log.d("BRIDENO", "Progress - " + progress[0]);

                int numVisibleChildren = downloadGridView.getChildCount();
                int firstVisiblePosition = downloadGridView.getFirstVisiblePosition();

                for (int i=0; i < numVisibleChildren; i++)
                {
                    int positionOfView = firstVisiblePosition + i;

                    // We only want to act on the relative layout referring to the
                    // view which actually wants to start the download
                    if (positionOfView == index)
                    {
                        RelativeLayout progressViewLayout = (RelativeLayout)downloadGridView.getChildAt(i).findViewById(R.id.progressViewLayout);
                        progressViewLayout.setVisibility(View.VISIBLE);
                        progressViewLayout.setBackgroundColor(Color.parseColor("#2e2e2e"));
                        progressViewLayout.setAlpha(0.9f);

                        // Position the progressLayout perfectly over the logo image
                        ((RelativeLayout.LayoutParams)progressViewLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_TOP, R.id.logo);
                        ((RelativeLayout.LayoutParams)progressViewLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.logo);
                        ((RelativeLayout.LayoutParams)progressViewLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_LEFT, R.id.logo);
                        ((RelativeLayout.LayoutParams)progressViewLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_RIGHT, R.id.logo);

                        ProgressBar progressBar = (ProgressBar)downloadGridView.getChildAt(i).findViewById(R.id.progressBar);
                        progressBar.setProgress(progress[0]);
                        TextView downloadingTextView = (TextView)downloadGridView.getChildAt(i).findViewById(R.id.downloadingLabel);
                        downloadingTextView.setText("Downloading...");
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled()
        {
            // Keeps the static list and downloadInProgress accurate once a task is cancelled.
            downloadTasks.remove(this);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Removed first so the task leaves the static list even if the UI work below throws.
            downloadTasks.remove(this);
            try
            {
                if (result != null)
                {
                    Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(context,"Download complete!", Toast.LENGTH_LONG).show();
                }

                int numVisibleChildren = downloadGridView.getChildCount();
                int firstVisiblePosition = downloadGridView.getFirstVisiblePosition();

                // Same child-to-position mapping as onProgressUpdate; the task's overlay is hidden
                // whether the download failed or succeeded.
                for (int i=0; i < numVisibleChildren; i++)
                {
                    int positionOfView = firstVisiblePosition + i;

                    // now check if the view refers to the same object
                    if (positionOfView == index)
                    {
                        RelativeLayout progressViewLayout = (RelativeLayout)downloadGridView.getChildAt(i).findViewById(R.id.progressViewLayout);
                        progressViewLayout.setVisibility(View.GONE);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the tab's view: column count and padding from the screen size and the phone or tablet
     * properties, a pressed-state selector from the nav bar colour, the adapter, the tap handler,
     * and a delete button when a video is fully downloaded. It sets the gridView field, which the
     * listeners, onConfigurationChanged and DownloadTask all use.
     */
    public ViewGroup setUpGridView(LayoutInflater inflater, ViewGroup container)
    {
        int[] screenSize = LVAButtonGroup.getScreenSize(getActivity());
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        // Inflate the root layout for the tab
        ViewGroup gridViewTab = (ViewGroup)inflater.inflate(R.layout.fragment_grid_view, container, false);

        int numberOfColumns;
        int textSize;
        double topPaddingPercent;
        double leftPaddingPercent;
        double rightPaddingPercent;
        double bottomPaddingPercent;

        // If this device is a small or normal sized device, treat it like an iPhone.
        // Otherwise treat it like an iPad.
        if (LVATabUtilities.getDeviceSizeCategory() == "small" ||
            LVATabUtilities.getDeviceSizeCategory() == "normal" ||
            LVATabUtilities.getDeviceSizeCategory() == "undefined")
        {
            // iPhone
            numberOfColumns = (int)((screenWidth * Double.parseDouble(this.viewProperties.get("GridWidthiPhone")) /
                (int)LVATabUtilities.getScreenDensity(getActivity()))
                / Integer.parseInt(this.viewProperties.get("CellWidthiPhone")));

            // Columns = whole part of screenWidth × GridWidthiPhone ÷ (int) density ÷
            // CellWidthiPhone, where the density is truncated first, so 1.5 counts as 1. For 720
            // px, density 2 and the defaults 0.96 and 180: 691.2 ÷ 2 = 345.6, ÷ 180 = 1.92, giving
            // 1 column. It is raised to 2, and ImageViewScaleFactor becomes 1.92 ÷ 2 = 0.96 for
            // the adapter.
            if (numberOfColumns < 2)
            {
                // Don't let the cell width for iPhones get beyond 50%
                this.viewProperties.put("ImageViewScaleFactor","" + (1.0 *
                    screenWidth * Double.parseDouble(this.viewProperties.get("GridWidthiPhone")) /
                    (int)LVATabUtilities.getScreenDensity(getActivity()))
                    / Integer.parseInt(this.viewProperties.get("CellWidthiPhone"))
                    / 2.0);

                numberOfColumns = 2;
            }
            else
            {
                // A scale of 1 when at least two cells fit at the configured width.
                this.viewProperties.put("ImageViewScaleFactor","1");
            }

            textSize = 12;
            // Left and top come straight from GridX and GridY; right is what remains after GridX
            // plus GridWidth, and bottom what remains after GridY plus GridHeight. With the
            // defaults, right = 1 − 0.96 − 0.02 = 0.02 and bottom = 1 − 0.98 − 0.05 = −0.03, which
            // is clamped to 0.
            topPaddingPercent = Double.parseDouble(this.viewProperties.get("GridYiPhone"));
            leftPaddingPercent = Double.parseDouble(this.viewProperties.get("GridXiPhone"));
            rightPaddingPercent = 1 - Double.parseDouble(this.viewProperties.get("GridWidthiPhone")) -
                Double.parseDouble(this.viewProperties.get("GridXiPhone"));
            bottomPaddingPercent = 1 - Double.parseDouble(this.viewProperties.get("GridHeightiPhone")) -
                Double.parseDouble(this.viewProperties.get("GridYiPhone"));

            if (bottomPaddingPercent < 0)
                bottomPaddingPercent = 0;
        }
        else
        {
            // iPad
            numberOfColumns = (int)((screenWidth * Double.parseDouble(this.viewProperties.get("GridWidthiPad")) /
                (int)LVATabUtilities.getScreenDensity(getActivity()))
                / Integer.parseInt(this.viewProperties.get("CellWidthiPad")));

            // The tablet branch uses the same column formula with no minimum: 1200 px, density 1
            // and the defaults 0.96 and 250 give 1152 ÷ 250 = 4.6, so 4 columns.
            textSize = 14;
            topPaddingPercent = Double.parseDouble(this.viewProperties.get("GridYiPad"));
            leftPaddingPercent = Double.parseDouble(this.viewProperties.get("GridXiPad"));
            rightPaddingPercent = 1 - Double.parseDouble(this.viewProperties.get("GridWidthiPad")) -
                Double.parseDouble(this.viewProperties.get("GridXiPad"));
            bottomPaddingPercent = 1 - Double.parseDouble(this.viewProperties.get("GridHeightiPad")) -
                Double.parseDouble(this.viewProperties.get("GridYiPad"));

            if (bottomPaddingPercent < 0)
                bottomPaddingPercent = 0;
        }
        
        LinearLayout mainLinearLayout = (LinearLayout)gridViewTab.findViewById(R.id.mainLinearLayout);

        // Find grid view
        gridView = (LVANonScrollingGridView)gridViewTab.findViewById(R.id.gridView);
        gridView.setNumColumns(numberOfColumns);

        // Make the gridview background colour transparent
        gridView.setBackgroundColor(Color.TRANSPARENT);

        // Set mainLinearLayout padding
        int topPadding = (int)(Math.round(screenHeight * topPaddingPercent));
        // Fractions become pixels by rounding, top and bottom against the screen height and left
        // and right against the width; 0.02 × 720 = 14.4 gives 14 px.
        int leftPadding = (int)(Math.round(screenWidth * leftPaddingPercent));
        int rightPadding = (int)(Math.round(screenWidth * rightPaddingPercent));
        int bottomPadding = (int)(Math.round(screenHeight * bottomPaddingPercent));
        mainLinearLayout.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

        // Keep focus away from the layout's children
        mainLinearLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // Clear out the cache hint to avoid a solid green background
        gridView.setCacheColorHint(Color.TRANSPARENT);

        // Disable the over scroll effect
        gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Let the grid show all of its rows
        gridView.setExpanded(true);

        //Say what happens when user taps a button
        StateListDrawable stateListDrawable = new StateListDrawable();

        // Modify the nav bar color for highlighting
        int baseColor = Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX"));
        // The pressed colour keeps the nav bar colour's hue and saturation and scales its HSV
        // value to 60%, so a value of 1.0 becomes 0.6.
        float[] hsv = new float[3];
        Color.colorToHSV(baseColor, hsv);
        hsv[2] *= 0.6f;

        // Use the darkened colour for the pressed state
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.HSVToColor(hsv)));
        
        gridView.setSelector(stateListDrawable);
        // The adapter receives viewProperties after ImageViewScaleFactor has been set above.
        gridView.setAdapter(new LVAGridViewArrayAdapter(this.getActivity(), this.videos, screenWidth, screenHeight, this.viewProperties));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // The position is stored both here and in LVATabUtilities before branching, so
            // whichever screen opens next reads the same index. The branch is chosen by the tab's
            // "Preview" property; only when none of those names match do the video's type and
            // filename decide.
            public void onItemClick(AdapterView parent, View v, int position, long id)
            {
                indexOfVideoToPlay = position;
                LVATabUtilities.indexOfVideoToPlay = position;
                
                if ("ListPreview".equals(viewProperties.get("Preview")))
                {
                    // replace swaps this grid out; the back stack entry "Videos" brings it back.
                    previewTab = new LVAListViewSubChapterTab();

                    ((LVAListViewSubChapterTab)previewTab).setVideoToPlay(videos[position]);

                    getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, previewTab)
                        .addToBackStack("Videos")
                        .commit();
                }
                else if ("GridChapters".equals(viewProperties.get("Preview")))
                {
                    previewTab = new LVAGridChaptersTab();

                    ((LVAGridChaptersTab)previewTab).setTabPosition(tabNumber);
                    ((LVAGridChaptersTab)previewTab).setSubTabNumber(position);

                    ((LVAGridChaptersTab)previewTab).setMainVideoDetails(videos[position]);

                    // add with the "Preview" tag keeps the grid underneath, and
                    // onConfigurationChanged finds the overlay by that tag.
                    getFragmentManager().beginTransaction()
                        .add(android.R.id.content, previewTab, "Preview")
                        .addToBackStack("Videos")
                        .commit();
                }
                else if ("GridPreview".equals(viewProperties.get("Preview")))
                {
                    // The data file name follows the tapped position, so position 3 reads
                    // "tab1_submenu3_data", while the properties file is the same for every
                    // position.
                    previewTab = new LVAGridViewSubChapterTab();

                    // Point the sub chapter tab at its properties and data files
                    ((LVAGridViewSubChapterTab)previewTab).propertiesFile = "properties_tab1_submenu0";
                    ((LVAGridViewSubChapterTab)previewTab).tabDataFile = "tab1_submenu" + position + "_data";
                    
                    
                    ((LVAGridViewSubChapterTab)previewTab).setVideoToPlay(videos[position]);

                    getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, previewTab)
                        .addToBackStack("Videos")
                        .commit();
                }
                else if ("Preview".equals(viewProperties.get("Preview")))
                {
                    LVAConstants.PACKAGE = getActivity().getPackageName();

                    previewTab = new LVAPreviewTab();

                    ((LVAPreviewTab)previewTab).setTabPosition(tabNumber);
                    
                    ((LVAPreviewTab)previewTab).setIndexOfVideoToShow(position);

                    ((LVAPreviewTab)previewTab).videoToPlay = videos[position];
                    
                    indexOfVideoToPlay = position;

                    // Added through the activity's fragment manager with the "Preview" tag, like
                    // the chapters tab, so it overlays the grid.
                    getActivity().getFragmentManager().beginTransaction()
                        .add(android.R.id.content, previewTab, "Preview")
                        .addToBackStack("Videos")
                        .commit();
                }
                else if ("Play".equals(viewProperties.get("Preview")))
                {
                    // Check if the video has been downloaded and ready to play.
                    int videoStatus = videos[position].isDownloaded(getActivity());
                    // Only statuses 4 and 2 are handled directly; any other value leads to the
                    // purchase flow or the stream/download choice.
                    Log.d("BRIDENO", "videoStatus - " + videoStatus);

                    // Status 4: stream the video immediately
                    if (videoStatus == 4)
                    {
                        streamVideo();
                    } // Status 2: the video is completely downloaded
                    else if (videoStatus == 2)
                    {
                        playVideoFromFile();
                    } // None of the above - show the options to stream, download or cancel
                    else
                    {
                        // A video is free only when its product id is exactly "free"; a video that
                        // is neither free nor purchased goes to the purchase flow instead of
                        // playback.
                        Boolean isThisVideoFree = videos[position].getProductId().equals("free");
                        Boolean hasThisVideoBeenPurchased = videos[position].getPurchased();

                        if (isThisVideoFree) { Log.d("BRIDENO", "Video is free"); } else { Log.d("BRIDENO", "Video is NOT free"); }

                        if (hasThisVideoBeenPurchased) { Log.d("BRIDENO", "Video has been purchased"); } else { Log.d("BRIDENO", "Video has NOT been purchased"); }

                        // If the video isn't free and hasn't been purchased, buy this video
                        if (!isThisVideoFree && !hasThisVideoBeenPurchased) { purchaseVideo(); }
                        else
                        {
                            // Stream and Download act on indexOfVideoToPlay, which still holds
                            // this tapped position unless another tap changes it while the dialog
                            // is open.
                            new AlertDialog.Builder(getActivity())
                                .setTitle("Would you like to stream or download this video?")
                                .setNegativeButton("Stream", new DialogInterface.OnClickListener() {
                                
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        streamVideo();
                                    }
                                })
                        
                                .setNeutralButton("Download", new DialogInterface.OnClickListener() {
                                
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        downloadVideo();
                                    }
                                })
                        
                                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                    }
                                })
                                .show();
                        }
                    }
                }
                else if ("PlayEmbedded".equals(viewProperties.get("Preview")))
                {
                    // Opens the local file path built by playVideoFromFile directly, without the
                    // status check that the "Play" branch does.
                    playVideoFromFile();
                }
                else if ("goToAnotherView".equals(videos[position].getVideoType()) && "Video With Chapter List".equals(videos[position].getFilename()))
                {
                    // Reached only when the "Preview" property matches none of the names above;
                    // the chapters tab is then added with the "Preview" tag, as in the
                    // GridChapters branch.
                    previewTab = new LVAGridChaptersTab();

                    ((LVAGridChaptersTab)previewTab).setTabPosition(tabNumber);
                    ((LVAGridChaptersTab)previewTab).setSubTabNumber(position);

                    ((LVAGridChaptersTab)previewTab).setMainVideoDetails(videos[position]);

                    getFragmentManager().beginTransaction()
                        .add(android.R.id.content, previewTab, "Preview")
                        .addToBackStack("Videos")
                        .commit();
                }
            }
        });

        // The delete button appears only if some video reports status 2 when the view is built; a
        // download finishing later doesn't add it.
        Boolean showDeleteButton = false;
        
        for (int i=0; i < this.videos.length; i++)
        {
            if (this.videos[i].isDownloaded(getActivity()) == 2)
            {
                showDeleteButton = true;
            }
        }

        if (showDeleteButton)
        {
            // Add a delete button
            final Button deleteButton = new Button(getActivity());

            LinearLayout.LayoutParams deleteButtonLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            deleteButtonLP.setMargins(0, 10, 0, 20);
            deleteButton.setLayoutParams(deleteButtonLP);
            deleteButton.setText("Delete downloaded videos");
            deleteButton.setTextColor(Color.parseColor("#FFFFFF"));
            deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            deleteButton.setBackgroundColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));

            deleteButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // The button's own check uses stored file sizes instead: any positive size
                    // counts, including a download still running, since DownloadTask saves the
                    // size before reading.
                    Boolean anyVideosDownloaded = false;

                    for (int i=0; i<videos.length; i++)
                    {
                        if (videos[i].getFileSize() > 0)
                        {

                            anyVideosDownloaded = true;
                        }
                    }
            
                    if (anyVideosDownloaded)
                    {
                        new AlertDialog.Builder(getActivity())
                            .setTitle("Are you sure?")
                            .setMessage("All videos downloaded via this app will be deleted.")
                            .setNegativeButton("Yes, delete all videos", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // For each video the file is deleted and the size reset to -1,
                                    // so the check above then finds nothing. Cancelling every
                                    // listed download, hiding every visible progress overlay and
                                    // repainting sit inside this loop, so they repeat once per
                                    // video.
                                    for (int i=0; i<videos.length; i++)
                                    {
                                        videos[i].deleteVideo(getActivity());
                                        videos[i].setFileSize(-1);

                                        // Cancel any running downloads
                                        for (int j=0; j< downloadTasks.size(); j++)
                                        {
                                            // cancel(true) interrupts the worker; doInBackground
                                            // also checks isCancelled between blocks, and
                                            // onCancelled later removes the task from the list.
                                            downloadTasks.get(j).cancel(true);
                                        }

                                        // Remove all downloading progress views
                                        for (int j=0; j < gridView.getChildCount(); j++)
                                        {
                                            try
                                            {
                                                RelativeLayout progressViewLayout = (RelativeLayout)gridView.getChildAt(j).findViewById(R.id.progressViewLayout);
                                                progressViewLayout.setVisibility(View.GONE);
                                            }
                                            catch (Exception e)
                                            {
                                                // If the view hasn't been inflated, exception will kick in
                                                e.printStackTrace();
                                            }
                                        }
                                        
                                        gridView.invalidateViews();
                                        deleteButton.setVisibility(View.GONE);
                                    }
                                        
                                    // Shown once, after the loop has processed every video.
                                    new AlertDialog.Builder(getActivity())
                                        .setTitle("All videos have been deleted!")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                            }
                                        })
                                        .show();
                                }
                            })
                    
                            .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                }
                            })
                            .show();
                    }
                    else
                    {
                        new AlertDialog.Builder(getActivity())
                            .setTitle("No videos have been downloaded!")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                }
                            })
                            .show();
                    }
                }
            });
            // Appended as the last child of mainLinearLayout.
            mainLinearLayout.addView(deleteButton);
        }
        
        // Set the background colour/gradient which has been selected.
        LVATabUtilities.setUpTabBackground(getActivity(), gridViewTab, this.viewProperties);

        return gridViewTab;
    }

    /**
     * Chooses how to sell the tapped video. If both the video and a bundle containing it can be
     * bought, showPurchaseAlert offers every choice. If only the video can, the store flow starts
     * for its lowercased id. If only bundles can, the flow starts directly when exactly one bundle
     * id is listed, so "packA" buys at once while "packA,packB" opens the alert. If neither can be
     * bought, nothing happens.
     */
    public void purchaseVideo()
    {
        // Check if Parent Product is available for purchase
        Boolean parentProductAvailableForPurchase = LVATabUtilities.isParentBundleAvailableForPurchaseForGivenProductID(this.videos[this.indexOfVideoToPlay].getProductId());

        // Check if product is available for purchase
        Boolean productIsAvailableForPurchase = LVATabUtilities.isProductAvailableForPurchase(this.videos[this.indexOfVideoToPlay].getProductId());

        // Situation 1 - both Product and ParentProduct are available for purchase
        if (productIsAvailableForPurchase && parentProductAvailableForPurchase)
        {
            Log.d("BRIDENO", "1. Product and parentProducts are available for purchase");
            showPurchaseAlert();
        }
        // Situation 2 - only product is available for purchase
        else if (productIsAvailableForPurchase)
        {
            Log.d("BRIDENO", "2. Only product is available for purchase");
            // flagEndAsync clears any operation the helper still marks as running, such as the
            // inventory query from onResume, so the purchase flow can start; the result returns
            // through purchaseFinishedListener with an empty developer payload.
            if (LVATabUtilities.iabHelper != null) LVATabUtilities.iabHelper.flagEndAsync();
            LVATabUtilities.iabHelper.launchPurchaseFlow(this.getActivity(), this.videos[this.indexOfVideoToPlay].getProductId().toLowerCase(), 10001, purchaseFinishedListener, "");
        }
        // Situation 3 - only ParentProduct is available for purchase
        else if(parentProductAvailableForPurchase)
        {
            Log.d("BRIDENO", "3. Only ParentProduct is available for purchase");
            String parentProducts[] = LVATabUtilities.returnParentProductIDsForGivenProductID(this.videos[this.indexOfVideoToPlay].getProductId()).split("\\,");

            if (parentProducts.length == 1)
            {
                if (LVATabUtilities.iabHelper != null) LVATabUtilities.iabHelper.flagEndAsync();
                LVATabUtilities.iabHelper.launchPurchaseFlow(this.getActivity(), parentProducts[0].toLowerCase(), 10001, purchaseFinishedListener, "");
            }
            else
            {
                showPurchaseAlert();
            }
        }
    }

    /**
     * Builds a dialog with a buy button for the video when its lookups succeed, one buy button per
     * parent bundle, and a details button when the video has a description. The title comes from
     * CustomPurchaseAlertTitle when set, and the message from CustomPurchaseAlertMessage, which
     * may be null. Each buy button starts the store flow and dismisses the dialog.
     */
    public void showPurchaseAlert()
    {
        String alertTitle = "Which video would you like to purchase?";
        if (this.viewProperties.get("CustomPurchaseAlertTitle") != null)
        {
            alertTitle = this.viewProperties.get("CustomPurchaseAlertTitle");
        }
        
        final String alertMessage = this.viewProperties.get("CustomPurchaseAlertMessage");
                        
        final Boolean alreadyMadeAPurchase = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).getBoolean("AlreadyMadeAPurchase", false);

        // "blank" marks a video with no description; any other text shows the details button.
        final Boolean hasVideoDescription = !this.videos[this.indexOfVideoToPlay].getUnformattedDescription().equals("blank");

        final Boolean parentProductAvailableForPurchase = LVATabUtilities.isParentBundleAvailableForPurchaseForGivenProductID(this.videos[this.indexOfVideoToPlay].getProductId());

        Log.d("BRIDENO", "!videos[indexOfVideoToPlay].getParentProductId().equals(\"blank\") - " + (!this.videos[this.indexOfVideoToPlay].getParentProductId().equals("blank")));
        Log.d("BRIDENO", "!alreadyMadeAPurchase - " + (!alreadyMadeAPurchase));
        Log.d("BRIDENO", "parentProductAvailableForPurchase - " + parentProductAvailableForPurchase);

        LayoutInflater purchaseAlertLayoutInflater = getActivity().getLayoutInflater();
        final View purchaseAlertView = purchaseAlertLayoutInflater.inflate(R.layout.purchase_alert_layout, null);

        // Created but not shown, so the button listeners below can capture it and dismiss it; it
        // is shown only after every button has been added.
        final AlertDialog purchaseAlertDialog = new AlertDialog.Builder(getActivity())
            .setTitle(alertTitle)
            .setMessage(alertMessage)
            .setView(purchaseAlertView)
            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            })
            .create();

        // Set the details button to be visible and clickable if we have details
        if (hasVideoDescription)
        {
            // Get the other buttons
            final Button detailsButton = (Button)purchaseAlertView.findViewById(R.id.detailsButton);
            detailsButton.setVisibility(View.VISIBLE);
            View detailsButtonDivider = purchaseAlertView.findViewById(R.id.detailsButtonDivider);
            detailsButtonDivider.setVisibility(View.VISIBLE);
            
            detailsButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    LVATabUtilities.showDetailsAlert(getActivity(), videos[indexOfVideoToPlay], viewProperties);
                }
            });
        }

        // Find our purchase button layout
        LinearLayout purchaseParentProductButtonLayout = (LinearLayout)purchaseAlertView.findViewById(R.id.purchaseBundleButtonLayout);
        
        try
        {
            String buyButtonText = "Buy ";
            // A NullPointerException from these lookups is caught below, leaving the dialog
            // without a button for the video itself.
            String productPrice = LVATabUtilities.getIAP(this.videos[this.indexOfVideoToPlay].getProductId()).getPrice();
            String productTitle = LVATabUtilities.getIAP(this.videos[this.indexOfVideoToPlay].getProductId()).getTitle();

            // An empty price leaves the bare label "Buy "; otherwise it reads like "Buy 'Jab
            // basics' for $0.99".
            if (!productPrice.equals(""))
            {
                buyButtonText += "'" + productTitle + "'" + " for " + productPrice;
            }
            final Button purchaseThisProductButton = new Button(getActivity());

            purchaseThisProductButton.setBackgroundColor(Color.TRANSPARENT);
            purchaseThisProductButton.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Small);
            purchaseThisProductButton.setText(buyButtonText);
            purchaseThisProductButton.setTextColor(Color.WHITE);

            purchaseThisProductButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (LVATabUtilities.iabHelper != null) LVATabUtilities.iabHelper.flagEndAsync();
                    LVATabUtilities.iabHelper.launchPurchaseFlow(getActivity(), videos[indexOfVideoToPlay].getProductId().toLowerCase(), 10001, purchaseFinishedListener, "");
                    purchaseAlertDialog.dismiss();
                }
            });

            // A one-pixel divider follows each buy button.
            View divider = new View(getActivity());
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            divider.setBackgroundColor(Color.parseColor("#555555"));

            purchaseParentProductButtonLayout.addView(purchaseThisProductButton);
            purchaseParentProductButtonLayout.addView(divider);
        }
        catch (NullPointerException npe)
        {
            Log.d("BRIDENO", "This product isn't available for purchase");
            npe.printStackTrace();
        }

        // If our product is available as part of some product bundles, add them to the alert.
        if (parentProductAvailableForPurchase)
        {
            String parentProducts[] = LVATabUtilities.returnParentProductIDsForGivenProductID(this.videos[this.indexOfVideoToPlay].getProductId()).split("\\,");
        
            // An empty id list splits into a single empty element, and then no bundle buttons are
            // added.
            if (!parentProducts[0].equals(""))
            {
                for (int i = 0; i < parentProducts.length; i++)
                {
                    Log.d("BRIDENO", "parentProducts[" + i + "]");
                    Log.d("BRIDENO", "parentProducts[" + i + "] - " + parentProducts[i]);

                    String parentProductPrice = "";
                    String parentProductTitle = "";

                    parentProductPrice = LVATabUtilities.getIAP(parentProducts[i]).getPrice();
                    parentProductTitle = LVATabUtilities.getIAP(parentProducts[i]).getTitle();

                    final Button purchaseParentProductButton = new Button(getActivity());

                    purchaseParentProductButton.setBackgroundColor(Color.TRANSPARENT);
                    purchaseParentProductButton.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Small);
                    purchaseParentProductButton.setTextColor(Color.WHITE);

                    String buyParentProductButtonText = "Buy '" + parentProductTitle + "' for " + parentProductPrice;
            
                    purchaseParentProductButton.setText(buyParentProductButtonText);

                    purchaseParentProductButton.setVisibility(View.VISIBLE);

                    // Copied into a final local so each button's listener launches its own bundle
                    // id.
                    final String parentProductID = parentProducts[i].toLowerCase();

                    purchaseParentProductButton.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            if (LVATabUtilities.iabHelper != null)
                            {
                                LVATabUtilities.iabHelper.flagEndAsync();
                            }
                            LVATabUtilities.iabHelper.launchPurchaseFlow(getActivity(), parentProductID, 10001, purchaseFinishedListener, "");
                            purchaseAlertDialog.dismiss();
                        }
                    });

                    View divider = new View(getActivity());
                    divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    divider.setBackgroundColor(Color.parseColor("#555555"));

                    purchaseParentProductButtonLayout.addView(purchaseParentProductButton);
                    purchaseParentProductButtonLayout.addView(divider);
                }
            }
        }
        purchaseAlertDialog.show();
    }

    /**
     * On success it records the purchase in two places: the AlreadyMadeAPurchase flag in the
     * package-named preferences, and recordPurchasedProduct with the SKU. The videos' purchased
     * flags change only when onQueryInventoryFinishedHandler next runs.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d("BRIDENO", "purchaseFinishedListener");
            if (result.isFailure())
            {
                // Failures, including the user cancelling, are only logged.
                Log.d("BRIDENO", "Failure response " + result.getResponse() + " with message - " + result.getMessage());
            }
            else
            {
                Log.d("BRIDENO", "LVAGridAllTab Purchase Result");
                Log.d("BRIDENO", "Response - " + result.getResponse());
                Log.d("BRIDENO", "Message - " + result.getMessage());
                
                if (result.isSuccess())
                {
                    // Record that the user has made a purchase
                    getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("AlreadyMadeAPurchase", true).commit();

                    // Record the purchased product
                    LVATabUtilities.recordPurchasedProduct(purchase.getSku(), purchase);

                    // Show the user that the purchase was successful
                    new AlertDialog.Builder(getActivity())
                        .setTitle("Purchase successful!")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        })
                        .show();
                }
            }
        }
    };

    /**
     * Same column formula as setUpGridView, but it leaves ImageViewScaleFactor alone. At 1280 px,
     * density 2 and the phone defaults: 1280 × 0.96 ÷ 2 ÷ 180 = 3.41, giving 3 columns; a phone
     * result below 2 is raised to 2.
     */
    public int calculateNumberOfColumns()
    {
        int[] screenSize = LVAButtonGroup.getScreenSize(getActivity());
        int screenWidth = screenSize[0];

        int numberOfColumns;

        // If this device is a small or normal sized device, treat it like an iPhone.
        // Otherwise treat it like an iPad.
        if (LVATabUtilities.getDeviceSizeCategory() == "small" ||
            LVATabUtilities.getDeviceSizeCategory() == "normal" ||
            LVATabUtilities.getDeviceSizeCategory() == "undefined")
        {
            // iPhone
            numberOfColumns = (int)((screenWidth * Double.parseDouble(this.viewProperties.get("GridWidthiPhone")) /
                (int)LVATabUtilities.getScreenDensity(getActivity()))
                / Integer.parseInt(this.viewProperties.get("CellWidthiPhone")));

            if (numberOfColumns < 2)
            {
                // Don't let the cell width for iPhones get beyond 50%
                numberOfColumns = 2;
            }
        }
        else
        {
            // iPad
            numberOfColumns = (int)((screenWidth * Double.parseDouble(this.viewProperties.get("GridWidthiPad")) /
                (int)LVATabUtilities.getScreenDensity(getActivity()))
                / Integer.parseInt(this.viewProperties.get("CellWidthiPad")));
        }
        return numberOfColumns;
    }
    
    /**
     * A video matches when the URL contains its filename minus the last four characters, so
     * "jab.mp4" matches any URL containing "jab", and several videos can match one URL. Each match
     * gets the length, the sizes are logged, and the array is saved under the per-tab key.
     */
    @Override
    public void updateFileSize(String urlBeingDownloaded, int fileLength)
    {
        for (int i=0; i < this.videos.length; i++)
        {
            if (urlBeingDownloaded.contains(this.videos[i].getFilename().substring(0, this.videos[i].getFilename().length()-4)))
            {
                this.videos[i].setFileSize(fileLength);
            }
        }
        printFileSizes();
        LVATabUtilities.writeVideosArrayToSharedPreferences(getActivity(), this.videos, "LVAGridViewTab" + tabNumber);
    }

    /**
     * Delegates to the video's own status check; 2 and 4 are the statuses this tab acts on.
     */
    @Override
    public int isVideoDownloaded(int index)
    {
        return this.videos[index].isDownloaded(getActivity());
    }

    /**
     * Unlike playVideoFromFile, it passes the plain filename under EXTRA_VIDEO_TITLE and reads
     * videos[position - 1], so position 1 plays the first video and position 0 is out of range.
     */
    protected void onItemClick(ListView parent, View v, int position, long id)
    {
        // Plays the video of the tapped row from the start.
        Intent intent = new Intent(getActivity(), LVATabUtilities.WatchVideoClass);
        intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE", this.videos[position - 1].getFilename());
        intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
        startActivity(intent);
    }

    // Called when the MediaPlayer is ready
    public void onPrepared(MediaPlayer player)
    {
        // Any MediaPlayer that reports here loops indefinitely.
        player.setLooping(true);
    }

    /**
     * Must be called before the view is created, because onCreateView uses tabNumber to load data
     * and to build the preferences key.
     */
    public void setTabPosition(int tabNumber)
    {
        this.tabNumber = tabNumber;
    }

    public int getTabPosition()
    {
        return this.tabNumber;
    }

    public LVAVideo getVideo(int index)
    {
        return this.videos[index];
    }

    public Map<String, String> getViewProperties()
    {
        return this.viewProperties;
    }

    public LVAVideo[] getVideos()
    {
        return this.videos;
    }

    public int videoCount()
    {
        return this.videos.length;
    }

    /**
     * Logging only; updateFileSize calls it after each size update.
     */
    public void printFileSizes()
    {
        for(int i = 0; i < this.videos.length; i++)
        {
            Log.d("BRIDENO", this.videos[i].getDisplayName() + " filesize - " + this.videos[i].getFileSize());
        }
    }

    /**
     * Returns the product ids of every video except the one at the given index (the parameter
     * shadows the static field), in order, one element shorter than videos. For ids [a, b, c] and
     * index 1: a goes to slot 0, b is skipped, and c shifts to slot 1, giving [a, c].
     */
    public String[] getOtherProductIds(int indexOfVideoToPlay)
    {
        String otherProductIds[] = new String[this.videos.length -1];

        Boolean found = false;

        for (int i=0; i < this.videos.length; i++)
        {
            if (!found)
            {
                if (i != indexOfVideoToPlay)
                {
                    otherProductIds[i] = this.videos[i].getProductId();
                }
                else
                {
                    found = true;
                }
            }
            else
            {
                otherProductIds[i-1] = this.videos[i].getProductId();
            }
        }
        
        return otherProductIds;
    }
}
