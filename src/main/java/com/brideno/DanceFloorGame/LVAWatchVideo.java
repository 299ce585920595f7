/*
 * Plays a sequence of videos passed in intent extras as comma-separated lists, one list per
 * definition (LD, SD, HD). onCreate picks the list to play, resolves its first entry to a
 * streamed, on-device or provider URI and starts it at the requested time. onCompletion then steps
 * videoCounter through the rest of the list and closes the screen after the last entry. The resume
 * position is shared through the "pos" bundle key and the currentVideoTime preference, and onError
 * repoints the player at the first LD entry.
 */
package com.brideno.DanceFloorGame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.brideno.core.LVAMediaController;
import com.brideno.core.LVATabUtilities;

import java.io.IOException;

public class LVAWatchVideo extends Activity implements MediaPlayer.OnCompletionListener,
	MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	
	public int videoInTime = 0;
	public String[] videoTitlesLD;
	public String[] videoTitlesSD;
	public String[] videoTitlesHD;
	public String[] videoTitlesToPlay;
	public int videoCounter;
	/**
	 * Static and set in each onCreate; localVideoUri builds provider URIs from it, so it must only
	 * be used after onCreate has run.
	 */
	private static Uri CONTENT_URI;

	public LVAMediaController mc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutInflater.from(this).inflate(R.layout.activity_watch_video, null));

		// Pass video title from intent
		Intent intent = getIntent();
		// The LD extra is required because it is split below without a guard, while missing SD or
		// HD extras leave their arrays null.
		String videoTitleLD = intent.getStringExtra("com.brideno.EXTRA_VIDEO_TITLE_LD");
		
		String videoTitleSD = intent.getStringExtra("com.brideno.EXTRA_VIDEO_TITLE_SD");
		String videoTitleHD = intent.getStringExtra("com.brideno.EXTRA_VIDEO_TITLE_HD");
		try {
			// Start offset in milliseconds, as given to seekTo; a missing or non-numeric extra
			// falls back to 0.
			videoInTime = Integer.parseInt(intent.getStringExtra("com.brideno.EXTRA_VIDEO_IN_TIME"));
		} catch (Exception e) {
			videoInTime = 0;
		}
		
		// Content URI of the zipped video provider
		CONTENT_URI = Uri.parse("content://" + getPackageName() + ".LVAZipUriProvider");
		Log.d("BRIDENO", "Uri - content://" + getPackageName() + ".LVAZipUriProvider");
		
		// Split the comma-separated video lists
		videoTitlesLD = videoTitleLD.split(",");
		
		try {
			// A null extra throws here and is caught, leaving the array null for the null checks
			// further down.
			videoTitlesSD = videoTitleSD.split(",");
		} catch (Exception e) {						
			e.printStackTrace();
		}
		try {
			videoTitlesHD = videoTitleHD.split(",");
		} catch (Exception e) {						
			e.printStackTrace();
		}
		
		// Streamed videos play in the chosen definition
		String videoDefinition = PreferenceManager.getDefaultSharedPreferences(this).getString("videoDefinition", "LD");

		// Only the first LD entry decides whether the set is streamed; local sets always play the
		// LD list whatever the preference.
		if (videoTitlesLD[0].contains("http")) {
			if (videoDefinition.equals("LD")) {
				videoTitlesToPlay = videoTitlesLD;
			}
			else if (videoDefinition.equals("SD")) {
				videoTitlesToPlay = videoTitlesSD;
			}
			else if (videoDefinition.equals("HD")) {
				videoTitlesToPlay = videoTitlesHD;
			}
		} else {
			videoTitlesToPlay = videoTitlesLD;
		}
		// A definition whose list was not passed, or an unknown preference, plays the LD list.
		if (videoTitlesToPlay == null) {
			videoTitlesToPlay = videoTitlesLD;
		}
		
		Log.d("BRIDENO", "LVAWatchVideo - Playing " + videoTitlesLD[0]);

		// Set up the VideoView to control playing video
		final VideoView videoView = (VideoView)findViewById(R.id.videoview);

		// Listen for when the video finishes
		videoView.setOnCompletionListener(LVAWatchVideo.this);
		videoView.setOnErrorListener(LVAWatchVideo.this);
		videoView.setOnPreparedListener(LVAWatchVideo.this);

		// The chosen list's first entry decides how it is loaded; without a connection a dialog
		// closes the screen and no source is set.
		if (videoTitlesToPlay[0].contains("http")) {
			if (LVATabUtilities.isConnected(this)) {
				// Pass my streamed video to the player
				videoView.setVideoURI(Uri.parse(videoTitlesToPlay[0]));
			} else {
				Log.d("BRIDENO", "Not connected to the internet");
				new AlertDialog.Builder(this)
				.setMessage("Please check your internet connection and try again later.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
			}
		} else {
			videoView.setVideoURI(localVideoUri(videoTitlesToPlay[0]));
		}

		// Media controller to give controls
		mc = new LVAMediaController(this);
		videoView.setMediaController(mc);

		// Start playback.
		Log.d("BRIDENO", "videoInTime - " + videoInTime);
		// seekTo before start sets the position playback begins from; onPrepared seeks again once
		// the source is ready.
		videoView.seekTo(videoInTime);
		videoView.start();
		// The controller starts hidden, and any touch shows it through dispatchTouchEvent.
		mc.setVisibility(View.GONE);
		mc.setVideoView(videoView);
		
		// The controller receives the first entry of each list that was passed; null SD or HD
		// lists are skipped.
		mc.setVideoFilenameLD(videoTitlesLD[0]);
		if (videoTitlesSD != null) {
			mc.setVideoFilenameSD(videoTitlesSD[0]);
		}
		if (videoTitlesHD != null) {
			mc.setVideoFilenameHD(videoTitlesHD[0]);
		}

		// On re-creation the position saved under "pos" by onSaveInstanceState replaces the
		// intent's start time.
		if (savedInstanceState != null) {
			videoView.seekTo(savedInstanceState.getInt("pos"));
			videoView.start();
		}

	}
	
	public void onCompletion(MediaPlayer mp) {
		// videoCounter starts at 0 for the first entry. With three entries, completions raise it
		// to 1 and then 2, playing indexes 1 and 2. The third completion makes it 3, equal to the
		// length, so the screen finishes.
		videoCounter++;

		if (videoCounter == videoTitlesToPlay.length) {
			finish();
			return;
		}

		try {
			final VideoView videoView = (VideoView)findViewById(R.id.videoview);
			
			// Later entries are found as the first one is.
			String nextVideo = videoTitlesToPlay[videoCounter];
			videoView.setVideoURI(nextVideo.contains("http") ? Uri.parse(nextVideo) : localVideoUri(nextVideo));
			// Each entry gets a fresh hidden controller, and dispatchTouchEvent shows whichever
			// one mc now holds.
			mc = new LVAMediaController(this);
			videoView.setMediaController(mc);
			videoView.start();
			mc.setVisibility(View.GONE);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A video on the device: a downloaded file (external Android/data path), else a raw resource, else the zip provider's entry. */
	private Uri localVideoUri(String video) {
		// Paths containing Android/data are used as given. Other names become a raw resource name
		// by dropping everything from the first dot, so "intro.mp4" looks up raw/intro.
		// getIdentifier returns 0 when no such resource exists, which sends the name to the zip
		// provider under CONTENT_URI.
		if (video.contains("Android/data")) {
			return Uri.parse(video);
		}
		String rawName = video.split("\\.")[0];
		if (getResources().getIdentifier(rawName, "raw", getPackageName()) != 0) {
			Log.d("BRIDENO", "Playing video from within the package...");
			return Uri.parse("android.resource://" + getPackageName() + "/raw/" + rawName);
		}
		return Uri.parse(CONTENT_URI + "/" + video);
	}

	public void onPrepared(MediaPlayer mp) {
		Log.d("BRIDENO", "Prepared!");
		// A nonzero currentVideoTime preference overrides the intent's start time; onStop resets
		// it to 0.
		mp.seekTo(videoInTime);
		if (PreferenceManager.getDefaultSharedPreferences(this).getInt("currentVideoTime", 0) != 0) {
			Log.d("BRIDENO", "Adjusting video in time!");
			Log.d("BRIDENO", "Adjusting to " + PreferenceManager.getDefaultSharedPreferences(this).getInt("currentVideoTime", -1));
			mp.seekTo(PreferenceManager.getDefaultSharedPreferences(this).getInt("currentVideoTime", -1));
		}
		ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
		progress.setVisibility(ProgressBar.GONE);
		
		mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

			public void onSeekComplete(MediaPlayer mp) {
			}
	    });
	}

	public boolean onError(final MediaPlayer mp, int what, int extra) {
		Log.d("BRIDENO", "Error playing video!");
		
		String videoDefinition = PreferenceManager.getDefaultSharedPreferences(this).getString("videoDefinition", "LD");
		
		final LVAMediaController finalMC = mc;
		try {
			// Points the player back at the first LD entry as the fallback source. A player in its
			// error state takes a new source only after a reset.
			mp.reset();
			// The LD entry is parsed straight into a URI here, without localVideoUri's
			// raw-resource or provider lookup.
			mp.setDataSource(this, Uri.parse(videoTitlesLD[0]));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Only an SD preference offers recovery: its OK button switches the controller to LD, then
		// prepares and starts the reset player synchronously. The HD dialog's button does nothing,
		// and an LD preference shows no dialog.
		if (videoDefinition.equals("SD")) {
			new AlertDialog.Builder(this)
			.setTitle("Error playing SD version")
			.setMessage("It looks like your device doesn't support the SD version of this video, our apologies.")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finalMC.setVideoDefinitionToLD();
					finalMC.hide();
					try {
						mp.prepare();
						mp.start();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			})
			.show();
		} else if (videoDefinition.equals("HD")) {
			new AlertDialog.Builder(this)
			.setTitle("Error playing HD version")
			.setMessage("It looks like your device doesn't support the HD version of this video, our apologies.")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.show();
		}

		// Returning true marks the error as handled, so the player does not go on to call
		// onCompletion.
		return true;
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		VideoView videoView = (VideoView) findViewById(R.id.videoview);
		// Current position in milliseconds, restored in onCreate when the activity is re-created.
		outState.putInt("pos", videoView.getCurrentPosition());
	}

	@Override
	public void onPause() {
		VideoView videoView = (VideoView) findViewById(R.id.videoview);
		videoView.pause();
		super.onPause();
	}

	@Override
	public void onStop() {
		// commit writes synchronously; a value of zero makes the next onPrepared skip its
		// currentVideoTime seek.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("currentVideoTime", 0).commit();
		super.onStop();
	}
	
	@SuppressLint("NewApi")
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Every touch shows the controller and is then passed on for normal dispatch.
		mc.setVisibility(View.VISIBLE);
		
		return super.dispatchTouchEvent(ev);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle presses on the action bar items
	    switch (item.getItemId()) {
	        // The home action is consumed without doing anything.
	        case android.R.id.home:
				return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
