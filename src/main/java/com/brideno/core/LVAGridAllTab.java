/*
 * Shows one tab's videos and documents in a one-column GridView and turns taps on each row's
 * buttons into previews, detail screens, purchases, downloads, playback, deletion or nested tabs.
 * The tab is picked by tabNumber, subTabNumber and subSubTabNumber. These must be set through the
 * setters before onCreateView loads the tab's properties and videos array from LVATabUtilities.
 * Downloads run as DownloadTask instances kept in a static list shared by every instance, so
 * onActivityCreated can point a running task at a recreated grid and the task still draws its
 * progress bar. Each onResume queries the billing inventory through LVATabUtilities.iabHelper, and
 * both that result and each finished purchase update the videos' purchased flags, save them to
 * SharedPreferences and redraw the grid.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;
import com.brideno.core.inappbilling.util.Purchase;
import com.brideno.core.inappbilling.util.SkuDetails;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the grid adapter's data source through getVideo, videoCount and isVideoDownloaded, and
 * as a touch listener that reveals the shared media controller.
 */
public class LVAGridAllTab extends LVAFragment implements MediaPlayer.OnPreparedListener, View.OnTouchListener, LVAVideosTabInterface, LVATabWithIAPInterface {
	
	
	/**
	 * Set by setUpGridView. DownloadTask copies this reference when it is constructed, so a task
	 * keeps drawing into the grid that existed when it started until onActivityCreated swaps in a
	 * new one.
	 */
	GridView gridView;
	
	
	private Boolean TAB_REFRESHED = true;
	private Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
	
	/**
	 * Tab settings read from LVATabUtilities. onCreateView fills the four colour keys from
	 * app-wide grid defaults when ButtonHEX is absent.
	 */
	public Map<String, String> viewProperties = new HashMap<String, String>();
	/**
	 * Backing array for the grid. A row's adapter position is used directly as the index here, in
	 * handleButtonTouch and in DownloadTask.
	 */
	public LVAVideo[] videos;

	/**
	 * Static, so it outlives any one fragment. Tasks are added in downloadVideo and remove
	 * themselves when they finish or are cancelled, and downloadInProgress scans it for a RUNNING
	 * task.
	 */
	static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();	
	
	/**
	 * The three numbers pick this tab's data. A value of -1 in subTabNumber or subSubTabNumber
	 * means this tab is not nested at that level, and handleButtonTouch uses this to decide
	 * whether to forward taps to subTab.
	 */
	public int tabNumber = -1;
	public int subTabNumber = -1;
	public int subSubTabNumber = -1;
	
	/**
	 * Holds the last fragment opened from a DETAILS or OPEN tap; taps that belong to a nested
	 * level are forwarded to it.
	 */
	Fragment subTab;
	/**
	 * Static and replaced on each onCreateView, so all instances share the controller of the most
	 * recently created view.
	 */
	static LVAMediaController controller;
	
	/**
	 * Filled per video index by the inventory handler. A slot stays null when its SKU details
	 * lookup throws.
	 */
	private String[] productPrice;
	private String[] productTitle;
	private String[] parentProductPrice;
	private String[] parentProductTitle;
	
	/**
	 * Row height cached on the first progress update of a download so the overlay matches the row.
	 * A value of -1 means not yet measured, and onPostExecute resets it to -1.
	 */
	int heightToSetProgressLayoutTo = -1;
	
	
	/**
	 * Billing callback handed to LVATabUtilities.purchaseVideo from the BUY branch. On success it
	 * sets the AlreadyMadeAPurchase flag and records the purchase before the dialog appears. The
	 * videos and the grid are only updated when the user taps OK, which calls
	 * productJustPurchased.
	 */
	IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
		@Override
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
			
			Log.d("BRIDENO", "purchaseFinishedListener");
			
