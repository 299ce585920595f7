package com.brideno.core;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets LVATabUtilities up when the app starts, before any screen reads the configuration or shows
 * an image: the context the configuration is read through, and the image loader.
 */
public class LVAApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		LVATabUtilities.context = getApplicationContext();
		if (!ImageLoader.getInstance().isInited()) {
			// Kept in memory: the adapters inflate new cells on every layout, and a cached image is
			// shown at once instead of being loaded again.
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).build();
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(options).build());
		}
	}
}
