package com.brideno.core;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * The playback controls of a video, with a row of LD, SD and HD buttons above them. Choosing a
 * definition stores it (default pref "videoDefinition") with the current position ("currentVideoTime")
 * and reloads a streamed video in that definition, where LVAWatchVideo resumes it.
 */
public class LVAMediaController extends MediaController {
	VideoView videoView;
	String videoFilenameLD;
	String videoFilenameSD;
	String videoFilenameHD;
	LinearLayout definitionButtons;

	public LVAMediaController(Context context) {
		super(context);
	}

	@Override
	public void setAnchorView(View view) {
		super.setAnchorView(view);

		// The controller view is made again for each anchor: put the definition row above it
		View controls = getChildAt(0);
		removeView(controls);

		LinearLayout controlsWithDefinitions = new LinearLayout(getContext());
		controlsWithDefinitions.setOrientation(LinearLayout.VERTICAL);

		definitionButtons = new LinearLayout(getContext());
		for (final String definition : new String[] {"LD", "SD", "HD"}) {
			Button button = new Button(getContext());
			button.setText(definition);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setVideoDefinition(definition);
				}
			});
			definitionButtons.addView(button);
		}
		showVideoDefinition();

		controlsWithDefinitions.addView(definitionButtons);
		controlsWithDefinitions.addView(controls);
		addView(controlsWithDefinitions, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setMediaPlayer(MediaPlayerControl player) {
		super.setMediaPlayer(player);
		// VideoView hands itself over here, also to a controller it gets after a video completes
		if (player instanceof VideoView) {
			videoView = (VideoView) player;
		}
	}

	public void setVideoView(VideoView videoView) {
		this.videoView = videoView;
	}

	public void setVideoFilenameLD(String filename) {
		this.videoFilenameLD = filename;
	}

	public void setVideoFilenameSD(String filename) {
		this.videoFilenameSD = filename;
	}

	public void setVideoFilenameHD(String filename) {
		this.videoFilenameHD = filename;
	}

	public void setVideoDefinitionToLD() {
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("videoDefinition", "LD").commit();
		showVideoDefinition();
	}

	public void setVideoDefinition(String definition) {
		int currentVideoTime = videoView.getCurrentPosition();
		Log.d("BRIDENO", "LVAMediaController - " + definition + " at " + currentVideoTime);

		PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
			.putString("videoDefinition", definition)
			.putInt("currentVideoTime", currentVideoTime)
			.commit();

		String filename = videoFilenameLD;
		if (definition.equals("SD") && videoFilenameSD != null) {
			filename = videoFilenameSD;
		} else if (definition.equals("HD") && videoFilenameHD != null) {
			filename = videoFilenameHD;
		}

		// Only a streamed video has a file for each definition; another one plays on as it is
		if (filename != null && filename.contains("http")) {
			videoView.setVideoURI(Uri.parse(filename));
			videoView.start();
		}
		showVideoDefinition();
	}

	void showVideoDefinition() {
		if (definitionButtons == null) {
			return;
		}
		String definition = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("videoDefinition", "LD");
		for (int i = 0; i < definitionButtons.getChildCount(); i++) {
			Button button = (Button) definitionButtons.getChildAt(i);
			button.setAlpha(button.getText().equals(definition) ? 1f : 0.5f);
		}
	}
}
