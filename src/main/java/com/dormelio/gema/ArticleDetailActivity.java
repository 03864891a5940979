/*
 * Shows one article. onCreate reads user_id and token from shared preferences and reads
 * article_id, category_id and category_name from the launching intent. Each onResume requests the
 * article through ArticleDetailAsyncTask. A background thread waits for the JSON, copies its
 * fields into instance fields, and then posts to the UI thread to fill in the author's name and
 * nip, a relative time, both images via ImageLoader, and the HTML body in a WebView. Up, Back and
 * the home item all return category_name and category_id to the caller, with the result code
 * chosen by isUserComment.
 */
package com.dormelio.gema;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelio.gema.task.ArticleDetailAsyncTask;
import com.dormelio.gema.task.LoadImage;
import com.dormelio.gema.util.ConnectionDetector;
import com.dormelio.gema.util.DateUtil;
import com.dormelio.gema.util.ImageLoader;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDetailActivity extends Activity {
	
	private EditText mCommentField;
	private ImageButton mCommentButton;
	
	private TextView mAuthorName;
	private TextView mAuthorNIP;
	private TextView mTime;
	
	private WebView mFeedContent;
	private ImageView mFilePhoto;
	private ImageView mAuthorPhoto;
	
	private ListView mCommentListView;
	
	private ConnectionDetector cd;
	
	private String user_id,token;
	
	private String category_id;
	private String category_name;
	private String article_id;
	/**
	 * Decides whether leaving the screen reports RESULT_OK (true) or RESULT_CANCELED (false).
	 */
	private boolean isUserComment = false;

	ImageLoader imageLoader;
	
	protected Bitmap file;
	protected JSONObject articleDetailJSON;
	
	private String file_url;
	private String author_photo_url;
	private String author_nip;
	private String author_name;
	private String content;
	private String create_date;
	
	private ArticleDetailAsyncTask articleDetailAsyncTask;
	
	private SharedPreferences pref;
	
	/**
	 * Passed as the first two arguments to ArticleDetailAsyncTask.
	 */
	protected static final String _CLASS = "article";
	protected static final String _ACTION = "detail";
	protected static final String TAG = ArticleDetailActivity.class.getSimpleName();
	protected WebView mArticleDetailWebView;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_detail);
		setupActionBar();
		
		pref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		
		// Missing keys fall back to empty strings, and those empty strings are still sent with the
		// request.
		user_id = pref.getString("user_id","");
		token = pref.getString("token",""); 
		
		cd = new ConnectionDetector(this);
		imageLoader = new ImageLoader(getApplicationContext());
		
		Intent intent = getIntent();
		// getStringExtra returns null for any extra the caller did not supply.
		article_id = intent.getStringExtra("article_id");
		category_id = intent.getStringExtra("category_id");
		category_name = intent.getStringExtra("category_name");

	
		mAuthorName = (TextView) findViewById(R.id.name);
		mAuthorNIP = (TextView) findViewById(R.id.nip);
		
		mFeedContent = (WebView) findViewById(R.id.webViewContent);
		
		mAuthorPhoto=(ImageView) findViewById(R.id.profilePic);
		mFilePhoto=(ImageView) findViewById(R.id.feedImage1);
		
		mTime = (TextView) findViewById(R.id.timestamp);
		mCommentButton = (ImageButton) findViewById(R.id.btnComment);

		mCommentListView = (ListView) findViewById(R.id.listViewComment);
		mCommentField = (EditText) findViewById(R.id.commentField);
	}
	
	public void toastNoNetwork() {
		Toast.makeText(this,
            	"No internet connection available", Toast.LENGTH_SHORT).show();
    }
	
	@Override
	protected void onResume() {
		
		super.onResume();
		if(cd.isConnectingToInternet()){
			articleDetailAsyncTask = new ArticleDetailAsyncTask(this);
			// The argument order the task receives is: class, action, user_id, token, article_id.
			articleDetailAsyncTask.execute(_CLASS,_ACTION,user_id,token,article_id);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					try {
						// Blocks the worker thread until the task finishes; the JSON fields are
						// then read one by one, and any missing key throws JSONException.
						articleDetailJSON = articleDetailAsyncTask.get();
						file_url = articleDetailJSON.getString("file");
						author_photo_url = articleDetailJSON.getString("photo");
						author_name = articleDetailJSON.getString("name");
						author_nip = articleDetailJSON.getString("nip");
						// The article body is read from the key "conten" as the server sends it.
						content = articleDetailJSON.getString("conten");
						create_date = articleDetailJSON.getString("create_date");
					} catch (InterruptedException e) {
						Log.e(TAG, "Exception Caught! "+e.getMessage(),e);
					} catch (ExecutionException e) {
						Log.e(TAG, "Exception Caught! "+e.getMessage(),e);
					} catch (JSONException e) {
						Log.e(TAG, "Exception Caught! "+e.getMessage(),e);
					}
					
					// Posted after the try block whether or not the fetch succeeded, so the views
					// show whatever the fields hold at that moment.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mAuthorName.setText(author_name);
							mTime.setText(convertTime(create_date));
							imageLoader.DisplayImage(author_photo_url, mAuthorPhoto);
							imageLoader.DisplayImage(file_url, mFilePhoto);
							mAuthorNIP.setText(author_nip);
							
							// Wraps the body fragment in a minimal HTML document; loadData renders
							// it with the text/html MIME type and UTF-8 encoding.
							String html = "<html><head></head><body>" + content + "</body></html>";
					    	mFeedContent.loadData(html, "text/html", "UTF-8"); 
						}
					});
					
				}
			}).start();
		}
		else{
			toastNoNetwork();
		}
	
	}
	
	@Override
	public boolean navigateUpTo(Intent upIntent) {
		// The result intent carries the category extras so the calling screen can show the same
		// category again.
		Intent intent = new Intent();
		intent.putExtra("category_name",category_name);
		intent.putExtra("category_id",category_id);
		if(isUserComment) {
			setResult(Activity.RESULT_OK,intent);
		}else{
			setResult(Activity.RESULT_CANCELED,intent);
		}
		finish();
		return super.navigateUpTo(upIntent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The same result intent is built as in navigateUpTo and the home menu case.
		Intent intent = new Intent();
		intent.putExtra("category_name",category_name);
		intent.putExtra("category_id",category_id);
		if(isUserComment) {
			setResult(Activity.RESULT_OK,intent);
		}else{
			setResult(Activity.RESULT_CANCELED,intent);
		}
		finish();
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent();
			intent.putExtra("category_name",category_name);
			intent.putExtra("category_id",category_id);
			if(isUserComment) {
				setResult(Activity.RESULT_OK,intent);
			}else{
				setResult(Activity.RESULT_CANCELED,intent);
			}
			finish();
			return super.onOptionsItemSelected(item);
			
		default: 
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Runs LoadImage with the requested size and waits for its Bitmap; returns null if the wait is
	 * interrupted or the load fails.
	 */
	Bitmap convertFromURL(String photo_url,int reqWidth,int reqHeight) {
		Bitmap mIcon_val = null;
		try {
			LoadImage loadImage = new LoadImage(this,reqWidth,reqHeight);
			loadImage.execute(photo_url);
			mIcon_val = loadImage.get();
		} catch (InterruptedException e) {
			Log.e(TAG, "Exception Caught! "+e.getMessage(),e);
		} catch (ExecutionException e) {
			Log.e(TAG, "Exception Caught! "+e.getMessage(),e);
		}
		return mIcon_val;
	}
	
    String convertTime(String datetime) {
		// DateUtil turns the server timestamp into epoch milliseconds, and
		// getRelativeTimeSpanString compares that value with the current time; for a time 90
		// seconds ago it yields about "1 minute ago".
		long time = DateUtil.timeStringToMilis(datetime);
		return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), 
				DateUtils.SECOND_IN_MILLIS).toString();
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

}
