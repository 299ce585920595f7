package com.brideno.core;

import android.app.Fragment;

/**
 * The "GridPreview" screen: a grid of a video's sub-chapters.
 */
public class LVAGridViewSubChapterTab extends Fragment {
	public static LVAVideosTabInterface videosTabInterface;
	public String propertiesFile;
	public String tabDataFile;
	LVAVideo videoToPlay;

	public void setVideoToPlay(LVAVideo videoToPlay) {
		this.videoToPlay = videoToPlay;
	}
}
