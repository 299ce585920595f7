package com.brideno.core;

/**
 * A tab holding videos, as its sub-screens see it.
 */
public interface LVAVideosTabInterface {
	public void updateFileSize(String filename, int fileSize);
	public int isVideoDownloaded(int index);
	public LVAVideo getVideo(int index);
	public int videoCount();
	public void printFileSizes();
}
