/*
 * Shared singleton that returns a cached Drawable at once or downloads it on a new thread. The
 * cache map belongs to the caller, and every read and write to it is synchronized on that map.
 */
package com.evvinor.sdk.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Map;

/**
 * 异步加载网络图片，并用软引用缓存
 */
public class AsyncImageLoader {
	private static final AsyncImageLoader instance = new AsyncImageLoader();

	private AsyncImageLoader() {
	}

	public static AsyncImageLoader getInstance() {
		return instance;
	}

	/**
	 * 缓存中有图片时直接返回；否则返回null，在后台线程下载，下载完成后在主线程回调
	 */
	public Drawable loadSoftDrawable(final Map<String, SoftReference<Drawable>> imageCache, final int maxSize,
			final String imageUrl, final ImageCallback callback) {
		// A cleared soft reference counts as a miss, so an image that was collected is downloaded
		// again.
		synchronized (imageCache) {
			SoftReference<Drawable> reference = imageCache.get(imageUrl);
			Drawable cached = reference == null ? null : reference.get();
			if (cached != null) {
				return cached;
			}
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				if (drawable != null) {
					synchronized (imageCache) {
						// When full, drops whichever key the map's iterator yields first, so the
						// eviction order is that of the caller's map type.
						if (imageCache.size() >= maxSize) {
							imageCache.remove(imageCache.keySet().iterator().next());
						}
						imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
				}
				// The callback always runs on the main thread, with null when the download or
				// decoding failed; nothing is cached in that case.
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	private static Drawable loadImageFromUrl(String imageUrl) {
		try {
			InputStream in = new URL(imageUrl).openStream();
			try {
				return Drawable.createFromStream(in, "src");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e("AsyncImageLoader", "图片加载失败: " + imageUrl, e);
			return null;
		}
	}

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
