/*
 * Application class holding a process-wide, least-recently-used map from folder path to thumbnail
 * bitmap, shared through static methods.
 */
package com.ralriro.stickycamera;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

// 画像キャッシュ
public class ImageCache extends Application {
	static final int cacheSize = 512;
	/**
	 * LruCache counts entries unless sizeOf is overridden, so at most 512 bitmaps are kept.
	 */
	private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize);

	public void onCreate() {
	}

	public void onTerminate() {

	}

	public static Bitmap getImage(String key) {
		return cache.get(key);
	}

	public static void setImage(String key, Bitmap image) {
		if (image != null)
			cache.put(key, image);
	}

	// メモリ解放
	public static void clearCache() {
		// Swaps in a fresh empty cache; the old entries go with the old one.
		cache = null;
		cache = new LruCache<String, Bitmap>(cacheSize);
	}
}
