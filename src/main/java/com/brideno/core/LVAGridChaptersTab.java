/*
 * Shows one tab's chapters as a header, a large thumbnail and a grid, and handles playing, buying,
 * downloading and deleting those chapter videos. onCreateView loads the tab properties and the
 * LVAVideo array through LVATabUtilities, fills mainVideoDetails, restores saved video state from
 * shared preferences, then hands off to createGridChaptersTab, which builds the views and wires
 * the click handlers. Each onResume starts an in-app inventory query; its handler sets
 * purchasedThisProduct and purchasedParentProduct, swaps the play and preview symbols and rebuilds
 * the grid adapter. Every click path checks those two flags before it streams, plays a local file
 * or offers a purchase. Downloads run as DownloadTask instances held in the static downloadTasks
 * list, which outlives any one fragment instance; they write into the app's external files
 * directory and push progress into the grid cells or the tab-wide progress bar.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bugsense.trace.BugSenseHandler;
import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;
import com.brideno.core.inappbilling.util.Purchase;
import com.brideno.core.inappbilling.util.SkuDetails;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the IAP tab interface to receive inventory results, OnTouchListener to reveal the
 * media controller, and OnPreparedListener to attach that controller to the preview VideoView. The
 * tab, sub tab and sub-sub tab numbers must be set through the setters before the view is created,
 * because they choose both the data and the shared preferences key.
 */
public class LVAGridChaptersTab extends LVAFragment implements LVATabWithIAPInterface, View.OnTouchListener, MediaPlayer.OnPreparedListener {

    /**
     * Each of the three numbers stays -1 until its setter is called; a subTabNumber of -1 is read
     * throughout as "this is a top-level tab", which changes the free-price check and which
     * displayed-tab field progress updates compare against.
     */
    private int tabNumber = -1;
    private int subTabNumber = -1;
    private int subSubTabNumber = -1;

    /**
     * Loaded in onCreateView and indexed by indexOfVideoToPlay and by grid positions, so grid
     * position n must correspond to videos[n]; code that reads videos[0] expects the array to be
     * non-empty.
     */
    private LVAVideo[] videos;

    /**
     * Set by the thumbnail click (always 0), by grid item clicks and by handleButtonTouch, then
     * read by streamVideo, playVideoFromFile, downloadVideo and the DownloadTask constructor, so
     * it must be assigned before any of those runs.
     */
    public int indexOfVideoToPlay = 0;

    /**
     * The two flags make onResume detach and reattach the fragment once after a pause without
     * looping: TAB_REFRESHED starts true so the first resume does nothing, and
     * TAB_IN_MIDDLE_OF_REFRESH marks the resume that the reattach itself causes.
     */
    private Boolean TAB_REFRESHED = true;
    private Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
    /**
     * Describes the tab's headline video (title, thumbnail, preview, product ids, descriptions);
     * it is either injected through setMainVideoDetails or built in onCreateView.
     */
    LVAVideo mainVideoDetails;
    public LVAVideosTabInterface videosTabInterface;
    GridView gridView;
    /**
     * Static and replaced on every onCreateView, so all instances share whichever controller was
     * created last; onPrepared and onTouch both act on this shared one.
     */
    static LVAMediaController controller;

    /**
     * Tab properties keyed by names such as "PreviewVideo", "ContentImage", "Price" and the colour
     * keys; it is replaced in onCreateView before any view code reads it.
     */
    public Map<String, String> viewProperties = new HashMap<String, String>();

    /**
     * Either flag being true unlocks playback, item clicks and the bottom buttons; they are set
     * from the free-price check, a finished purchase and the inventory handler.
     */
    Boolean purchasedThisProduct = false;
    Boolean purchasedParentProduct = false;

    /**
     * Static, so it holds the activity from the most recent onAttach of any instance; dialogs,
     * intents and external-file paths in this class are built from it.
     */
    public static Activity mainActivity;

    /**
     * Set true on resume and when a download starts, and false on stop and on cancel.
     */
    Boolean showDownloadProgress = false;
    /**
     * When true the whole tab is treated as one video: status, download target, playback path and
     * stored state use videos[0], and progress goes to the tab-wide bar rather than a grid cell.
     */
    Boolean singleFullVideo = false;

    private boolean videosAlreadyLoaded = false;

    public LVAGridChaptersTab() {
    }

