package com.eltatix.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Volley's image cache: the pictures last shown, up to an eighth of the memory the app may use.
 */
public class LruImageCache implements ImageCache {

	private static LruImageCache instance;

	private final LruCache<String, Bitmap> mCache;

	private LruImageCache() {
		// maxMemory is in bytes, so a 64 MB heap gives an 8 MB cache.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// In bytes, the same unit as maxSize. A 100x100 ARGB_8888 bitmap counts 400 * 100
				// = 40000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * Synchronized so two threads can't each create a cache.
	 */
	public static synchronized LruImageCache getInstance() {
		if (instance == null) {
			instance = new LruImageCache();
		}
		return instance;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mCache.put(url, bitmap);
	}
}
