package com.quanotra.mitube.interfaces;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app-wide Universal Image Loader, kept by MyParameters.
 */
public class ImgLoaderMgr {

	public static ImageLoaderConfiguration initConfig(Context context) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		return new ImageLoaderConfiguration.Builder(context)
				.defaultDisplayImageOptions(options)
				.build();
	}

	public static void initImageLoader(Context context) {
		getImageLoader(context);
	}

	public static ImageLoader getImageLoader(Context context) {
		return ((MyParameters) context.getApplicationContext()).getImageLoader(context);
	}

	/**
	 * Stops the loader and frees its caches; the next getImageLoader sets it up again.
	 */
	public static void dismissLoader() {
		ImageLoader loader = ImageLoader.getInstance();
		if (loader.isInited()) {
			loader.clearMemoryCache();
			loader.destroy();
		}
	}
}
