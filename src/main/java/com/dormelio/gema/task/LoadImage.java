/*
 * Fetches an image URL in the background and decodes it with BitmapFactory. The one-argument
 * constructor sets the size to zero, which keeps the decoded size.
 */
package com.dormelio.gema.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at a URL and returns it as a Bitmap, scaled to the size asked when one is
 * given. Returns null when the image cannot be loaded.
 */
public class LoadImage extends AsyncTask<String, Void, Bitmap> {
	protected static final String TAG = LoadImage.class.getSimpleName();

	protected Context context;
	private int reqWidth;
	private int reqHeight;

	public LoadImage(Context context) {
		this(context, 0, 0);
	}

	public LoadImage(Context context, int reqWidth, int reqHeight) {
		this.context = context;
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		try {
			InputStream is = new URL(params[0]).openStream();
			// decodeStream returns null for data it cannot decode, and that null is returned as
			// is.
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			// Scaling needs both sizes above zero, so a single positive size keeps the original.
			// The aspect ratio is not kept: asking for 100x100 turns a 400x200 image into a
			// square.
			if (bitmap != null && reqWidth > 0 && reqHeight > 0) {
				bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
			}
			return bitmap;
		} catch (Exception e) {
			Log.e(TAG, "Exception caught! " + e.getMessage(), e);
			return null;
		}
	}
}
