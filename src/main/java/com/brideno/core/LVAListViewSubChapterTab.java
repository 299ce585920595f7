package com.brideno.core;

import android.app.Fragment;

/**
 * The "ListPreview" screen: a list of a video's sub-chapters.
 */
public class LVAListViewSubChapterTab extends Fragment {
	public static LVAVideosTabInterface videosTabInterface;
	LVAVideo videoToPlay;

	public void setVideoToPlay(LVAVideo videoToPlay) {
		this.videoToPlay = videoToPlay;
	}
}
