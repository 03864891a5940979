/*
 * DisplayImage answers from a memory cache shared by all loaders, or else shows the stub and hands
 * the download to a shared pool of three threads. The worker caches the bitmap and posts back to
 * the main thread, which shows it only if the view still wants that URL.
 */
package com.dormelio.gema.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.dormelio.gema.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows an image from a URL in an ImageView. The image is loaded off the UI thread and kept in
 * memory; until it arrives the view shows R.drawable.stub. A view reused for another URL meanwhile
 * keeps the image of its latest URL.
 */
public class ImageLoader {
	private static final String TAG = ImageLoader.class.getSimpleName();

	private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * Keeps the latest URL asked for each view, per loader. Weak keys let a view be collected
	 * without removing it here.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// This is recorded before any early return, so even a cached or empty request supersedes
		// an older pending load for this view. A null URL is stored as the text "null".
		imageViews.put(imageView, String.valueOf(url));
		Bitmap bitmap = url == null ? null : cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.stub);
		if (url == null || url.isEmpty()) {
			return;
		}
		executor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = load(url);
				// On failure the stub stays and nothing is cached, so a later call downloads
				// again.
				if (loaded == null) {
					return;
				}
				cache.put(url, loaded);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Example: a view asks for A, then for B. When A arrives the map holds B,
						// so A is cached but not shown.
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	private static Bitmap load(String url) {
		try {
			InputStream is = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception caught! " + e.getMessage(), e);
			return null;
		}
	}
}
