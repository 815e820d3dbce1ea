package com.elbedor.android.lib.hub;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.ElbedorBuildConfig;

/**
 * Loads images on the app's request queue and keeps the last ones in memory: any URL, and the
 * hub's images (a place's cover image, an image by its hub id) in the size asked for.
 */
public class ElbedorImageLoader extends ImageLoader
{
	public enum Size
	{
		THUMB, LARGE
	}

	private static ElbedorImageLoader instance;

	public static synchronized ElbedorImageLoader getInstance()
	{
		if (instance == null)
		{
			instance = new ElbedorImageLoader();
		}
		return instance;
	}

	private ElbedorImageLoader()
	{
		super(CityMaps2GoApplication.get().getRequestQueue(), new ImageCache()
		{
			// This LruCache counts entries, not bytes: at most 32 bitmaps, whatever their size.
			private final LruCache<String, Bitmap> cache = new LruCache<>(32);

			@Override
			public Bitmap getBitmap(final String url)
			{
				return cache.get(url);
			}

			@Override
			public void putBitmap(final String url, final Bitmap bitmap)
			{
				cache.put(url, bitmap);
			}
		});
	}

	/** The cover image of the place with this unique id; scaled down to the screen's width when fitScreen. */
	public ImageContainer getCoverImage(final long uniqueId, final Size size, final boolean fitScreen, final ImageListener listener)
	{
		// For uniqueId 42 and THUMB the URL is HUB_URL + "poi/42/cover/thumb".
		return getHubImage("poi/" + uniqueId + "/cover/", size, fitScreen, listener);
	}

	/** The hub's image with this id; scaled down to the screen's width when fitScreen. */
	public ImageContainer getImage(final long imageId, final Size size, final boolean fitScreen, final ImageListener listener)
	{
		return getHubImage("images/" + imageId + "/", size, fitScreen, listener);
	}

	private ImageContainer getHubImage(final String path, final Size size, final boolean fitScreen, final ImageListener listener)
	{
		// A maxWidth of 0 makes Volley load the image unscaled.
		final int maxWidth = fitScreen ? CityMaps2GoApplication.get().getResources().getDisplayMetrics().widthPixels : 0;
		// Volley's cache key also holds the maximum width, so fitted and unfitted loads of one
		// size are cached apart.
		return get(ElbedorBuildConfig.HUB_URL + path + size.name().toLowerCase(), listener, maxWidth, 0);
	}
}
