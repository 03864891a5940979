/*
 * Shows one photo, named by the "news.photo" extra, with the action bar hidden and the screen kept
 * on. The location comes from the saved state when the activity is recreated and from the
 * launching intent otherwise, and ImageLoader displays it.
 */
package com.dormelio.gema;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dormelio.gema.util.ImageLoader;

public class PhotoFullActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photo_detail);
		fullScreen();

		ImageLoader imageLoader = new ImageLoader(this);

		// A recreated activity gets the location back from onSaveInstanceState; a first launch
		// falls back to the intent extras.
		Bundle extras = savedInstanceState;
		if (extras == null) {
			extras = this.getIntent().getExtras();
		}

		String photoLoc = extras.getString("news.photo");
		ImageView image = (ImageView) findViewById(R.id.iv_photo);

		imageLoader.DisplayImage(photoLoc, image);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("news.photo", getIntent().getStringExtra("news.photo"));
	}

	/**
	 * Hides the action bar if one exists and keeps the screen awake; the status bar is left as it
	 * is.
	 */
	public void fullScreen() {
		if (getActionBar() != null) {
			getActionBar().hide();
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

}