    /**
     * Runs on every (re)creation of the view, including the detach/attach cycles from onResume and
     * onConfigurationChanged, so properties, videos and the controller are reloaded each time
     * while an injected mainVideoDetails is kept.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BRIDENO", "LVAGridChaptersTab onCreateView()");

        // Grab the properties for this tab
        viewProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);

        // Grab the tab's videos
        videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);

        // Evaluated from the freshly loaded array, so it can change only when the view is
        // re-created.
        singleFullVideo = LVATabUtilities.singleFullVideo(videos);

        //initiate the videoController
        controller = new LVAMediaController(LVATabUtilities.mainActivity);

        if (mainVideoDetails == null) {
            // mainVideoDetails is only built here if none were set through setMainVideoDetails,
            // otherwise it keeps the details it already has.
            // The details come from the tab properties and, without a preview video there, from videos[0]
            mainVideoDetails = new LVAVideo();
            // A PreviewVideo value of five characters or fewer counts as absent, so for example ""
            // or "a.mp4" falls into this branch and the details come from videos[0], while
            // "clip1.mp4" uses the tab's own properties.
            if (viewProperties.get("PreviewVideo") == null || viewProperties.get("PreviewVideo").length() <= 5) {
                mainVideoDetails.setDisplayName(viewProperties.get("VideoTitle"));
                mainVideoDetails.setThumbnailName(viewProperties.get("ContentImage"));
                // Looks the drawable up by the ContentImage name cut at the first dot, e.g.
                // "cover.png" becomes "cover"; Resources.getIdentifier returns 0 when no drawable
                // has that name.
                mainVideoDetails.setThumbnail(LVATabUtilities.mainActivity.getResources().getIdentifier(viewProperties.get("ContentImage").split("\\.")[0], "drawable", LVATabUtilities.mainActivity.getPackageName()));
                // Filename, preview, product ids and descriptions all come from the first chapter,
                // so an empty videos array would throw here.
                mainVideoDetails.setFilename(videos[0].getFilename());
                mainVideoDetails.setPreviewVideo(videos[0].getPreviewVideo());
                mainVideoDetails.setProductId(videos[0].getProductId());
                mainVideoDetails.setParentProductId(videos[0].getParentProductId());
                mainVideoDetails.setDescription(videos[0].getDescription());
                mainVideoDetails.setUnformattedDescription(videos[0].getUnformattedDescription());
            } else {
                // the tab defines its own preview video, take the details from the tab properties
                mainVideoDetails.setDisplayName(viewProperties.get("VideoTitle"));
                mainVideoDetails.setThumbnailName(viewProperties.get("ContentImage"));
                // Same drawable lookup as the other branch, here through the fragment's own
                // resources; the product ids come from the "ProductID" and "ParentProductID"
                // properties rather than from any chapter.
                mainVideoDetails.setThumbnail(getResources().getIdentifier(viewProperties.get("ContentImage").split("\\.")[0], "drawable", LVATabUtilities.mainActivity.getPackageName()));
                mainVideoDetails.setPreviewVideo(viewProperties.get("PreviewVideo"));
                mainVideoDetails.setProductId(viewProperties.get("ProductID"));
                mainVideoDetails.setParentProductId(viewProperties.get("ParentProductID"));
                mainVideoDetails.setDescription(viewProperties.get("FormattedVideoDescription"));
                mainVideoDetails.setUnformattedDescription(viewProperties.get("VideoDescription"));
            }

        }

        // Because && binds tighter than ||, this reads as "product id is free" or "top-level tab
        // with Price equal to 0"; Price is only read when subTabNumber is -1, and a missing Price
        // there throws a NullPointerException.
        if (mainVideoDetails.getProductId().equals("free") || subTabNumber == -1 && viewProperties.get("Price").equals("0")) {
            Log.d("BRIDENO", "FREE!");
            purchasedThisProduct = true;

        }

        // Restores saved per-video state under the key "LVAGridChaptersTab" + tabNumber + ":" +
        // subTabNumber; only the first entry is passed for a single full video, so the rest are
        // left as loaded.
        if (singleFullVideo) {
            LVATabUtilities.updateVideosArrayFromSharedPreferences(new LVAVideo[]{videos[0]}, LVATabUtilities.mainActivity, "LVAGridChaptersTab" + tabNumber + ":" + subTabNumber);
        } else {
            LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, LVATabUtilities.mainActivity, "LVAGridChaptersTab" + tabNumber + ":" + subTabNumber);
        }

        // The view is built only after the purchase flag and the restored video state are in
        // place, because both feed the adapter and the bottom buttons.
        return createGridChaptersTab(inflater, container);
    }

    /**
     * Builds the inflated tab, sizes it for the current orientation, attaches the grid adapter and
     * the click listeners, and finishes with updateBottomButton; it reads viewProperties, videos,
     * mainVideoDetails and the purchase flags, so onCreateView must have set them.
     */
    public ViewGroup createGridChaptersTab(LayoutInflater inflater, ViewGroup container) {
        Log.d("BRIDENO", "createGridChaptersTab");

        // getScreenSize returns width then height in pixels; the portrait branch below reorders
        // them with max/min, so a swapped report still gives a portrait result.
        int[] screenSize = LVAButtonGroup.getScreenSize(mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        final ViewGroup gridChaptersTab = (ViewGroup) inflater.inflate(R.layout.fragment_grid_chapters_small, container, false);

        LVATabUtilities.setUpTabBackground(LVATabUtilities.mainActivity, gridChaptersTab, viewProperties);

        final TextView header = (TextView) gridChaptersTab.findViewById(R.id.videoTitle);
        // With no title the header is hidden; with a title its colours come from the tab property
        // or the app default, and Color.parseColor throws IllegalArgumentException for text it
        // cannot parse.
        String headerText = mainVideoDetails.getDisplayName();
        if (headerText != null && !(headerText.equals(""))) {
            header.setText(headerText);
            header.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderHEX", viewProperties, "")));
            header.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderTextHEX", viewProperties, "")));
        } else {
            header.setVisibility(View.GONE);
        }

        final RelativeLayout thumbnailRelativeLayout = (RelativeLayout) gridChaptersTab.findViewById(R.id.thumbnailRelativeLayout);
        // The big thumbnail plays the first chapter for owners and the free preview for everyone
        // else, unlike grid items, which open the purchase flow.
        thumbnailRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flags are read at click time, so a purchase or inventory result that arrives
                // after the view was built is honoured without rebuilding this listener.
                if (purchasedThisProduct || purchasedParentProduct) {

                    // The thumbnail always starts from the first chapter, so streamVideo queues
                    // the whole list from index 0.
                    indexOfVideoToPlay = 0;

                    int videoStatus;
                    if (singleFullVideo) {
                        videoStatus = videos[0].isDownloaded(LVATabUtilities.mainActivity);
                    } else {
                        Log.d("BRIDENO", "Video Being Played - " + videos[indexOfVideoToPlay].getS3Filename());
                        videoStatus = videos[indexOfVideoToPlay].isDownloaded(LVATabUtilities.mainActivity);
                    }

                    // Status 2 plays from the local file; 4 and every other value stream, so the
                    // first and last branches end the same way.
                    if (videoStatus == 4) {
                        streamVideo();
                    } else if (videoStatus == 2) {
                        playVideoFromFile();
                    } else {
                        streamVideo();
                    }
                } else {
                    playFreePreviewVideo();
                }
            }
        });
        // The layout must use a RoundedImageView for the thumbnail, because the loading callback
        // casts it to that type.
        final ImageView thumbnail = (ImageView) gridChaptersTab.findViewById(R.id.thumbnail);
        final ImageView playSymbol = (ImageView) gridChaptersTab.findViewById(R.id.playSymbol);
        final ImageView previewSymbol = (ImageView) gridChaptersTab.findViewById(R.id.previewSymbol);
        final ProgressBar loadingIcon = (ProgressBar) gridChaptersTab.findViewById(R.id.loadingIcon);
        final RelativeLayout previewAndPlaySymbolRL = (RelativeLayout) gridChaptersTab.findViewById(R.id.previewAndPlaySymbolRL);
        final RelativeLayout thumbnailAndTitleRL = (RelativeLayout) gridChaptersTab.findViewById(R.id.thumbnailAndTitleRL);

        Log.d("BRIDENO", "mainVideoImageFilename - " + mainVideoDetails.getThumbnailName());
        Log.d("BRIDENO", "mainVideoImage - " + mainVideoDetails.getThumbnail(LVATabUtilities.mainActivity));

        // In portrait the thumbnail height is 90% of the shorter side times the image's aspect
        // ratio, capped at 40% of the longer side.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int verfiedScreenHeight = Math.max(screenHeight, screenWidth);
            int verifiedScreenWidth = Math.min(screenHeight, screenWidth);
            // Example on 1080 x 1920 with a ratio of 0.5625: 1080 x 0.9 x 0.5625 = 546, which is
            // below the cap of 1920 x 0.40 = 768, so the height is 546 px.
            int calculatedImageHeight = (int) (verifiedScreenWidth * 0.9 * LVATabUtilities.getImageAspectRatio(mainVideoDetails.getThumbnail(LVATabUtilities.mainActivity)));
            int maxImageHeight = (int) (verfiedScreenHeight * 0.40);
            calculatedImageHeight = Math.min(calculatedImageHeight, maxImageHeight);
            thumbnail.getLayoutParams().height = calculatedImageHeight;

        	/* On narrow screens the symbols take a larger share of the width. */
            if (verifiedScreenWidth < 400 * LVATabUtilities.getScreenDensity()) {
                // The threshold is 400 times the screen density: at density 2.0 it is 800 px, so a
                // 720 px wide screen sizes each symbol to 180 px (25%), while a 1080 px wide one
                // at density 2.0 gets 216 px (20%).
                playSymbol.getLayoutParams().width = (int) (verifiedScreenWidth * 0.25);
                previewSymbol.getLayoutParams().width = (int) (verifiedScreenWidth * 0.25);
            } else {
                playSymbol.getLayoutParams().width = (int) (verifiedScreenWidth * 0.2);
                previewSymbol.getLayoutParams().width = (int) (verifiedScreenWidth * 0.2);
            }
        }

        ImageLoader.getInstance().displayImage("drawable://" + mainVideoDetails.getThumbnail(LVATabUtilities.mainActivity), thumbnail, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The completion callback runs after loading finishes, so the orientation it
                // checks is whatever it is at that moment, not when the load began.
                Log.d("BRIDENO", "Loading complete! Setting image height to wrap_content.");

                ((RoundedImageView) thumbnail).setBorderColor(Color.parseColor("#999999"));
                ((RoundedImageView) thumbnail).setBorderWidth(1.0F);

                // The header is made visible here even when it was set to GONE above because the
                // title was empty.
                header.setVisibility(View.VISIBLE);
                loadingIcon.setVisibility(View.GONE);

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    thumbnail.setVisibility(View.VISIBLE);
                    previewAndPlaySymbolRL.setVisibility(View.VISIBLE);
                } else {
                    thumbnailRelativeLayout.setVisibility(View.VISIBLE);
                    // In landscape the container switches to wrap_content only once the image has
                    // loaded, and the header is brought above the thumbnail because the two share
                    // this layout.
                    thumbnailAndTitleRL.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    header.bringToFront();
                }
            }
        });

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Vertical padding is 2% of the screen height, e.g. 38 px on a 1920 px tall screen.
            int thumbnailRelativeLayoutVerticalPadding = (int) (0.02 * screenHeight);
            thumbnailRelativeLayout.setPadding(0, thumbnailRelativeLayoutVerticalPadding, 0, 0);
            thumbnail.setPadding(0, 0, 0, 0);
        } else {
            int thumbnailAndTitleRLPaddingVerticalPadding = (int) (0.02 * screenHeight);
            int thumbnailAndTitleRLHorizontalPadding = (int) (0.02 * screenWidth);
            // The bottom padding adds the tab bar height to the 2% margin so the content does not
            // sit under the tab bar; horizontal padding is 2% of the width.
            thumbnailAndTitleRL.setPadding(thumbnailAndTitleRLHorizontalPadding, thumbnailAndTitleRLPaddingVerticalPadding, thumbnailAndTitleRLHorizontalPadding, LVATabUtilities.getTabBarHeight() + thumbnailAndTitleRLPaddingVerticalPadding);

            int thumbnailHorizontalPadding = (int) (0.008 * screenWidth);
            thumbnail.setPadding(thumbnailHorizontalPadding, 0, thumbnailHorizontalPadding, 0);
        }

        // numColumns is chosen per orientation below and applied once after both branches.
        int numColumns;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridView = (GridView) gridChaptersTab.findViewById(R.id.gridView);
            ((LVANonScrollingGridView) gridView).setExpanded(true);
            gridView.setAdapter(new LVAGridChaptersArrayAdapter(LVATabUtilities.mainActivity, videos, screenWidth, screenHeight, viewProperties, (purchasedThisProduct || purchasedParentProduct)));

            // Columns are 90% of how many 250 dp cells fit, truncated: width 1440 at density 2.0
            // gives 1440 / 500.5 = 2.88, times 0.9 = 2.59, so 2 columns; width 1080 at density 3.0
            // gives 1440 / 750.5 ... rather 1080 / 750.5 = 1.44, times 0.9 = 1.29, so 1.
            numColumns = (int) (0.9 * (screenWidth / (250 * getResources().getDisplayMetrics().density + 0.5f)));

            Log.d("BRIDENO", "numColumns - " + 0.9 * (screenWidth / (250 * getResources().getDisplayMetrics().density + 0.5f)));
        } else {
            gridView = (GridView) gridChaptersTab.findViewById(R.id.gridView);

            // On small devices the grid is 40% of the width clamped between 250 dp and 400 dp in
            // pixels: width 1280 at density 2.0 gives 512, inside 500.5 to 800.5, so 512 px;
            // elsewhere it is fixed at 400 dp.
            if (LVATabUtilities.getDeviceSizeCategory().equals("small")) {
                int gridWidth = (int) (0.4 * screenWidth);
                gridWidth = Math.min(gridWidth, (int) (400 * getResources().getDisplayMetrics().density + 0.5f));
                gridWidth = Math.max(gridWidth, (int) (250 * getResources().getDisplayMetrics().density + 0.5f));
                gridView.getLayoutParams().width = gridWidth;
            } else {
                gridView.getLayoutParams().width = (int) (400 * getResources().getDisplayMetrics().density + 0.5f);
            }
            gridView.setAdapter(new LVAGridChaptersArrayAdapter(LVATabUtilities.mainActivity, videos, screenWidth, screenHeight, viewProperties, (purchasedThisProduct || purchasedParentProduct)));

            // we want this gridView always as 1 column
            numColumns = 1;

            // Converts the pixel height to dp so it can be compared with the list height and tab
            // bar height in the padding formula.
            int screenHeightDP = (int) (screenHeight / LVATabUtilities.mainActivity.getResources().getDisplayMetrics().density);

            // Top padding is half of what is left after the list, the tab bar and a 25 unit
            // margin, floored at 0: 360 - 200 - 50 - 25 = 85, halved to 42.
            int gridViewTopPaddingToCenterGridViewVertically = Math.max((int) ((screenHeightDP - LVATabUtilities.getAbsListViewHeight(gridView) - LVATabUtilities.getTabBarHeight() - 25) * 0.5), 0);

            int gridViewRightPaddingSameAsThumbnailHorizontalPadding = (int) (0.008 * screenWidth);

            gridView.setPadding(0, gridViewTopPaddingToCenterGridViewVertically, gridViewRightPaddingSameAsThumbnailHorizontalPadding, 0);
        }

        // Portrait uses the computed count; landscape always uses a single column.
        gridView.setNumColumns(numColumns);
        // A transparent selector stops the grid drawing its default highlight over the custom
        // cells.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Grid clicks play the chosen chapter for owners; non-owners get the purchase flow instead
        // of a preview.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("BRIDENO", "Grid view clicked! purchasedThisProduct - " + purchasedThisProduct);

                // Flags are read at click time, so a purchase that finishes later unlocks the grid
                // without re-creating the listener.
                if (purchasedThisProduct || purchasedParentProduct) {

                    indexOfVideoToPlay = position;

                    int videoStatus;

                    if (singleFullVideo) {
                        videoStatus = videos[0].isDownloaded(mainActivity);
                    } else {
                        videoStatus = videos[indexOfVideoToPlay].isDownloaded(mainActivity);
                    }

                    Log.d("BRIDENO", "videoStatus - " + videoStatus);
                    if (videoStatus == 4) {
                        streamVideo();
                    } else if (videoStatus == 2) {
                        playVideoFromFile();
                    } else {
                        streamVideo();
                    }

                } else {
                    // The purchase result comes back through purchaseFinishedListener.
                    showPurchaseAlert();
                }
            }
        });


        // Set up the "Download All Videos" button if necessary
        updateBottomButton(gridChaptersTab);

        // The bottom buttons were set up just before this from the state at build time; later
        // changes reach them through further updateBottomButton calls.
        return gridChaptersTab;
    }

    @Override
    public void onAttach(Activity activity) {
        // The activity is stored in the static field before any view is built, because dialogs,
        // intents and file paths in this class use it.
        super.onAttach(activity);
        Log.d("BRIDENO", "onAttach()");
        mainActivity = activity;
    }

    @Override
    public void onStop() {
        // Called when the fragment leaves the screen, including during the detach/attach refresh
        // cycles.
        super.onStop();

        showDownloadProgress = false;

    }


    /**
     * Running downloads were created against a previous view; this loop points every task in the
     * static list at the current grid and root view so later progress and completion updates reach
     * views that are on screen.
     */
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        for (int i = 0; i < downloadTasks.size(); i++) {
            downloadTasks.get(i).downloadTaskGridView = gridView;
            downloadTasks.get(i).downloadTaskTab = (ViewGroup) this.getView();
        }

    }

    /**
     * Static, so tasks started by one instance stay visible to later instances and to
     * downloadInProgress; entries are removed in onPostExecute or onCancelled.
     */
    static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();

    /**
     * Rebuilds the view for the new orientation by detaching and reattaching the fragment, which
     * runs onCreateView again with the layouts and sizes for that orientation.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("BRIDENO", "LVAGridChaptersTab Config Changed!");


        // The layout is hidden before the transaction and shown again right after; commit only
        // schedules the transaction, so the rebuild itself happens after this method returns.
        RelativeLayout mainLayout = (RelativeLayout) this.getView().findViewById(R.id.mainLayout);
        mainLayout.setVisibility(View.INVISIBLE);

        // A failed transaction is printed and the current view is kept as it is.
        try {
            getFragmentManager().beginTransaction()
                    .detach(this)
                    .attach(this)
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Marks this tab as the one showing progress, refreshes the view once after each pause, and
     * re-queries in-app inventory so the purchase flags match the store.
     */
    @Override
    public void onResume() {
        Log.d("BRIDENO", "LVAGridChaptersTab - onResume");
        super.onResume();

        // Set again on every resume because onStop clears it.
        showDownloadProgress = true;

        //Flag this sub tab as the one being displayed, so that download progress is shown on it.
        if (subTabNumber != -1) {
            // onProgressUpdate compares a task's position with this field for sub tabs; top-level
            // tabs compare against tabBeingDisplayed instead.
            LVATabUtilities.subTabBeingDisplayed = subTabNumber;
        }

        //The fragment is detached and reattached once to refresh its views
        try {
            // Trace: the first resume finds TAB_REFRESHED true and skips; a pause sets
            // TAB_REFRESHED false; the next resume finds both false, sets both true and
            // detaches/reattaches; the pause inside that cycle leaves TAB_REFRESHED true because a
            // refresh is in progress; the resume that follows clears TAB_IN_MIDDLE_OF_REFRESH and
            // stops.
            if (TAB_REFRESHED || TAB_IN_MIDDLE_OF_REFRESH) {
                TAB_IN_MIDDLE_OF_REFRESH = false;
            } else {
                TAB_REFRESHED = true;
                TAB_IN_MIDDLE_OF_REFRESH = true;
                // Detach and attach destroy and re-create the view, which reloads properties and
                // videos from onCreateView.
                getFragmentManager().beginTransaction()
                        .detach(this)
                        .attach(this)
                        .commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs on every resume, including the one at the end of the refresh cycle, so the
        // inventory is queried each time the tab comes back.
        queryInventory();
    }

    /**
     * Hides the activity-wide progress layout, saves video state, clears the displayed sub tab and
     * arms the next refresh.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.d("BRIDENO", "LVAGridChaptersTab  onPause()");
        try {
            // The progress layout is looked up through the activity, so the one hidden here is the
            // first match in the activity's hierarchy; a missing view is printed and ignored.
            LVATabUtilities.mainActivity.findViewById(R.id.tabProgressViewLayout).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Saves under the same key that onCreateView restores from, so the two must stay in step.
        LVATabUtilities.writeVideosArrayToSharedPreferences(LVATabUtilities.mainActivity, videos, "LVAGridChaptersTab" + tabNumber + ":" + subTabNumber);

        if (subTabNumber != -1) {
            // Only a sub tab resets the shared marker, so progress updates for this sub tab stop
            // drawing while it is off screen.
            LVATabUtilities.subTabBeingDisplayed = -1;
        }

        // During a refresh cycle the flag is kept true so the next onResume does not start another
        // detach/attach.
        if (!TAB_IN_MIDDLE_OF_REFRESH) {
            TAB_REFRESHED = false;
        }
    }

    /**
     * Only takes effect if called before onCreateView; otherwise the details are built there from
     * properties and videos[0].
     */
    public void setMainVideoDetails(LVAVideo mainVideo) {
        mainVideoDetails = mainVideo;
    }

    /**
     * Selects the tab whose properties and videos onCreateView loads, and forms part of the shared
     * preferences key, so it must be set before the view is created.
     */
    public void setTabPosition(int newTabPosition) {
        tabNumber = newTabPosition;
    }

    /**
     * -1 marks a top-level tab, which changes the free-price check, the preferences key and which
     * displayed-tab field progress updates compare against.
     */
    public void setSubTabNumber(int newSubTabNumber) {
        subTabNumber = newSubTabNumber;
    }


    /**
     * Used only as the third argument when loading properties and videos, so it is not part of the
     * preferences key.
     */
    public void setSubSubTabNumber(int newSubSubTabNumber) {
        subSubTabNumber = newSubSubTabNumber;
    }

    // Called when a purchase started from this tab finishes
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Any exception raised inside is sent to BugSenseHandler, so a failed view update or
        // dialog does not propagate to the billing helper.
        @Override
        public void onIabPurchaseFinished(IabResult result,
                                          Purchase purchase) {
            try {
                Log.d("BRIDENO", "purchaseFinishedListener");

                Log.d("BRIDENO", "thisProductId.toLowerCase() - " + mainVideoDetails.getProductId().toLowerCase());

                // A failed result is logged only; the flags and views are left unchanged.
                if (result.isFailure()) {
                    Log.d("BRIDENO", "Failure response " + result.getResponse() + " with message - " + result.getMessage());
                } else if (result.isSuccess()) {
                    Log.d("BRIDENO", "LVAGridChaptersTab Purchase Result");

                    Log.d("BRIDENO", "Response - " + result.getResponse());

                    Log.d("BRIDENO", "Message - " + result.getMessage());

                    // The purchased SKU is recorded through LVATabUtilities before any view is
                    // touched, so the record exists even if the view updates below fail.
                    LVATabUtilities.recordPurchasedProduct(purchase.getSku(), purchase);

                    try {
                        // The flag is set on any successful result; the views are then switched to
                        // the owned state, and the adapter is rebuilt on the next inventory query.
                        purchasedThisProduct = true;

                        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
                        int screenWidth = screenSize[0];
                        int screenHeight = screenSize[1];
                        int maxScreenHeightWidth = Math.max(screenHeight, screenWidth);
                        int minScreenHeightWidth = Math.min(screenHeight, screenWidth);

                        // The symbols are looked up through the activity, so the first matching
                        // view in the activity's hierarchy is updated.
                        ImageView previewSymbol = (ImageView) LVATabUtilities.mainActivity.findViewById(R.id.previewSymbol);
                        previewSymbol.setVisibility(View.GONE);

                        ImageView playSymbol = (ImageView) LVATabUtilities.mainActivity.findViewById(R.id.playSymbol);
                        playSymbol.setVisibility(View.VISIBLE);
                        // Width is 25% of the shorter screen side, e.g. 270 px on a 1080 x 1920
                        // screen.
                        playSymbol.getLayoutParams().width = (int) (minScreenHeightWidth * 0.25);

                        // Refreshes the bottom buttons now that the flag is true, so Download or
                        // Delete options appear.
                        updateBottomButton(getView());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String successMessage;

                    // The message text follows the layout: one tab-wide download button for a
                    // single full video, or a download button on each chapter otherwise.
                    if (singleFullVideo) {
                        successMessage = "Press any chapter to instantly stream, or use the download button to save the video to your device.";
                    } else {
                        successMessage = "Press any chapter to instantly stream, or press the download button on the right of each chapter to save that video to your device for offline viewing.";
                    }

                    new AlertDialog.Builder(mainActivity)
                            .setTitle("Purchase successful!")
                            .setMessage(successMessage)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();

                } else {
                    new AlertDialog.Builder(mainActivity)
                            .setTitle("Purchase not successful")
                            .setMessage("Sorry, please try again later")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            } catch (Exception e) {
                // Covers failures anywhere in the handler, including a null purchase or a missing
                // view.
                BugSenseHandler.sendException(e);
            }
        }
    };

    /**
     * Passes the product id, the completion listener, the video details and four colours from the
     * tab properties or app defaults to LVATabUtilities.purchaseVideo; any colour string
     * Color.parseColor cannot read throws before the purchase starts.
     */
    public void showPurchaseAlert() {
        int buttonHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellHEX", viewProperties, ""));
        int buttonFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellTextHEX", viewProperties, ""));
        int backgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderHEX", viewProperties, ""));
        int textHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderTextHEX", viewProperties, ""));

        LVATabUtilities.purchaseVideo(mainVideoDetails.getProductId(), purchaseFinishedListener, mainVideoDetails, buttonHEX, buttonFontHEX, backgroundHEX, textHEX);
    }

    /**
     * Plays mainVideoDetails' preview with an entry time of "0", so it starts from the beginning.
     */
    public void playFreePreviewVideo() {
        LVATabUtilities.playVideo(LVATabUtilities.mainActivity, mainVideoDetails.getPreviewVideo(), "0");
    }

    /**
     * Builds a comma-separated play list from the chosen chapter to the end of the array and
     * passes it to LVATabUtilities.playVideo; without a connection it only shows a dialog.
     */
    public void streamVideo() {
        if (LVATabUtilities.isConnected(LVATabUtilities.mainActivity)) {
            Log.d("BRIDENO", "LVAGridChaptersTab streamVideo()");

            // The chosen chapter is always first in the list and uses its filename even when it
            // has been downloaded.
            String videosToPlay = videos[indexOfVideoToPlay].getFilename();

            // Add videos that should be queued
            for (int i = indexOfVideoToPlay + 1; i < videos.length; i++) {
                // Later chapters are added by filename unless their status is 2, in which case the
                // local file path is added; example with chapters a, b, c, index 1, and c at
                // status 2 gives "b.mp4,<files dir>/c.mp4".
                if (videos[i].isDownloaded(mainActivity) != 2) {
                    // don't add a video filename that is already queued
                    if (!videosToPlay.contains(videos[i].getFilename()))
                        videosToPlay = videosToPlay + "," + videos[i].getFilename();
                } else {
                    // Whitespace is removed from the stored name exactly as the download and local
                    // playback paths do, so all three agree on the file location.
                    String videoFilename = mainActivity.getExternalFilesDir(null) + "/" + videos[i].getS3Filename().replaceAll("\\s+", "");

                    Log.d("BRIDENO", "Debug Add External - " + mainActivity.getExternalFilesDir(null));
                    Log.d("BRIDENO", "Debug Add S3 Filename - " + videos[i].getS3Filename().replaceAll("\\s+", ""));

                    if (!videosToPlay.contains(videoFilename))
                        videosToPlay = videosToPlay + "," + videoFilename;
                }
            }

            // Playback begins at the chosen chapter's entry time; the queued entries carry no time
            // of their own.
            LVATabUtilities.playVideo(LVATabUtilities.mainActivity, videosToPlay, videos[indexOfVideoToPlay].getVideoEntryTime());
        } else {
            Log.d("BRIDENO", "Not connected to the internet");
            // The dialog's OK button has an empty listener, so it only dismisses.
            new AlertDialog.Builder(mainActivity)
                    .setTitle("Please make sure you are connected to the internet.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Starts WatchVideoClass with the local file path, the chosen chapter's entry time and the
     * package name as extras.
     */
    public void playVideoFromFile() {
        Intent intent = new Intent(mainActivity, LVATabUtilities.WatchVideoClass);

        if (singleFullVideo) {
            // For a single full video the path always refers to videos[0], while the entry time
            // below still comes from indexOfVideoToPlay, so one file can be opened at a chapter's
            // start time.
            intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", mainActivity.getExternalFilesDir(null) + "/" + videos[0].getS3Filename().replaceAll("\\s+", ""));
        } else {
            intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", mainActivity.getExternalFilesDir(null) + "/" + videos[indexOfVideoToPlay].getS3Filename().replaceAll("\\s+", ""));
        }

        // The entry time is passed as returned by getVideoEntryTime.
        intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", videos[indexOfVideoToPlay].getVideoEntryTime());
        // The package name lets the player activity identify the app it was launched from.
        intent.putExtra("com.brideno.EXTRA_PACKAGE", mainActivity.getPackageName());
        startActivity(intent);
    }

    /**
     * Reports whether any task in the static list is RUNNING; tasks still PENDING in the
     * executor's queue do not count.
     */
    public boolean downloadInProgress() {
        Boolean downloadInProgress = false;
        for (int i = 0; i < downloadTasks.size(); i++) {
            // The loop does not stop at the first match, so it costs one pass over the whole list.
            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                downloadInProgress = true;
            }
        }

        return downloadInProgress;
    }

    /**
     * Starts one download for the chosen chapter (or videos[0] for a single full video) unless a
     * task is already running or the device is offline.
     */
    public void downloadVideo() {

        // Only a RUNNING task blocks a new start; queued PENDING tasks from "Download all videos"
        // do not.
        if (downloadInProgress()) {
            new AlertDialog.Builder(mainActivity)
                    .setTitle("Another download is currently in progress!")
                    .setMessage("Please wait until the download is in progress before starting another download.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } else {
            if (LVATabUtilities.isConnected(mainActivity)) {
                Log.d("BRIDENO", "Starting download task");
                // The task reads indexOfVideoToPlay, the grid and the root view in its
                // constructor, so it has to be created after the index has been set.
                DownloadTask downloadTask = new DownloadTask(mainActivity);

                // Added before execute so downloadInProgress and cancelDownload see it from the
                // start.
                downloadTasks.add(downloadTask);

                String videoToDownload;
                if (singleFullVideo) {
                    videoToDownload = videos[0].getFilename();
                } else {
                    videoToDownload = videos[indexOfVideoToPlay].getFilename();
                }

                Log.d("BRIDENO", "videoToDownload - " + videoToDownload);

                // The name from getVimeoFilename is tried first with "-PROCESSED-VAP" replacing
                // the part from "-VAP" on: "intro-VAP" becomes "intro-PROCESSED-VAP", which is
                // used when vimeoLD has it.
                String vimeoFilename = LVATabUtilities.getVimeoFilename(videoToDownload);

                // split keeps only the text before the first "-VAP", so anything after it is
                // dropped from the processed key.
                String vimeoFilenameWithPROCESSED = vimeoFilename.split("-VAP")[0] + "-PROCESSED-VAP";
                if (LVATabUtilities.vimeoLD.get(vimeoFilenameWithPROCESSED) != null) {
                    vimeoFilename = vimeoFilenameWithPROCESSED;
                }
                String videoDefinition;

                if (LVATabUtilities.vimeoLD.get(vimeoFilename) != null) {

                    Log.d("BRIDENO", "Vimeo link found - downloading from vimeo");
                    // The "videoDefinition" preference picks the LD, SD or HD map and defaults to
                    // "LD"; the processed/plain choice above is tested against vimeoLD only.
                    videoDefinition = PreferenceManager.getDefaultSharedPreferences(LVATabUtilities.mainActivity).getString("videoDefinition", "LD");

                    if (videoDefinition.equals("LD")) {
                        downloadTask.execute(LVATabUtilities.vimeoLD.get(vimeoFilename));
                    } else if (videoDefinition.equals("SD")) {
                        downloadTask.execute(LVATabUtilities.vimeoSD.get(vimeoFilename));
                    } else if (videoDefinition.equals("HD")) {
                        downloadTask.execute(LVATabUtilities.vimeoHD.get(vimeoFilename));
                    }
                } else {
                    Log.d("BRIDENO", "NO vimeo link found - downloading the video's filename");
                    // Without a map entry the chapter filename is downloaded with every "mp4" and
                    // "m4v" substring replaced, e.g. "lesson.mp4" becomes "lesson.webm".
                    downloadTask.execute(videoToDownload.replace("mp4", "webm").replace("m4v", "webm"));
                }

                // Progress display is switched on and the buttons are refreshed so the running
                // download shows up at once.
                showDownloadProgress = true;

                updateBottomButton(this.getView());
            } else {
                Log.d("BRIDENO", "Not connected to the internet");
                new AlertDialog.Builder(mainActivity)
                        .setTitle("Please make sure you are connected to the internet.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Inner, non-static task that downloads one URL into external storage, reporting percent
     * progress; it reads the outer fragment's videos, singleFullVideo and tab numbers while
     * running.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * Public so onActivityCreated can point a running task at the views of a re-created
         * fragment.
         */
        public GridView downloadTaskGridView;
        public ViewGroup downloadTaskTab;

        // Will either be a sub tab or tab position
        private int downloadTaskTabPosition;
        /**
         * Captured from indexOfVideoToPlay at construction, so later clicks do not change which
         * chapter this task saves or shows progress on.
         */
        private int index;

        /**
         * Highest percentage seen so far; it is only used to decide when to log.
         */
        private int progress;

        /**
         * The task keeps the grid and root view current at construction; these can be replaced
         * later through the public fields.
         */
        public DownloadTask(Context context) {
            downloadTaskGridView = gridView;
            downloadTaskTab = (ViewGroup) getView();

            // A top-level tab is identified by tabNumber and a sub tab by subTabNumber, matching
            // the field onProgressUpdate compares against.
            if (subTabNumber == -1)
                downloadTaskTabPosition = tabNumber;
            else
                downloadTaskTabPosition = subTabNumber;

            index = indexOfVideoToPlay;

            this.progress = 0;

        }

        /**
         * Returns null on success or cancellation and an error text otherwise; the text becomes
         * the toast in onPostExecute.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) downloadTaskGridView.getContext().getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sleeplock");
            wl.acquire();

            try {
                Log.d("BRIDENO", "LVAListViewTab doInBackground(" + sUrl[0] + ")");

                // Only the first argument is used.
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file

                Log.d("BRIDENO", "LVAGridChaptersTab connection.getResponseCode() - " + connection.getResponseCode());

                // A non-200 response returns before any file is opened, so no partial file is
                // created for it.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                if (singleFullVideo) {
                    // The reported length (possibly -1) is stored on the video and the whole array
                    // is persisted under the tab's key before the body is read.
                    videos[0].setFileSize(fileLength);
                    LVATabUtilities.writeVideosArrayToSharedPreferences(LVATabUtilities.mainActivity, videos, "LVAGridChaptersTab" + tabNumber + ":" + subTabNumber);
                } else {
                    videos[index].setFileSize(fileLength);
                    LVATabUtilities.writeVideosArrayToSharedPreferences(mainActivity, videos, "LVAGridChaptersTab" + tabNumber + ":" + subTabNumber);
                }
                // download the file
                input = connection.getInputStream();

                if (singleFullVideo) {
                    // The file name is the S3 filename with whitespace removed, the same path
                    // playVideoFromFile and streamVideo build.
                    output = new FileOutputStream(downloadTaskGridView.getContext().getExternalFilesDir(null) + "/" + videos[0].getS3Filename().replaceAll("\\s+", ""));
                    Log.d("BRIDENO", "Saving to getS3Filename - " + videos[0].getS3Filename());
                } else {
                    output = new FileOutputStream(downloadTaskGridView.getContext().getExternalFilesDir(null) + "/" + videos[index].getS3Filename().replaceAll("\\s+", ""));
                    Log.d("BRIDENO", "Saving to getS3Filename - " + videos[index].getS3Filename());
                }


                // Data moves through a 4096-byte buffer; total is a long so total * 100 cannot
                // overflow int for files above about 21 MB.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // read returns -1 at end of stream, which ends the loop; each chunk is checked for
                // cancellation before it is written.
                while ((count = input.read(data)) != -1) {
                    // stop when the task is cancelled
                    if (isCancelled()) {
                        // A cancelled task returns null, and AsyncTask then calls onCancelled
                        // instead of onPostExecute.
                        return null;
                    }
                    // Percent example: 2,500,000 of 10,000,000 bytes gives 2,500,000 * 100 /
                    // 10,000,000 = 25.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception ends the download and its text is returned as the error message.
                return e.toString();
            } finally {
                // Streams are closed first and close failures are ignored, so the connection is
                // still disconnected and the wake lock still released.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
                wl.release();
            }
            // Reached after the whole body has been written.
            return null;
        }

        /**
         * Runs on the UI thread before the background work; only a single full video uses the
         * tab-wide bar and its cancel button.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (singleFullVideo) {
                downloadTaskTab.findViewById(R.id.tabProgressViewLayout).setVisibility(View.VISIBLE);
                Button tabCancelButton = (Button) downloadTaskTab.findViewById(R.id.tabCancelButton);
                tabCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelDownload();
                    }
                });
            }

        }

        /**
         * Runs on the UI thread for each publishProgress; the parameter named progress hides the
         * field, which is reached as this.progress.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            try {
                // Only a higher percentage is logged; the bar below is set on every call.
                if (progress[0] > this.progress) {
                    this.progress = progress[0];
                    Log.d("BRIDENO", "Progress - " + progress[0]);
                }

                // Progress is drawn only while this task's tab or sub tab is the displayed one,
                // using the outer fragment's subTabNumber to decide which shared field to compare.
                Boolean thisTabIsBeingDisplayed = (subTabNumber == -1 && downloadTaskTabPosition == LVATabUtilities.tabBeingDisplayed);
                Boolean thisSubTabIsBeingDisplayed = (subTabNumber > -1 && downloadTaskTabPosition == LVATabUtilities.subTabBeingDisplayed);

                if (thisTabIsBeingDisplayed || thisSubTabIsBeingDisplayed) {

                    // A single full video updates the tab-wide bar and rebinds its cancel button
                    // each time.
                    if (singleFullVideo) {
                        downloadTaskTab.findViewById(R.id.tabProgressViewLayout).setVisibility(View.VISIBLE);
                        ProgressBar tabProgressBar = (ProgressBar) downloadTaskTab.findViewById(R.id.tabProgressBar);
                        tabProgressBar.setProgress(progress[0]);

                        Button tabCancelButton = (Button) downloadTaskTab.findViewById(R.id.tabCancelButton);
                        tabCancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancelDownload();
                            }
                        });


                    } else {
                        // Only visible children exist as views: with the first visible position 3,
                        // child 2 is position 5, and its cell is updated only when index is 5.
                        int numVisibleChildren = downloadTaskGridView.getChildCount();
                        int firstVisiblePosition = downloadTaskGridView.getFirstVisiblePosition();
                        for (int i = 0; i < numVisibleChildren; i++) {
                            // Cells scrolled out of view are skipped; they show their state when
                            // the adapter rebuilds them.
                            int positionOfView = firstVisiblePosition + i;
                            if (positionOfView == index) {
                                RelativeLayout progressViewLayout = (RelativeLayout) downloadTaskGridView.getChildAt(i).findViewById(R.id.progressViewLayout);
                                progressViewLayout.setVisibility(View.VISIBLE);
                                progressViewLayout.setBackgroundColor(Color.parseColor("#555555"));
                                progressViewLayout.setAlpha(1.3f);

                                ProgressBar progressBar = (ProgressBar) downloadTaskGridView.getChildAt(i).findViewById(R.id.progressBar);
                                progressBar.setProgress(progress[0]);

                                TextView downloadingLabel = (TextView) downloadTaskGridView.getChildAt(i).findViewById(R.id.downloadingLabel);
                                downloadingLabel.setText("Downloading...");
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        /**
         * Removes the task from the static list so downloadInProgress no longer counts it.
         */
        @Override
        protected void onCancelled() {
            downloadTasks.remove(this);
        }

        /**
         * Shows the result toast, hides the tab-wide bar for a single video, redraws the grid and
         * refreshes the bottom buttons.
         */
        @Override
        protected void onPostExecute(String result) {
            // Removed before downloadInProgress is called below, so this task is not counted among
            // the running ones.
            downloadTasks.remove(this);

            try {
                if (result != null) {
                    Toast.makeText(downloadTaskGridView.getContext(), "Download error: " + result, Toast.LENGTH_LONG).show();
                    Log.d("BRIDENO", "Download error: " + result);
                } else {
                    Toast.makeText(downloadTaskGridView.getContext(), "Download complete!", Toast.LENGTH_LONG).show();
                    Log.d("BRIDENO", "Download complete!");
                }

                if (singleFullVideo) {
                    downloadTaskTab.findViewById(R.id.tabProgressViewLayout).setVisibility(View.GONE);
                }


                // invalidateViews redraws the visible cells so they reflect the new download
                // state.
                downloadTaskGridView.invalidateViews();
                updateBottomButton(downloadTaskTab);

                // The button stays while queued downloads are left to cancel.
                if (!downloadInProgress()) {
                    Button bottomButton2 = (Button) downloadTaskTab.findViewById(R.id.bottomButton2);
                    bottomButton2.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        /**
         * Cancels every task in the static list, not just this one, then hides the per-cell and
         * tab-wide progress views.
         */
        public void cancelDownload() {
            // cancel(true) also interrupts a running background thread; each task leaves the list
            // through onCancelled.
            for (int i = 0; i < downloadTasks.size(); i++) {
                downloadTasks.get(i).cancel(true);
            }

            showDownloadProgress = false;

            // Iterates the outer fragment's current grid, so cells belonging to views no longer
            // shown are not touched.
            for (int i = 0; i < gridView.getChildCount(); i++) {
                RelativeLayout progressViewLayout = (RelativeLayout) gridView.getChildAt(i).findViewById(R.id.progressViewLayout);
                progressViewLayout.setVisibility(View.GONE);
            }

            downloadTaskTab.findViewById(R.id.tabProgressViewLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Exposes the shared helper held by LVATabUtilities.
     */
    public IabHelper getIabHelper() {
        return LVATabUtilities.iabHelper;
    }

    // In-app purchases
    IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            LVAGridChaptersTab.this.onQueryInventoryFinishedHandler(result, inventory);
        }
    };

    /**
     * Refreshes prices, titles and purchase state for every in-app product, works out whether this
     * tab's product or a parent product is owned, then updates the symbols, adapter and bottom
     * buttons to match.
     */
    @Override
    public void onQueryInventoryFinishedHandler(IabResult result, Inventory inventory) {

        try {

            Log.d("BRIDENO", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (LVATabUtilities.iabHelper == null) {
                return;
            } else {
                // Is it a failure?
                if (result.isFailure()) {
                    Log.d("BRIDENO", "Failed to query inventory: " + result);
                } else {
                    Log.d("BRIDENO", "Query inventory was successful.");

                    /*
                     * Check for items we own and update their price and title.
                     */
                    int i;
                    // Each product gets its price, its description as title, and a purchased flag;
                    // a failure on one item is printed and the loop continues with the next.
                    for (i = 0; i < LVATabUtilities.inAppPurchases.length; i++) {
                        LVAInAppPurchase inAppPurchase = LVATabUtilities.inAppPurchases[i];
                        try {
                            SkuDetails skuDetails = inventory.getSkuDetails(inAppPurchase.getProductId().toLowerCase());
                            inAppPurchase.setPrice(skuDetails.getPrice());
                            inAppPurchase.setTitle(skuDetails.getDescription());
                            Log.d("BRIDENO", "Price for " + inAppPurchase.getProductId().toLowerCase() + " is " + skuDetails.getPrice() + ".");
                            Log.d("BRIDENO", "Title for " + inAppPurchase.getProductId().toLowerCase() + " is " + skuDetails.getDescription() + ".");

                            Purchase purchase = inventory.getPurchase(inAppPurchase.getProductId().toLowerCase());

                            // A purchase counts when the inventory has one for the lower-cased
                            // product id and verifyDeveloperPayload accepts it.
                            Boolean purchasedThisIAP = (purchase != null && verifyDeveloperPayload(purchase));

                            inAppPurchase.setPurchased(purchasedThisIAP);

                            Log.d("BRIDENO", "purchasedThisIAP - " + purchasedThisIAP);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // This code checks to see if a bundle has been purchased
                        // And if this bundle contains the video in question, mark it
                        // as being purchased
                        Iterator<Map.Entry<String, String>> iterator = LVATabUtilities.iapBundles.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> iapBundle = iterator.next();

                            Purchase purchase = inventory.getPurchase(iapBundle.getKey().toLowerCase());
                            Boolean purchasedThisBundle = (purchase != null && verifyDeveloperPayload(purchase));

                            if (purchasedThisBundle) {
                                if (iapBundle.getValue().contains(mainVideoDetails.getProductId())) {
                                    purchasedThisProduct = true;
                                }
                            }
                        }
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }

                    // The flag is then set from LVATabUtilities.isIAPPurchased for this product
                    // id, replacing what the bundle loop set; the free check below can only raise
                    // it to true.
                    purchasedThisProduct = LVATabUtilities.isIAPPurchased(mainVideoDetails.getProductId());

                    // Same precedence as in onCreateView: free product id, or top-level tab with
                    // Price "0".
                    if (mainVideoDetails.getProductId().equals("free") || subTabNumber == -1 && viewProperties.get("Price").equals("0")) {
                        purchasedThisProduct = true;
                    }

                    // Parent ids arrive as a comma-separated string; any one purchased sets
                    // purchasedParentProduct, and nothing in this handler sets it back to false.
                    String[] parentProductIDs = LVATabUtilities.returnParentProductIDsForGivenProductID(mainVideoDetails.getProductId()).split("\\,");
                    for (i = 0; i < parentProductIDs.length; i++) {
                        if (LVATabUtilities.isIAPPurchased(parentProductIDs[i])) {
                            purchasedParentProduct = true;
                        }
                    }

                    int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
                    int screenWidth = screenSize[0];
                    int screenHeight = screenSize[1];
                    int maxScreenHeightWidth = Math.max(screenHeight, screenWidth);
                    int minScreenHeightWidth = Math.min(screenHeight, screenWidth);

                    // Without ownership the preview symbol is shown at 25% of the shorter side and
                    // the play symbol hidden; with ownership the reverse, plus a rebuilt adapter.
                    if (!purchasedThisProduct && !purchasedParentProduct) {
                        ImageView previewSymbol = (ImageView) LVATabUtilities.mainActivity.findViewById(R.id.previewSymbol);
                        previewSymbol.setVisibility(View.VISIBLE);
                        previewSymbol.getLayoutParams().width = (int) (minScreenHeightWidth * 0.25);

                        ImageView playSymbol = (ImageView) LVATabUtilities.mainActivity.findViewById(R.id.playSymbol);
                        playSymbol.setVisibility(View.GONE);
                    } else {
                        ImageView previewSymbol = (ImageView) LVATabUtilities.mainActivity.findViewById(R.id.previewSymbol);
                        previewSymbol.setVisibility(View.GONE);

                        ImageView playSymbol = (ImageView) LVATabUtilities.mainActivity.findViewById(R.id.playSymbol);
                        playSymbol.setVisibility(View.VISIBLE);
                        playSymbol.getLayoutParams().width = (int) (minScreenHeightWidth * 0.25);

                        Log.d("BRIDENO", "(purchasedThisProduct || purchasedParentProduct) is " + (purchasedThisProduct || purchasedParentProduct));

                        // Clearing the adapter first forces the grid to drop its cells, so the new
                        // adapter builds every cell with the owned flag.
                        gridView.setAdapter(null);
                        gridView.setAdapter(new LVAGridChaptersArrayAdapter(LVATabUtilities.mainActivity, videos, screenWidth, screenHeight, viewProperties, (purchasedThisProduct || purchasedParentProduct)));
                        gridView.invalidateViews();
                    }

                    // Run on both branches so the bottom buttons follow the final flags.
                    updateBottomButton(this.getView());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean verifyDeveloperPayload(Purchase purchase) {
        // The developer payload is read but not checked; every purchase is accepted.
        @SuppressWarnings("unused")
        String payload = purchase.getDeveloperPayload();
        return true;
    }

    /**
     * Only logs the touched button's name.
     */
    public void processButtonTouch(String buttonTouched) {
        Log.d("BRIDENO", "LVAGridChaptersTab buttonTouched() - " + buttonTouched);
    }

    /**
     * Queries the store for every known in-app product; the result arrives through
     * gotInventoryListener into onQueryInventoryFinishedHandler.
     */
    public void queryInventory() {
        Log.d("BRIDENO", "LVAPreviewTab queryInventory");
        // Product ids are lower-cased here, matching the lower-cased lookups in the inventory
        // handler.
        List<String> skuList = new ArrayList<String>();
        for (int i = 0; i < LVATabUtilities.inAppPurchases.length; i++) {
            skuList.add(LVATabUtilities.inAppPurchases[i].getProductId().toLowerCase());
        }

        try {
            // Called before starting the query; any exception, such as a null helper, is printed
            // and no query is made.
            LVATabUtilities.iabHelper.flagEndAsync();
            LVATabUtilities.iabHelper.queryInventoryAsync(true, skuList, gotInventoryListener);
            Log.d("BRIDENO", "LVAPreviewTab queryInventory");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the shared controller to the preview VideoView once it is prepared, then hides it
     * until the view is touched.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        View thumbnailRelativeLayout = getView().findViewById(R.id.thumbnailRelativeLayout);
        VideoView previewPaneVV = (VideoView) LVATabUtilities.mainActivity.findViewById(R.id.previewPaneVV);

        controller.setId(999999988);
        controller.setAnchorView(previewPaneVV);
        controller.setMediaPlayer(previewPaneVV);
        controller.setVideoView(previewPaneVV);

        // In landscape the right padding is the width not covered by the video, e.g. a 1200 px
        // wide layout with a 900 px video gives 300 px, keeping the controls over the video.
        if (LVATabUtilities.mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            controller.setPadding(0, 0, thumbnailRelativeLayout.getWidth() - previewPaneVV.getWidth(), 0);
        }

        previewPaneVV.setMediaController(controller);
        // Hidden right after attaching; onTouch shows it.
        controller.setVisibility(View.GONE);
    }

    /**
     * Shows the shared controller on any touch.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        controller.setVisibility(View.VISIBLE);
        // Returning false leaves the event unconsumed, so other listeners and the view's own
        // handling still receive it.
        return false;
    }

    /**
     * Handles the per-chapter buttons, whose tags have the form "position|action".
     */
    public void handleButtonTouch(View view) {
        Log.d("BRIDENO", "LVAGridChaptersTab - handleButtonTouch");

        // The tag must be a String containing "|": "3|download" selects chapter 3 and starts its
        // download.
        String[] buttonTagInfo = ((String) view.getTag()).split("\\|");

        int videoPosition = Integer.parseInt(buttonTagInfo[0]);
        String action = buttonTagInfo[1];

        // The index is stored first because downloadVideo and playVideoFromFile both read it;
        // actions other than "download" and "playfromfile" only change the index.
        indexOfVideoToPlay = videoPosition;

        if (action.equals("download")) {
            Log.d("BRIDENO", "Downloading...");
            downloadVideo();

        } else if (action.equals("playfromfile")) {
            Log.d("BRIDENO", "Playing from file...");
            playVideoFromFile();
        }
    }

    /**
     * Sets the bottom button (download/delete) and the second button (download all / cancel all)
     * from the purchase flags, each video's status and whether a download is running.
     */
    public void updateBottomButton(View viewGroup) {

        Log.d("BRIDENO", "updateBottomButton");

        // The view passed in must contain the buttons, so callers pass the fragment's root or a
        // task's stored root view.
        final Button bottomButton = (Button) viewGroup.findViewById(R.id.bottomButton);
        if (viewProperties.get("HeaderHEX") != null) {
            bottomButton.setBackgroundColor(Color.parseColor(viewProperties.get("HeaderHEX")));
        } else {
            // Falls back first to the app property and then to #555555 if that property cannot be
            // parsed.
            try {
                bottomButton.setBackgroundColor(Color.parseColor(LVATabUtilities.getAppProperty("ChapterViewHeaderBackgroundHEX")));
            } catch (Exception e) {
                bottomButton.setBackgroundColor(Color.parseColor("#555555"));
            }
        }

        // Without ownership only the first button is hidden; the second button is left as it was.
        if (!purchasedThisProduct && !purchasedParentProduct) {
            Log.d("BRIDENO", "updateBottomButton - Product hasn't been purchased, hiding button");
            bottomButton.setVisibility(View.GONE);
        } else {

            // A single full video has one button that toggles between Download and Delete based on
            // videos[0]'s status.
            if (singleFullVideo) {
                // Any status other than 2 offers a download.
                if (videos[0].isDownloaded(viewGroup.getContext()) != 2) {
                    bottomButton.setText("Download");
                    bottomButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downloadVideo();
                        }
                    });
                    bottomButton.setVisibility(View.VISIBLE);

                    Log.d("BRIDENO", "updateBottomButton - Video hasn't been downloaded, setting button to 'Download'");
                } else {
                    bottomButton.setText("Delete");
                    bottomButton.setVisibility(View.VISIBLE);

                    bottomButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The negative button carries the delete action and the positive
                            // button only dismisses.
                            new AlertDialog.Builder(LVATabUtilities.mainActivity)
                                    .setTitle("Are you sure?")
                                    .setMessage("This video will be deleted from your device.")
                                    .setNegativeButton("Yes, delete this video", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // After deleting, only the button's text and listener
                                            // are switched; the rest of the view is not refreshed.
                                            videos[0].deleteVideo(LVATabUtilities.mainActivity);
                                            Button bottomButton = (Button) getView().findViewById(R.id.bottomButton);
                                            bottomButton.setText("Download");
                                            bottomButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    downloadVideo();
                                                }
                                            });
                                        }
                                    })
                                    .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    });

                    Log.d("BRIDENO", "updateBottomButton - Video has been downloaded, setting button to 'Delete'");
                }
            } else {

                // With several chapters the first button becomes "Delete all videos" when any
                // chapter has status 2, and the second offers "Download all videos" when any does
                // not.
                Log.d("BRIDENO", "updateBottomButton MULTIPLE VIDEOS");

                // Hidden first so it stays hidden when no chapter has status 2.
                bottomButton.setVisibility(View.GONE);

                // Cleared by any chapter whose status is not 2, which decides whether the
                // download-all button is set up.
                Boolean allVideosDownloaded = true;

                Boolean deleteAllButtonAdded = false;

                for (int i = 0; i < videos.length; i++) {
                    // Status 2 makes the delete-all option available; each such chapter binds the
                    // same text and listener.
                    if (videos[i].isDownloaded(LVATabUtilities.mainActivity) == 2) {

                        if (!deleteAllButtonAdded) {
                            bottomButton.setText("Delete all videos");
                            bottomButton.setVisibility(View.VISIBLE);

                            bottomButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new AlertDialog.Builder(LVATabUtilities.mainActivity)
                                            .setTitle("Are you sure?")
                                            .setMessage("All videos downloaded via this view will be deleted from your device.")
                                            .setNegativeButton("Yes, delete these videos", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Deletes mainVideoDetails' file as well as each
                                                    // chapter's, then redraws the grid and rebuilds the
                                                    // buttons so the download option comes back.
                                                    mainVideoDetails.deleteVideo(LVATabUtilities.mainActivity);

                                                    for (int i = 0; i < videos.length; i++) {
                                                        videos[i].deleteVideo(LVATabUtilities.mainActivity);
                                                    }

                                                    gridView.invalidateViews();

                                                    updateBottomButton(getView());

                                                }
                                            })
                                            .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                    } else {
                        // Marks that at least one chapter still needs downloading.
                        allVideosDownloaded = false;
                        if (deleteAllButtonAdded) {
                            break;
                        }
                    }
                }

                // Colours follow the HeaderHEX and HeaderTextHEX properties, or the app's chapter
                // header colours when those are absent.
                if (!allVideosDownloaded) {
                    final Button bottomButton2 = (Button) viewGroup.findViewById(R.id.bottomButton2);
                    if (viewProperties.get("HeaderHEX") != null) {
                        bottomButton2.setBackgroundColor(Color.parseColor(viewProperties.get("HeaderHEX")));
                    } else {
                        bottomButton2.setBackgroundColor(Color.parseColor(LVATabUtilities.getAppProperty("ChapterViewHeaderBackgroundHEX")));
                    }
                    if (viewProperties.get("HeaderTextHEX") != null) {
                        bottomButton2.setTextColor(Color.parseColor(viewProperties.get("HeaderTextHEX")));
                    } else {
                        bottomButton2.setTextColor(Color.parseColor(LVATabUtilities.getAppProperty("ChapterViewHeaderTextHEX")));
                    }

                    bottomButton2.setText("Download all videos");
                    bottomButton2.setVisibility(View.VISIBLE);

                    bottomButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(LVATabUtilities.mainActivity)
                                    .setTitle("Are you sure?")
                                    .setMessage("All chapters will be downloaded, one after another")
                                    .setNegativeButton("Yes, download all videos", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Queues one task per chapter whose status is not 2;
                                            // execute on the default AsyncTask executor runs them
                                            // one after another.
                                            for (int i = 0; i < videos.length; i++) {
                                                if (videos[i].isDownloaded(mainActivity) != 2) {

                                                    // Set before each constructor so every task captures
                                                    // its own chapter; afterwards the field holds the
                                                    // last queued index.
                                                    indexOfVideoToPlay = i;

                                                    // Each task is added to the static list before it
                                                    // starts, so cancel-all and downloadInProgress see
                                                    // the whole queue.
                                                    DownloadTask downloadTask = new DownloadTask(mainActivity);

                                                    downloadTasks.add(downloadTask);

                                                    String vimeoFilename = LVATabUtilities.getVimeoFilename(videos[i].getFilename());

                                                    Log.d("BRIDENO", "Vimeo link found - downloading from vimeo");
                                                    String videoDefinition = PreferenceManager.getDefaultSharedPreferences(LVATabUtilities.mainActivity).getString("videoDefinition", "LD");

                                                    // The preferred definition is used only if that map
                                                    // has an entry; otherwise LD is used, e.g. "HD" with
                                                    // no HD entry falls back to vimeoLD.
                                                    if (videoDefinition.equals("HD") && LVATabUtilities.vimeoHD.get(vimeoFilename) != null) {
                                                        downloadTask.execute(LVATabUtilities.vimeoHD.get(vimeoFilename));
                                                    } else if (videoDefinition.equals("SD") && LVATabUtilities.vimeoSD.get(vimeoFilename) != null) {
                                                        downloadTask.execute(LVATabUtilities.vimeoSD.get(vimeoFilename));
                                                    } else {
                                                        downloadTask.execute(LVATabUtilities.vimeoLD.get(vimeoFilename));
                                                    }
                                                }
                                            }

                                            // Found through the activity, so the first matching
                                            // button in the activity's hierarchy becomes the
                                            // cancel-all control.
                                            Button bottomButton2 = (Button) LVAGridChaptersTab.mainActivity.findViewById(R.id.bottomButton2);
                                            bottomButton2.setText("Cancel all downloads");
                                            bottomButton2.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    new AlertDialog.Builder(LVATabUtilities.mainActivity)
                                                            .setTitle("Are you sure?")
                                                            .setMessage("All queued downloads will be canceled")
                                                            .setNegativeButton("Yes, cancel all downloads", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Cancels every task in the shared list, running or
                                                                    // queued.
                                                                    for (int i = 0; i < downloadTasks.size(); i++) {
                                                                        downloadTasks.get(i).cancel(true);
                                                                    }

                                                                    // Hides progress overlays only on visible cells of
                                                                    // this fragment's current grid.
                                                                    for (int i = 0; i < gridView.getChildCount(); i++) {
                                                                        RelativeLayout progressViewLayout = (RelativeLayout) gridView.getChildAt(i).findViewById(R.id.progressViewLayout);
                                                                        progressViewLayout.setVisibility(View.GONE);
                                                                    }

                                                                    Button bottomButton2 = (Button) LVAGridChaptersTab.mainActivity.findViewById(R.id.bottomButton2);
                                                                    bottomButton2.setVisibility(View.GONE);

                                                                }
                                                            })
                                                            .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            })
                                                            .show();

                                                }
                                            });

                                        }
                                    })
                                    .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();

                        }
                    });
                }

                // Looked up again so the cancel-all state below applies whether or not the
                // download-all branch ran.
                final Button bottomButton2 = (Button) viewGroup.findViewById(R.id.bottomButton2);

                // While any task is running, the second button becomes "Cancel all downloads",
                // which keeps that control after the view is rebuilt.
                if (downloadInProgress()) {
                    Log.d("BRIDENO", "Download still in progress!");
                    if (viewProperties.get("HeaderHEX") != null) {
                        bottomButton2.setBackgroundColor(Color.parseColor(viewProperties.get("HeaderHEX")));
                    } else {
                        bottomButton2.setBackgroundColor(Color.parseColor(LVATabUtilities.getAppProperty("ChapterViewHeaderBackgroundHEX")));
                    }
                    if (viewProperties.get("HeaderTextHEX") != null) {
                        bottomButton2.setTextColor(Color.parseColor(viewProperties.get("HeaderTextHEX")));
                    } else {
                        bottomButton2.setTextColor(Color.parseColor(LVATabUtilities.getAppProperty("ChapterViewHeaderTextHEX")));
                    }
                    bottomButton2.setText("Cancel all downloads");
                    bottomButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(LVATabUtilities.mainActivity)
                                    .setTitle("Are you sure?")
                                    .setMessage("All queued downloads will be canceled")
                                    .setNegativeButton("Yes, cancel all downloads", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            for (int i = 0; i < downloadTasks.size(); i++) {
                                                downloadTasks.get(i).cancel(true);
                                            }

                                            for (int i = 0; i < gridView.getChildCount(); i++) {
                                                RelativeLayout progressViewLayout = (RelativeLayout) gridView.getChildAt(i).findViewById(R.id.progressViewLayout);
                                                progressViewLayout.setVisibility(View.GONE);
                                            }

                                            Button bottomButton2 = (Button) LVAGridChaptersTab.mainActivity.findViewById(R.id.bottomButton2);
                                            bottomButton2.setVisibility(View.GONE);

                                        }
                                    })
                                    .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            }
        }
    }
}