			// A failed result is only logged: nothing is saved and no dialog appears.
			if(result.isFailure())
			{
				Log.d("BRIDENO", "Failure response " + result.getResponse() + " with message - " + result.getMessage());
			}
			else
			{
				Log.d("BRIDENO", "LVAGridAllTab Purchase Result");
				Log.d("BRIDENO", "Response - " + result.getResponse());
				Log.d("BRIDENO", "Message - " + result.getMessage());
				
				if(result.isSuccess())
				{
					// commit() writes the flag synchronously to a preferences file named after the
					// package.
					LVATabUtilities.mainActivity.getSharedPreferences(LVATabUtilities.mainActivity.getPackageName(), 0).edit().putBoolean("AlreadyMadeAPurchase", true).commit();
					LVATabUtilities.recordPurchasedProduct(purchase.getSku(), purchase);
					
					new AlertDialog.Builder(LVATabUtilities.mainActivity)
					.setTitle("Purchase successful!")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The purchase is final in the enclosing method, so the dialog button
							// can still read its SKU when tapped later.
							productJustPurchased(purchase.getSku());
						}
					})
					.show();
				}
			}
		}
	};
	
	
	
	/**
	 * Loads this tab's properties and videos for the current tab numbers, so the setters must have
	 * run first. File sizes saved under the key "LVAGridAllTab<tab>:<subTab>" are merged back into
	 * the videos before the grid is built; for tab 2 with no sub-tab the key is
	 * "LVAGridAllTab2:-1".
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		Log.d("BRIDENO", "LVAGridAllTab onCreateView");
		Log.d("BRIDENO", "LVAGridAllTab tabNumber - " + this.tabNumber);
		Log.d("BRIDENO", "LVAGridAllTab subTabNumber - " + this.subTabNumber);
		Log.d("BRIDENO", "LVAGridAllTab subSubTabNumber - " + this.subSubTabNumber);
		
		
		this.viewProperties = LVATabUtilities.getTabProperties(this.tabNumber, this.subTabNumber, this.subSubTabNumber);
		this.videos = LVATabUtilities.getTabData(this.tabNumber, this.subTabNumber, this.subSubTabNumber);
		
		// A missing ButtonHEX is taken to mean no grid colours were set for this tab, so all four
		// colour keys are copied from the app properties together.
		if(viewProperties.get("ButtonHEX") == null)
		{
			viewProperties.put("ButtonHEX", LVATabUtilities.getAppProperty("GridViewButtonHEX"));
			viewProperties.put("CellColourHEX", LVATabUtilities.getAppProperty("GridViewCellColourHEX"));
			viewProperties.put("ButtonTextHEX", LVATabUtilities.getAppProperty("GridViewButtonTextHEX"));
			viewProperties.put("ChapterViewCellTextHEX", LVATabUtilities.getAppProperty("GridViewCellTextHEX"));
		}
		
		Log.d("BRIDENO", "Reading video file sizes from SharedPreferences");
		this.videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(this.videos, LVATabUtilities.mainActivity, "LVAGridAllTab" + this.tabNumber + ":" + this.subTabNumber);
		
		// A new controller is made for each created view; onPrepared later attaches it to the
		// preview VideoView.
		controller = new LVAMediaController(LVATabUtilities.mainActivity);
		
		return setUpGridView(inflater, container);
		
	}
	
	
	/**
	 * Saves the videos array on every pause so file sizes and purchased flags survive a restart.
	 * The key omits subSubTabNumber, so tabs that differ only at that level share one saved entry.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		LVATabUtilities.writeVideosArrayToSharedPreferences(LVATabUtilities.mainActivity, videos, "LVAGridAllTab" + this.tabNumber + ":" + this.subTabNumber);
	}
	
	
	
	
	@Override 
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		Log.d("BRIDENO", "LVAGridAllTab onAttach()");
	}
	
	

	/**
	 * A DownloadTask keeps the GridView it saw when it was created. If this fragment is recreated
	 * while a download is still in the static list, each task whose three tab numbers match this
	 * instance's is pointed at the new grid. Its progress and completion updates then land on
	 * visible rows instead of a detached view.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
				
		Log.d("BRIDENO", "THIS tabNumber - " + this.tabNumber);
		Log.d("BRIDENO", "THIS subTabNumber - " + this.subTabNumber);
		Log.d("BRIDENO", "THIS subSubTabNumber - " + this.subSubTabNumber);
		
		
		for(int i = 0; i < downloadTasks.size(); i++)
		{
			Log.d("BRIDENO", "downloadTask[" + i + "] tabNumber - " + downloadTasks.get(i).downloadTaskTabNumber);
			Log.d("BRIDENO", "downloadTask[" + i + "] subTabNumber - " + downloadTasks.get(i).downloadTaskSubTabNumber);
			Log.d("BRIDENO", "downloadTask[" + i + "] subSubTabNumber - " + downloadTasks.get(i).downloadTaskSubSubTabNumber);
			
			
			if(downloadTasks.get(i).downloadTaskTabNumber == this.tabNumber && downloadTasks.get(i).downloadTaskSubTabNumber == this.subTabNumber && downloadTasks.get(i).downloadTaskSubSubTabNumber == this.subSubTabNumber)
			{
				Log.d("BRIDENO", "Updating this download task!");
				downloadTasks.get(i).downloadTaskGridView = this.gridView;
			}
		
		}
		
	}


	/**
	 * Runs an inventory query on every resume, so purchase state is refreshed whenever the tab
	 * reappears.
	 */
	@Override
	public void onResume()
	{
		Log.d("BRIDENO", "LVAGridAllTab onResume");
		
		super.onResume();
		
		try
		{
        	if(this.TAB_REFRESHED == false && this.TAB_IN_MIDDLE_OF_REFRESH == false)
        	{
        		Log.d("BRIDENO", "Redrawing view");
        		Log.d("BRIDENO", "TAB_REFRESHED = TRUE");
        		Log.d("BRIDENO", "TAB_IN_MIDDLE_OF_REFRESH = TRUE");
        		
        		this.TAB_REFRESHED = true;
        		this.TAB_IN_MIDDLE_OF_REFRESH = true;
        	}
        	else
        	{
        		Log.d("BRIDENO", "TAB_IN_MIDDLE_OF_REFRESH = FALSE");
        	 	this.TAB_IN_MIDDLE_OF_REFRESH = false;
        	}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		queryInventory();
		
	}
	
	
	
		
	
	//Streams the selected video
	public void streamVideo()
	{
		
		// Plays whichever entry indexOfVideoToPlay points at; handleButtonTouch sets that index to
		// the tapped row before calling this.
		LVATabUtilities.playVideo(LVATabUtilities.mainActivity, videos[LVATabUtilities.indexOfVideoToPlay].getFilename(), "0");
		
	}
	
	
	//Plays the selected video from its downloaded local file
	public void playVideoFromFile()
	{
		// The path built here must match the one DownloadTask writes to: the external files
		// directory plus the S3 filename with all whitespace removed, so "Jab Basics.mp4" becomes
		// ".../JabBasics.mp4".
		Intent resultsIntent = new Intent(LVATabUtilities.mainActivity, LVATabUtilities.WatchVideoClass);
		
		
		
		resultsIntent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + videos[LVATabUtilities.indexOfVideoToPlay].getS3Filename().replaceAll("\\s+",""));
		resultsIntent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
		
		
		startActivity(resultsIntent);
		
	}
	
	
	
	
	//Returns true if any download task is currently running
	public static Boolean downloadInProgress()
	{
		// Returns at the first RUNNING task; PENDING and FINISHED tasks do not count, and an empty
		// list gives false.
		Boolean downloadInProgress = false;
		
		for(int i = 0; i < downloadTasks.size(); i++)
		{
			
			if(downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING)
			{
				downloadInProgress = true;
				return downloadInProgress;
			}
		
		}
		
		return downloadInProgress;
	}
	
	
	
	
	//Starts a download task for the selected item, warning if another download is already running
	public void downloadVideo()
	{
		
		// Scans the shared list the same way downloadInProgress does. The warning dialog does not
		// stop the new task from being created and executed below.
		Boolean downloadInProgress = false;
		
		for(int i = 0; i < downloadTasks.size(); i++)
		{
			
			if(downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING)
			{
				downloadInProgress = true;
			}
		
		}
		
		if(downloadInProgress)
		{
			
			new AlertDialog.Builder(LVATabUtilities.mainActivity)
			.setTitle("Another download is currently in progress!")
		    .setMessage("This download will start once your other downloads are complete.")
		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        }
		     })
		    .show();
		}
		
		
		// Added before execute, so from the moment the task exists it is in the list and
		// onActivityCreated can find it. It removes itself in onPostExecute or onCancelled.
		DownloadTask downloadTask = new DownloadTask(LVATabUtilities.mainActivity);
		downloadTasks.add(downloadTask);
		
        
        
        // PDFs and MP3s are fetched straight from the S3 link for the filename; everything else
        // goes through the Vimeo lookup tables.
        if(videos[LVATabUtilities.indexOfVideoToPlay].getVideoType().equals("openPDF") || videos[LVATabUtilities.indexOfVideoToPlay].getVideoType().equals("openMP3"))
        {
        	String s3Link = LVATabUtilities.s3Link(videos[LVATabUtilities.indexOfVideoToPlay].getFilename());
        	Log.d("BRIDENO", "Opening PDF - " + s3Link);
			downloadTask.execute(s3Link);
        }
        else
        {
			String fileNameToPlay = videos[LVATabUtilities.indexOfVideoToPlay].getFilename();
				
			String vimeoSourceToPlay = LVATabUtilities.getVimeoFilename(fileNameToPlay);
			
			// Prefers a processed variant when the LD table knows it: "jab-VAP" splits to "jab"
			// and becomes "jab-PROCESSED-VAP". Only vimeoLD is checked, but the chosen name is
			// then used for whichever quality table is read below.
			String fileNameForMidQualityProcessedVideo = vimeoSourceToPlay.split("-VAP")[0] + "-PROCESSED-VAP";
			
			if(LVATabUtilities.vimeoLD.get(fileNameForMidQualityProcessedVideo) != null)
			{
				vimeoSourceToPlay = fileNameForMidQualityProcessedVideo;
			}
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LVATabUtilities.mainActivity);
			// The user's quality setting from the default preferences, or "LD" when none is
			// stored.
			String videoDefinition = sp.getString("videoDefinition", "LD");
			
			if(videoDefinition.equals("LD"))
			{
				downloadTask.execute(LVATabUtilities.vimeoLD.get(vimeoSourceToPlay));
			}
			else if(videoDefinition.equals("SD"))
			{
				downloadTask.execute(LVATabUtilities.vimeoSD.get(vimeoSourceToPlay));
			}
			else if(videoDefinition.equals("HD"))
			{
				downloadTask.execute(LVATabUtilities.vimeoHD.get(vimeoSourceToPlay));
			}
			
        }
        
	}
	
	
	
    
    
    /**
     * Downloads one URL into the external files directory and shows progress on the matching grid
     * row. The tab numbers, grid and video index are captured when the task is created, so later
     * taps that change LVATabUtilities.indexOfVideoToPlay do not affect a running download.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private int progress;
        private String urlBeingDownloaded;
        
        private int downloadTaskTabNumber;
        private int downloadTaskSubTabNumber;
        private int downloadTaskSubSubTabNumber;
        
        /**
         * Initialised from the outer fragment's grid at construction. It is public so
         * onActivityCreated can swap in a recreated grid.
         */
        public GridView downloadTaskGridView = gridView;
        /**
         * Fixed copy of the tapped row index, used for the file name, the file size update and
         * finding the progress row.
         */
        private int index = LVATabUtilities.indexOfVideoToPlay;

        public DownloadTask(Context context) {
            this.context = context;
            
            this.downloadTaskTabNumber = tabNumber;
            this.downloadTaskSubTabNumber = subTabNumber;
            this.downloadTaskSubSubTabNumber = subSubTabNumber;
            
            
            this.progress = 0;
        }

        /**
         * Returns null on success, or a description of the failure that onPostExecute uses to
         * choose between a toast and a log line. A partial wake lock keeps the CPU running while
         * the screen may be off. The nested finally blocks release it after the streams and
         * connection are closed, whether the download succeeded, returned early or threw.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            // keep the CPU awake while the download runs
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wl.acquire();
            
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            
            try {
            	
                Log.d("BRIDENO", "LVAGridAllTab doInBackground(" + sUrl[0] + ")");
            	
            	URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 response returns early with the status text, before any output
                    // file is opened, so an error page is never saved.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                
                
                // The reported length, which may be -1, is stored on the video and saved before
                // any bytes arrive.
                videos[index].setFileSize(fileLength);
				LVATabUtilities.writeVideosArrayToSharedPreferences(LVATabUtilities.mainActivity, videos, "LVAGridAllTab" + tabNumber + ":" + subTabNumber);
				
                

                // download the file
                input = connection.getInputStream();
                
                // Same path rule as playVideoFromFile; an existing file of that name is truncated
                // and overwritten.
                output = new FileOutputStream(context.getExternalFilesDir(null) + "/" + videos[index].getS3Filename().replaceAll("\\s+",""));
                
                
                // Copies in 4 KB chunks. count is the number of bytes actually read, so only that
                // many are written each pass.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    
                    // publishing the progress....
                    if (fileLength > 0) { // only if total length is known
                        // Whole-number percentage, computed in long so large files do not
                        // overflow: 2048 of 8192 bytes gives 25. With an unknown length of -1 or
                        // 0, no progress is published and the overlay never appears.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                return e.toString();
            } finally {
                try {
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }

                    if (connection != null)
                        connection.disconnect();
                } finally {
                    wl.release();
                }
            }
            return null;
        }

		
				
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

		@Override
        protected void onProgressUpdate(Integer... progress) {
			
            super.onProgressUpdate(progress);
            
            
            
            // Only raises the logged high-water mark; the bar itself is set to every published
            // value below.
            if(progress[0] > this.progress)
            {
            	this.progress = progress[0];
            	Log.d("BRIDENO", "Progress - " + progress[0]);
            }
            
            
            // Any failure while finding or drawing the row, such as a row layout without the
            // progress views, is logged, and the download itself continues.
            try
            {
            	// Only rows on screen exist as child views, so the task's index is mapped to a
            	// child slot: with firstVisiblePosition 3 and index 5, the match is child 2. When
            	// the row is scrolled off, nothing is drawn for this update.
            	int numVisibleChildren = downloadTaskGridView.getChildCount();
				int firstVisiblePosition = downloadTaskGridView.getFirstVisiblePosition();
				
				
				for(int i = 0; i < numVisibleChildren; i++)
				{
					int positionOfView = firstVisiblePosition + i;
					
					if(positionOfView == index)
					{
						
						ViewGroup progressViewLayout = (ViewGroup) downloadTaskGridView.getChildAt(i).findViewById(R.id.progressViewLayout);
						progressViewLayout.setVisibility(View.VISIBLE);
						progressViewLayout.setBackgroundColor(Color.parseColor("#1e1e1e"));
						progressViewLayout.setAlpha(0.85F);
						
						
						
						// Measured once per download from the row itself so the overlay covers the
						// whole row.
						if(heightToSetProgressLayoutTo == -1)
						{
							heightToSetProgressLayoutTo = downloadTaskGridView.getChildAt(i).getHeight();
						}
						
						
						progressViewLayout.getLayoutParams().height = heightToSetProgressLayoutTo;
						
		             	ProgressBar progressBar = (ProgressBar) downloadTaskGridView.getChildAt(i).findViewById(R.id.progressBar);
		             	
		             	progressBar.setProgress(progress[0]);
						
					}
		             	  
					
				}
				
            }
            catch(Exception e)
            {
            	Log.d("BRIDENO", "ERROR ON PROGRESS UPDATE");
            	e.printStackTrace();
            }
            
        }

        @Override
        protected void onCancelled() {
            // Drops the cancelled task from the shared list so it is no longer scanned or
            // re-pointed.
            downloadTasks.remove(this);
        }

        @Override
        protected void onPostExecute(String result) {
            // Removed before the UI update, so the shared list only holds tasks that are still
            // pending or running.
            downloadTasks.remove(this);

            if (result != null)
            {
                Log.d("BRIDENO", "Download error: " + result);
            }
            else
            {
                Toast.makeText(context, "Download complete!", Toast.LENGTH_LONG).show();
            }
            
            
            // Reset so the next download measures its row again.
            heightToSetProgressLayoutTo = -1;
            
            
            // Hides the overlay on the row if it is on screen, then invalidateViews redraws every
            // row from the adapter so the row shows its new state.
            int numVisibleChildren = downloadTaskGridView.getChildCount();
			int firstVisiblePosition = downloadTaskGridView.getFirstVisiblePosition();
			
			
			for(int i = 0; i < numVisibleChildren; i++)
			{
				int positionOfView = firstVisiblePosition + i;
				
				if(positionOfView == index)
				{
					
					ViewGroup progressViewLayout = (ViewGroup) downloadTaskGridView.getChildAt(i).findViewById(R.id.progressViewLayout);
					progressViewLayout.setVisibility(View.GONE);
					
				}
	             	  
				
			}
            
            downloadTaskGridView.invalidateViews();
            
            
        }
    }
	
	
	/**
	 * Inflates the large or small layout by device size category, sets up the single-column grid's
	 * spacing, padding and pressed colour, and attaches the adapter. Spacing scales with the
	 * screen: on a 1080 by 1920 screen the large layout gets 19 px between rows (1%) and the small
	 * one 28 px (1.5%), with 54 px horizontal spacing (5% of width).
	 */
	public ViewGroup setUpGridView(LayoutInflater inflater, ViewGroup container)
	{
		ViewGroup thisView = null;
		
		Log.d("BRIDENO", "setUpGridView  TAB " + this.tabNumber);
		
		
		int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
		
		int width = screenSize[0];
		int height = screenSize[1];
		
		
		int numberOfColumns;
		int verticalSpacingPx;
		
		
		if(LVATabUtilities.getDeviceSizeCategory() != "small" && LVATabUtilities.getDeviceSizeCategory() != "normal" && LVATabUtilities.getDeviceSizeCategory() != "undefined")
		{
			Log.d("BRIDENO", "Device size - large");
			
			numberOfColumns = 1;
			
			thisView = (ViewGroup) inflater.inflate(R.layout.fragment_grid_all_large, container, false);
			
			ImageView thumbnail = (ImageView) thisView.findViewById(R.id.thumbnail);
			
			String mainImageFileNameOnDevice =  viewProperties.get("ContentImage");
        	
        	
        	// The header image is shown only when ShowMainImage is "on" and ContentImage is set.
        	// The part of the file name before the first dot is looked up as a drawable resource,
        	// so "banner.png" loads drawable "banner"; otherwise the thumbnail is collapsed to
        	// zero size.
        	if(viewProperties.get("ShowMainImage") != null && viewProperties.get("ShowMainImage").equals("on") && mainImageFileNameOnDevice != null)
        	{
        	    ImageLoader.getInstance().displayImage("drawable://" + LVATabUtilities.mainActivity.getResources().getIdentifier(viewProperties.get("ContentImage").split("\\.")[0], "drawable", LVATabUtilities.mainActivity.getPackageName()), thumbnail);
        	}
        	else
        	{
        		thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(0,0));
        	}
        	
        	TextView textView = (TextView) thisView.findViewById(R.id.thumbnailLabel);
			
        	
			String contentTitle = viewProperties.get("ContentTitle");
			
			// An empty or missing ContentTitle hides the label instead of showing a blank grey
			// bar.
			if(contentTitle != null && !contentTitle.equals(""))
			{
				textView.setText(contentTitle);
				textView.setBackgroundColor(Color.parseColor("#777777"));
				textView.setTextColor(Color.parseColor("#FFFFFF"));
				
			}
			else
			{
				textView.setVisibility(View.GONE);	
			}
			
			verticalSpacingPx = (int) (0.01 * height);
			
		}
		else
		{
			Log.d("BRIDENO", "Device size - small");
			
			thisView = (ViewGroup) inflater.inflate(R.layout.fragment_grid_all_small, container, false);
			
			numberOfColumns = 1;
			verticalSpacingPx = (int) (0.015 * height);
			
		}
		
		
		
		this.gridView = (GridView) thisView.findViewById(R.id.gridView);
		
		gridView.setNumColumns(numberOfColumns);
		gridView.setBackgroundColor(Color.TRANSPARENT);
		gridView.setVerticalSpacing(verticalSpacingPx);
		gridView.setHorizontalSpacing((int) (0.05 * width));
		
		gridView.setCacheColorHint(Color.TRANSPARENT);
		gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		// Converts 10 density-independent pixels to pixels: at density 3.0 this is 30 px on each
		// side.
		int sidePaddingInPixels = (int) (10f * LVATabUtilities.getScreenDensity());
		
		gridView.setPadding(sidePaddingInPixels, 0, sidePaddingInPixels, 0);

		
		
		/* Pressed-state selector: the nav bar colour, darkened */
		
		StateListDrawable states = new StateListDrawable();
		int selectorColourHEX = android.graphics.Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX"));
		
		float selectorHSV[] = new float[3];
		
		android.graphics.Color.colorToHSV(selectorColourHEX, selectorHSV);
		// Scales the HSV value by 0.6, so the pressed colour is the nav bar hue at 60% brightness;
		// a value of 1.0 becomes 0.6 with hue and saturation unchanged.
		selectorHSV[2] *= 0.6f;

		
		states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.HSVToColor(selectorHSV)));
		
		gridView.setSelector(states);
		
		
		gridView.setAdapter(new LVAGridAllArrayAdapter(this));
		
		
		Log.d("BRIDENO", "Setting up background for LVAGridAllTab");
		LVATabUtilities.setUpTabBackground(LVATabUtilities.mainActivity, thisView, viewProperties);
		
		return thisView;
	}
	
	
	
	
	/**
	 * Matches videos by filename containment after dropping the URL's last four characters, so
	 * "jab.mp4" updates any video whose filename contains "jab", and more than one video can
	 * match. A URL shorter than four characters makes substring throw. Matches are logged and then
	 * saved under the tab's preferences key.
	 */
	@Override
	public void updateFileSize(String urlBeingDownloaded, int fileLength)
	{
		
		for(int i = 0; i < this.videos.length; i++)
		{
			if(this.videos[i].getFilename().contains(urlBeingDownloaded.substring(0,urlBeingDownloaded.length() - 4)))
			{
				Log.d("BRIDENO", "Updating video " + i + " with file size " + fileLength);
				videos[i].setFileSize(fileLength);
			}
		}
		
		printFileSizes();
		LVATabUtilities.writeVideosArrayToSharedPreferences(LVATabUtilities.mainActivity, videos, "LVAGridAllTab" + this.tabNumber + ":" + this.subTabNumber);
		
	}

	
	
	/**
	 * Returns the status code from LVAVideo.isDownloaded. handleButtonTouch plays the local file
	 * for 2 and streams for 4 or any other code.
	 */
	@Override
	public int isVideoDownloaded(int position)
	{
		
		Log.d("BRIDENO", "LVAGridViewTab isVideoDownloaded(" + position + ") for " + videos[position].getDisplayName());
		Log.d("BRIDENO", "isDownloaded - " + videos[position].isDownloaded(LVATabUtilities.mainActivity));
		
		return videos[position].isDownloaded(LVATabUtilities.mainActivity);
		
	}
	
	

	/**
	 * Plays the entry one below the clicked position, so position 1 maps to videos[0].
	 */
	protected void onItemClick(ListView l, View v, int position, long id) {
		
		LVATabUtilities.playVideo(LVATabUtilities.mainActivity, videos[position - 1].getFilename(), "0");
		
	}
	
	
	/**
	 * Attaches the shared controller to the preview VideoView in the activity and pads it to line
	 * up with the video. In landscape only right padding is set, equal to the thumbnail layout
	 * width minus the video width. In portrait the leftover screen width is split evenly, so a 720
	 * px video on a 1080 px screen gets 180 px on each side. The controller starts hidden until
	 * onTouch shows it.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		
		int width = LVATabUtilities.getScreenSize(LVATabUtilities.mainActivity)[0];
		
		
		View thumbnailRelativeLayout = getView().findViewById(R.id.thumbnailRelativeLayout);
		
		
		VideoView previewPaneVV = (VideoView) LVATabUtilities.mainActivity.findViewById(R.id.previewPaneVV);
		
		
		
		controller.setId(999999988);
		controller.setAnchorView(previewPaneVV);
		
		controller.setMediaPlayer(previewPaneVV);
    	controller.setVideoView(previewPaneVV);
    	
    	
    	if(LVATabUtilities.mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    	{
    		controller.setPadding(0, 0, (thumbnailRelativeLayout.getWidth() - previewPaneVV.getWidth()), 0);
    	}
    	else
    	{
    		controller.setPadding((width - previewPaneVV.getWidth())/2, 0, (width - previewPaneVV.getWidth())/2, 0);
    	}
    	
    	
    	Log.d("BRIDENO", "previewPaneVV.getWidth() - " + previewPaneVV.getWidth());
    	Log.d("BRIDENO", "screenWidth - " + width);
    	Log.d("BRIDENO", "thumbnailRelativeLayout.getWidth() - " + thumbnailRelativeLayout.getWidth());
    	
  	 	
    	previewPaneVV.setMediaController(controller);
		
		controller.setVisibility(View.GONE);
		
		
	}
	
	//****************
	//*** SETTERS ****
	//****************
	
	
	public void setTabPosition(int newTabPosition)
	{
		// The three tab numbers must be set before onCreateView, which loads this tab's data from
		// them.
		this.tabNumber = newTabPosition;
	}
	
	public void setSubTabNumber(int newSubTabNumber)
	{
		this.subTabNumber = newSubTabNumber;
	}
	
	
	public void setSubSubTabNumber(int newSubSubTabNumber)
	{
		this.subSubTabNumber = newSubSubTabNumber;
	}
	
	
	/**
	 * Throws ArrayIndexOutOfBoundsException for a position outside 0 to videoCount() minus one.
	 */
	@Override
	public LVAVideo getVideo(int position) {
		return videos[position];
	}

	@Override
	public int videoCount() {
		return videos.length;
	}
	
	@Override
	public void printFileSizes() {

		for(int i = 0; i < this.videos.length; i++)
		{
			Log.d("BRIDENO", this.videos[i].getDisplayName() + " filesize - " + this.videos[i].getFileSize());	
		}
		
	}
	
	
	
	/**
	 * Applies an inventory result in three passes: per-video ownership and prices, then the app's
	 * in-app products, then bundles that unlock videos. A failed query changes nothing. Each pass
	 * has its own try block, so an exception in one still lets the later passes run.
	 */
	@Override
	public void onQueryInventoryFinishedHandler(IabResult result, Inventory inventory)
	{
		Log.d("BRIDENO", "LVAGridAllTab - Query inventory finished.");
		
		
		try
		{
			
			Boolean productPurchased = false;
			
			
			String purchasesAlreadyMade = LVATabUtilities.mainActivity.getSharedPreferences(LVATabUtilities.mainActivity.getPackageName(), 0).getString("PurchasesAlreadyMade", "");
			
			Log.d("BRIDENO", "Products already purchased - " + purchasesAlreadyMade);
			
			
			if (result.isFailure())
			{
				Log.d("BRIDENO", "Failed to query inventory: " + result);
			}
			else
			{
				Log.d("BRIDENO", "Query inventory was successful.");
				
				
				/*
				 * Update videos objects to check if we've purchased them
				 */
				
				try
				{
					
					productPrice = new String[videos.length];
					productTitle = new String[videos.length];
					
					parentProductPrice = new String[videos.length];
					parentProductTitle = new String[videos.length];
					
					
					for(int i = 0; i < videos.length; i++)
					{
						
						Purchase thisPurchase = inventory.getPurchase(videos[i].getProductId().toLowerCase());
						Purchase parentProdPurchase = inventory.getPurchase(videos[i].getParentProductId().toLowerCase());
						
						Boolean currentlyPurchased = videos[i].getPurchased();
						// Rental check by substring: product ID "Lesson1" counts as bought when
						// the saved list contains "lesson1." anywhere, compared in lower case.
						Boolean purchasedRentalOfThisVideo = purchasesAlreadyMade.toLowerCase().contains(videos[i].getProductId().toLowerCase() + ".");
						
						
						// A video is owned through its own SKU, its parent product's SKU or a
						// saved rental. A false result here also clears a purchased flag set
						// earlier.
						boolean purchasedThisVideoOrParentProduct = thisPurchase != null || parentProdPurchase != null || purchasedRentalOfThisVideo == true;
						videos[i].setPurchased(purchasedThisVideoOrParentProduct);
						
						
						
						// Records whether any video's state changed, so this pass only redraws the
						// grid when something actually changed.
						if(currentlyPurchased != purchasedThisVideoOrParentProduct)
						{
							productPurchased = true;
						}
						
						
						Log.d("BRIDENO", "Checking SKU Details for this product - " + videos[i].getProductId().toLowerCase());
						
						// Per-video try, so a SKU with no details only leaves this video's price
						// slots null. When the video's own lookup throws, the parent's lookup is
						// skipped too.
						try
						{
							
							SkuDetails productDetails = inventory.getSkuDetails(videos[i].getProductId().toLowerCase());
							productPrice[i] = productDetails.getPrice();
							productTitle[i] = productDetails.getDescription();
							
							
							SkuDetails parentProductDetails = inventory.getSkuDetails(videos[i].getParentProductId().toLowerCase());
							parentProductPrice[i] = parentProductDetails.getPrice();
							parentProductTitle[i] = parentProductDetails.getDescription();
							
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						
					}
					
					
					// Saves the refreshed flags under this tab's key.
					LVATabUtilities.writeVideosArrayToSharedPreferences(LVATabUtilities.mainActivity, videos, "LVAGridAllTab" + tabNumber + ":" + subTabNumber);
					
					
					
					if(productPurchased)
					{
						gridView.invalidateViews();
					}
					
					
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				
				
				// Refreshes price, title and purchased state on the shared product list. An owned
				// product that LVATabUtilities marks as an upgrade also unlocks the product it
				// upgrades to.
				for(int i = 0; i < LVATabUtilities.inAppPurchases.length; i++)
				{
					
					LVAInAppPurchase thisProduct = LVATabUtilities.inAppPurchases[i];
					
					try
					{
						
						SkuDetails productDetails = inventory.getSkuDetails(thisProduct.getProductId().toLowerCase());
						thisProduct.setPrice(productDetails.getPrice());
						thisProduct.setTitle(productDetails.getDescription());
						
					
						Purchase thisPurchase = inventory.getPurchase(thisProduct.getProductId().toLowerCase());
						
						
						boolean verificationSuccess = false;
						
						if(thisPurchase != null)
						{
							verificationSuccess = verifyDeveloperPayload(thisPurchase);
						}
						
						
						boolean purchasedThisProduct = thisPurchase != null && verificationSuccess;
						thisProduct.setPurchased(purchasedThisProduct);
						
						if(purchasedThisProduct && LVATabUtilities.iapIsUpgrade(thisProduct.getProductId().toLowerCase()))
						{
							upgradeProductHasBeenPurchased(thisProduct.getProductId().toLowerCase());
						}
						
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

				}
				
				
				
				try
				{
					
					
					// iapBundles maps a bundle SKU to a comma-separated list of product IDs.
					// Inventory lookups use the lowercased key, but members are compared
					// case-sensitively against each video's product ID. This pass only ever sets
					// flags and never clears them.
					for(Map.Entry<String,String> entry : LVATabUtilities.iapBundles.entrySet())
					{
					
						Purchase thisPurchase = inventory.getPurchase(entry.getKey().toLowerCase());
						
						Boolean verificationSuccess = false;
						
						if(thisPurchase != null)
						{
							verificationSuccess = verifyDeveloperPayload(thisPurchase);
						}
						
						
							
						if(thisPurchase != null && verificationSuccess)
						{
								
							String[] videoBundles = entry.getValue().split("\\,");
							
							for(int i = 0; i < videoBundles.length; i++)
							{
								
								for(int j = 0; j < videos.length; j++)
								{
									if(videos[j].getProductId().equals(videoBundles[i]))
									{
										videos[j].setPurchased(true);
									}
									
								}
								
							}
							
						}
						
					
					}
					
				}
				catch(NullPointerException npe)
				{
					npe.printStackTrace();
				}
				
				// Unconditional redraw after a successful query, covering bundle and upgrade
				// changes that the earlier changed-state check does not track.
				gridView.invalidateViews();
				
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

	
	
	boolean verifyDeveloperPayload(Purchase p)
	{
        String payload = p.getDeveloperPayload();
        
        return true;
    }
	
	

	/**
	 * Marks the product that an upgrade unlocks as bought, in both the videos and the shared
	 * in-app product list, then does the same for every member of that product's bundle. This
	 * method neither saves nor redraws; productJustPurchased does both after calling it.
	 */
	public void upgradeProductHasBeenPurchased(String upgradeProductID)
	{
		
		Log.d("BRIDENO", "upgradeProductHasBeenPurchased - " + upgradeProductID);
		
		String upgradeToProductID = LVATabUtilities.getUpgradeToProductId(upgradeProductID);
		
		Log.d("BRIDENO", "upgradeToProductID - " + upgradeToProductID);
		
		
		
		for(int i = 0; i < this.videos.length; i++)
		{
			
			if(videos[i].getProductId().equals(upgradeToProductID))
			{
				Log.d("BRIDENO", "STRAIGHT MATCH IN VIDEOS! - " + videos[i].getDisplayName());
				this.videos[i].setPurchased(true);
			}
			
		}
		
		
		for(int i = 0; i < LVATabUtilities.inAppPurchases.length; i++)
		{
			
			if(LVATabUtilities.inAppPurchases[i].getProductId().equals(upgradeToProductID))
			{
				Log.d("BRIDENO", "STRAIGHT MATCH IN IN APP PURCHASE ARRAY! - " + LVATabUtilities.inAppPurchases[i].getTitle());
				LVATabUtilities.inAppPurchases[i].setPurchased(true);
			}
			
		}
		
		
		// Needs an iapBundles entry for the target ID. Without one, get returns null and split
		// throws a NullPointerException to the caller.
		String[] productsInUpgradeBundle = LVATabUtilities.iapBundles.get(upgradeToProductID).split("\\,");
		
		for(int j = 0; j < productsInUpgradeBundle.length; j++)
		{
		
			Log.d("BRIDENO", "BUNDLE! - Updating products matching - " + productsInUpgradeBundle[j]);
			
			for(int i = 0; i < this.videos.length; i++)
			{
				
				if(videos[i].getProductId().equals(productsInUpgradeBundle[j]))
				{
					this.videos[i].setPurchased(true);
				}
				
			}
			
			
			for(int i = 0; i < LVATabUtilities.inAppPurchases.length; i++)
			{
				
				if(LVATabUtilities.inAppPurchases[i].getProductId().equals(productsInUpgradeBundle[j]))
				{
					LVATabUtilities.inAppPurchases[i].setPurchased(true);
				}
				
			}
		
			
		}
		
		
		
	}


	
	/**
	 * Requests details for every SKU in LVATabUtilities.inAppPurchases, lowercased. The result
	 * arrives on gotInventoryListener, which forwards it to onQueryInventoryFinishedHandler.
	 */
	public void queryInventory() {
		
		Log.d("BRIDENO", "LVAGridAllTab queryInventory");
		
		
		List<String> moreSkus = new ArrayList<String>();
		
    	
    	//Create SKU list
    	
    	for(int i = 0; i < LVATabUtilities.inAppPurchases.length; i++)
    	{
			Log.d("BRIDENO", "Adding to query - " + LVATabUtilities.inAppPurchases[i].getProductId().toLowerCase());
    		moreSkus.add(LVATabUtilities.inAppPurchases[i].getProductId().toLowerCase());
    	}
		
    	
		final IabHelper iabHelper = LVATabUtilities.iabHelper;
    	
    	
    	try
    	{
    		// Clears IabHelper's in-progress flag first, so this query is not refused while an
    		// earlier async operation is still marked as running. Any exception from either call
    		// is only printed.
    		iabHelper.flagEndAsync();
    		iabHelper.queryInventoryAsync(true, moreSkus, this.gotInventoryListener);
            
            Log.d("BRIDENO", "LVAPreviewTab queryInventory");
            
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
	}
	
	
	
	/**
	 * Initialised with the fragment, so the callback always reaches this instance's handler.
	 */
	IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			
			// update the UI
			onQueryInventoryFinishedHandler(result, inventory);
		}

	};

	
	
	
	/**
	 * Shows the controller on any touch. It returns false so the touch is not consumed and still
	 * reaches the view's own handling.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent ev) {
		
		controller.setVisibility(View.VISIBLE);
		
		
		return false;
		
	}
	
	
	/**
	 * Hides the shared controller when the fragment stops so it does not stay over the video.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		controller.setVisibility(View.GONE);
		
	}
	
	
	
	/**
	 * Plays the video's preview file rather than its main filename.
	 */
	public void playFreePreviewVideo(int position)
	{
		
		Log.d("BRIDENO", "playFreePreviewVideo - " + videos[position].getPreviewVideo());
		
		LVATabUtilities.playVideo(LVATabUtilities.mainActivity, videos[position].getPreviewVideo(), "0");
		
	}



	public IabHelper getIabHelper() {
		return LVATabUtilities.iabHelper;
	}
		

	/**
	 * Called from the purchase dialog's OK button. The row at indexOfVideoToPlay, still the row
	 * the user tapped BUY on, is marked bought even when the SKU is a bundle. Bundle members and
	 * upgrade targets are then marked, the array is saved, and the grid is redrawn.
	 */
	public void productJustPurchased(String purchasedProductID) {
		
		Log.d("BRIDENO", "productJustPurchased for index - " + LVATabUtilities.indexOfVideoToPlay);
		this.videos[LVATabUtilities.indexOfVideoToPlay].setPurchased(true);
		
		
		//Mark every video in the purchased bundle as purchased
		for(Map.Entry<String,String> entry : LVATabUtilities.iapBundles.entrySet())
		{
		
			// Exact, case-sensitive match against the bundle SKU.
			if(purchasedProductID.equals(entry.getKey()))
			{
				
				String[] videosToBundle = entry.getValue().split("\\,");
				
				for(int i = 0; i < videosToBundle.length; i++)
				{
					
					for(int j = 0; j < this.videos.length; j++)
					{
						
						if(this.videos[j].getProductId().equals(videosToBundle[i]))
						{
							this.videos[j].setPurchased(true);
						}
						
					}
					
				}
				
			}
		
		}
		
		
		
		if(LVATabUtilities.iapIsUpgrade(purchasedProductID))
		{
			upgradeProductHasBeenPurchased(purchasedProductID);
		}
		
		
		
		//Save changes
		LVATabUtilities.writeVideosArrayToSharedPreferences(LVATabUtilities.mainActivity, videos, "LVAGridAllTab" + this.tabNumber + ":" + this.subTabNumber);
		
		
		gridView.invalidateViews();
		
	}



	/**
	 * Dispatches a tap on a row button by its tag and label. The tag is
	 * "subTab|position|title|subSubTab", so "3|5|Jab|-1" gives sub-tab 3, row 5 and no
	 * sub-sub-tab. The label picks the action: PREVIEW, DETAILS, anything containing BUY,
	 * DOWNLOAD, PLAY, DELETE or OPEN. Any other label does nothing beyond setting
	 * indexOfVideoToPlay.
	 */
	public void handleButtonTouch(View theButtonTouched)
	{	
		
		Log.d("BRIDENO", "LVAGridAllTab handleButtonTouch");
		
		
		try
		{
			
			Button button = (Button) theButtonTouched;
			String buttonTag = (String) button.getTag();
			String[] separatedButtonTagInfo = buttonTag.split("\\|");
			
			int buttonSubTabNumber = Integer.parseInt(separatedButtonTagInfo[0]);
			int position = Integer.parseInt(separatedButtonTagInfo[1]);
			String titleOfVideoTapped = separatedButtonTagInfo[2];
			int buttonSubSubTabNumber = Integer.parseInt(separatedButtonTagInfo[3]);
			
			
			
			
			// A button belongs to a nested tab when its tag carries a sub-tab number, and to a
			// deeper one when it also carries a sub-sub-tab number.
			Boolean actionMatchesSubTab = buttonSubTabNumber != -1;
			Boolean actionMatchesSubSubTab = actionMatchesSubTab && buttonSubSubTabNumber != -1;
		
			Log.d("BRIDENO", "buttonSubTabNumber - " + buttonSubTabNumber);
			Log.d("BRIDENO", "buttonSubSubTabNumber - " + buttonSubSubTabNumber);
			
			
			
			
			
			/* IF ACTION SHOULD BE PASSED TO SUBTAB FOR HANDLING, DO THAT */
			if((actionMatchesSubTab && this.subTabNumber == -1) || (actionMatchesSubSubTab && this.subSubTabNumber == -1))
			{
				
				
				// Reached when the button belongs to a deeper level than this tab. At most one of
				// the two casts matches subTab's type; the other throws ClassCastException, which
				// is logged and ignored, so only the handler of the right type runs.
				try
				{
					((LVAGridAllTab) subTab).handleButtonTouch(theButtonTouched);
				}
				catch(Exception e)
				{
		        	Log.d("BRIDENO", "LVAGridAllTab buttonTouchHandler LVAGridAllTab ERROR");
					e.printStackTrace();
				}
	        	
				
	        	try
				{
					((LVAGridChaptersTab) subTab).handleButtonTouch(theButtonTouched);
				}
				catch(Exception e)
				{
		        	Log.d("BRIDENO", "LVAGridAllTab buttonTouchHandler LVAGridChaptersTab ERROR");
					e.printStackTrace();
				}
				
	        	
				
			}
			else
			{
			
				// Only logged; the row is found by position.
				String uniqueStringForMatchingVideoOnThisTab = videos[position].getFilename() + videos[position].getDisplayName() + videos[position].getSubtitle();
				// Stored globally before any branch runs, so the dialogs, sub-screens and purchase
				// callbacks that read it later act on this row.
				LVATabUtilities.indexOfVideoToPlay = position;
			
				
				Log.d("BRIDENO", "Matching Unique String - " + uniqueStringForMatchingVideoOnThisTab);
				Log.d("BRIDENO", "Button Text - " + button.getText());
			
				
				if(button.getText().equals("PREVIEW"))
				{
					// A description of five characters or fewer is treated as empty, and the
					// preview plays at once.
					if(videos[LVATabUtilities.indexOfVideoToPlay].getUnformattedDescription().length() > 5)
					{
						
						Log.d("BRIDENO", "Show description!");
						Log.d("BRIDENO", "LVATabUtilities.indexOfVideoToPlay - " + LVATabUtilities.indexOfVideoToPlay);
        				Log.d("BRIDENO", "Description - " + videos[LVATabUtilities.indexOfVideoToPlay].getDescription());
        				
        				
        				WebView detailsWebView = new WebView(LVATabUtilities.context);
        				
        				
        				LVADetailsViewWebClient wvc = new LVADetailsViewWebClient();
        				wvc.setActivity(LVATabUtilities.mainActivity);
        				detailsWebView.setWebViewClient(wvc);
        				
        				
        				detailsWebView.getSettings().setDefaultTextEncodingName("utf-8");
						// Recolours the HTML for the dark dialog by replacing every "black" with
						// "white", and fills the htmlTitleTextSize placeholder with 24.
						detailsWebView.loadData(videos[LVATabUtilities.indexOfVideoToPlay].getDescription().replace("black", "white").replace("htmlTitleTextSize", "24"), "text/html; charset=utf-8", "UTF-8");
						detailsWebView.setBackgroundColor(Color.TRANSPARENT);
						
						detailsWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
						
        				detailsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        				detailsWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        				
        				
        				// The negative button plays the preview; Close only dismisses the dialog.
        				new AlertDialog.Builder(LVATabUtilities.mainActivity)
        				.setView(detailsWebView)
        				
        				.setNegativeButton("Play preview", new DialogInterface.OnClickListener() {
        			        @Override
        			        public void onClick(DialogInterface dialog, int which) {
        			        	
        			        	playFreePreviewVideo(LVATabUtilities.indexOfVideoToPlay);
        			        	
        			        }
        			     })
        			    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
        			        @Override
        			        public void onClick(DialogInterface dialog, int which) {
       			        	
        			        }
        			     })
        			    
        			    .show();
						
						
						
					}
					else
					{
						Log.d("BRIDENO", "Not showing description");
						playFreePreviewVideo(LVATabUtilities.indexOfVideoToPlay);
					}
					
					
					
				}
				else if(button.getText().equals("DETAILS"))
				{
					
					
					// PreviewFullScreen "YES" opens LVAFullScreenPreview, which reads the row from
					// its own static index. Otherwise LVAFullScreenPreview2 is handed the video
					// object and its colours directly.
					if(LVATabUtilities.getAppProperty("PreviewFullScreen") != null && LVATabUtilities.getAppProperty("PreviewFullScreen").equals("YES"))
					{	
					
					
						subTab = new LVAFullScreenPreview();
						
				        ((LVAFullScreenPreview) subTab).setTabPosition(tabNumber);
				        ((LVAFullScreenPreview) subTab).setSubTabNumber(subTabNumber);
				        
				        
				        // Static hand-off: the preview screen reads the row from this field rather
				        // than from an argument.
				        LVAFullScreenPreview.indexOfVideoToPlay = LVATabUtilities.indexOfVideoToPlay;
	
				        
				        // Need to add this subTab to the current tab
				        
				        LVATabUtilities.addFragmentToCurrentFragment(subTab, "DetailsScreen");
				        
						
						
					}
					else
					{
						subTab = new LVAFullScreenPreview2();
						((LVAFullScreenPreview2) subTab).videoToDisplay = videos[LVATabUtilities.indexOfVideoToPlay];
						
						((LVAFullScreenPreview2) subTab).titleBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonHEX", this.viewProperties, "1E1E1E"));
						((LVAFullScreenPreview2) subTab).titleFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonTextHEX", this.viewProperties, "FFFFFF"));
						
						
						((LVAFullScreenPreview2) subTab).runningTimeBackgroundHEX = Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX"));
						((LVAFullScreenPreview2) subTab).runningTimeFontHEX = Color.parseColor(LVATabUtilities.getAppProperty("NavBarTitleColour"));
						
						
						((LVAFullScreenPreview2) subTab).descriptionBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellHEX", this.viewProperties, "1E1E1E"));
						((LVAFullScreenPreview2) subTab).descriptionFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellTextHEX", this.viewProperties, "FFFFFF"));
						
						
						LVATabUtilities.addFragmentToCurrentFragment(subTab, "DetailsScreen");
					}
					
					
				}
				else if(((String) button.getText()).contains("BUY"))
				{
					
					// The branch test uses contains rather than equals, so any label that includes
					// BUY reaches this branch.
					Log.d("BRIDENO", "BUY - " +  videos[LVATabUtilities.indexOfVideoToPlay].getProductId());
					
					
        			int videoButtonHEXColour = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonHEX", this.viewProperties, ""));
        			int videoButtonTextHEXColour = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonTextHEX", this.viewProperties, ""));
        			int videoCellHEXColour = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellHEX", this.viewProperties, ""));
        			int videoCellHEXTextColour = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellTextHEX", this.viewProperties, ""));
        			
        			// Starts the purchase through LVATabUtilities with purchaseFinishedListener as
        			// the callback for the result.
        			LVATabUtilities.purchaseVideo(videos[LVATabUtilities.indexOfVideoToPlay].getProductId(), purchaseFinishedListener, videos[LVATabUtilities.indexOfVideoToPlay], videoButtonHEXColour, videoButtonTextHEXColour, videoCellHEXColour, videoCellHEXTextColour);
				}
				else if(button.getText().equals("DOWNLOAD"))
				{
					downloadVideo();
				}
				else if(button.getText().equals("PLAY"))
				{
					
					// Status 2 plays the local file; 4 and every other status stream from the
					// network.
					int videoStatus = videos[LVATabUtilities.indexOfVideoToPlay].isDownloaded(LVATabUtilities.mainActivity);
					
					Log.d("BRIDENO", "videoStatus - " + videoStatus);
					
					if(videoStatus == 4)
					{
						streamVideo();
					}
					else if(videoStatus == 2)
					{
						playVideoFromFile();
					}
					else
					{
						streamVideo();
					}
				}
				else if(button.getText().equals("DELETE"))
				{
	
					// The destructive action is on the negative button. The grid is redrawn only
					// after the deletion is confirmed.
					new AlertDialog.Builder(LVATabUtilities.mainActivity)
				    .setTitle("Delete " + videos[LVATabUtilities.indexOfVideoToPlay].getDisplayName() + "?")
				    .setMessage("This file will be deleted from your device.")
				    .setNegativeButton("Yes, delete this video", new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	
				        	videos[LVATabUtilities.indexOfVideoToPlay].deleteVideo(LVATabUtilities.mainActivity);
				        	
				        	gridView.invalidateViews();
							
				        }
				     })
				    .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            // do nothing
				        }
				     })
				    .show();
					
				}
				else if(button.getText().equals("OPEN"))
				{
	
					
					// OPEN acts by content: a PDF type opens the downloaded file, the filename
					// markers "Video With Chapter List" and "List View" open a nested chapter or
					// list tab, and anything else only logs.
					if(videos[LVATabUtilities.indexOfVideoToPlay].getVideoType().equals("openPDF"))
					{
						LVATabUtilities.openDownloadedPDF(LVATabUtilities.mainActivity, videos[LVATabUtilities.indexOfVideoToPlay]);
					}
					else if(videos[LVATabUtilities.indexOfVideoToPlay].getFilename().equals("Video With Chapter List"))
					{
						Log.d("BRIDENO", "Open Video With Chapter List!");
						
						
						subTab = new LVAGridChaptersTab();
						
						// From a top-level tab the tapped row becomes the sub-tab number; from a
						// sub-tab it becomes the sub-sub-tab number. The globals
						// subTabBeingDisplayed and subSubTabBeingDisplayed are set to the same
						// pair.
						if(subTabNumber == -1)
						{
							LVATabUtilities.subTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
							LVATabUtilities.subSubTabBeingDisplayed = -1;
							
							
							((LVAGridChaptersTab) subTab).setTabPosition(this.tabNumber);
			    			((LVAGridChaptersTab) subTab).setSubTabNumber(LVATabUtilities.indexOfVideoToPlay);
			    			((LVAGridChaptersTab) subTab).setSubSubTabNumber(-1);
						}
						else
						{
			    			((LVAGridChaptersTab) subTab).setTabPosition(this.tabNumber);
			    			((LVAGridChaptersTab) subTab).setSubTabNumber(subTabNumber);
			    			((LVAGridChaptersTab) subTab).setSubSubTabNumber(LVATabUtilities.indexOfVideoToPlay);
			    			
			    			LVATabUtilities.subTabBeingDisplayed = subTabNumber;
			    			LVATabUtilities.subSubTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
						}
		    			
						
		    			((LVAGridChaptersTab) subTab).setMainVideoDetails(videos[LVATabUtilities.indexOfVideoToPlay]);
						
					
				        // Need to add this subTab to the current tab
				        
				        LVATabUtilities.addFragmentToCurrentFragment(subTab, "");
					}
					else if(videos[LVATabUtilities.indexOfVideoToPlay].getFilename().equals("List View"))
					{

						
						Log.d("BRIDENO", "Open Grid All Tab!");
						
						subTab = new LVAGridAllTab();
						
						
						// Same nesting rule as the chapter branch: tapping row 4 on top-level tab
						// 1 opens tab 1, sub-tab 4, and tapping it inside sub-tab 2 opens sub-tab
						// 2, sub-sub-tab 4.
						if(subTabNumber == -1)
						{
							((LVAGridAllTab) subTab).setTabPosition(this.tabNumber);
			    			((LVAGridAllTab) subTab).setSubTabNumber(LVATabUtilities.indexOfVideoToPlay);
			    			((LVAGridAllTab) subTab).setSubSubTabNumber(-1);
			    			
			    			LVATabUtilities.subTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
			    			LVATabUtilities.subSubTabBeingDisplayed = -1;
			    			
			    			
			    	        // Need to add this subTab to the current tab
			    	        
			    	        LVATabUtilities.addFragmentToCurrentFragment(subTab, "");
						}
						else
						{
							((LVAGridAllTab) subTab).setTabPosition(this.tabNumber);
			    			((LVAGridAllTab) subTab).setSubTabNumber(subTabNumber);
			    			((LVAGridAllTab) subTab).setSubSubTabNumber(LVATabUtilities.indexOfVideoToPlay);
			    			
			    			LVATabUtilities.subTabBeingDisplayed = subTabNumber;
			    			LVATabUtilities.subSubTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
			    			
			    			
			    	        // Need to add this subTab to the current tab
			    	        
			    	        LVATabUtilities.addFragmentToCurrentFragment(subTab, "");
						}
						
						
		
					}
					else
					{
						Log.d("BRIDENO", "Not Opening Anything!");
					}

					
				}
				
			}
			
			
		}
		catch(ClassCastException e)
		{
			// Reached when the touched view is not a Button or its tag is not a String. The tap is
			// then passed to subTab as a chapters tab, and any failure there is printed.
			try
			{
				((LVAGridChaptersTab) subTab).handleButtonTouch(theButtonTouched);
			}
			catch(Exception e2)
			{
				e2.printStackTrace();
			}
			
		}
		
	}
	

		
}
