package com.brideno.core;

import android.content.Context;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * The playback controls of a video, with a choice of definition (LD, SD, HD).
 */
public class LVAMediaController extends MediaController {
	VideoView videoView;
	String videoFilenameLD;
	String videoFilenameSD;
	String videoFilenameHD;

	public LVAMediaController(Context context) {
		super(context);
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
	}
}
