/*
 * Shows a single newsfeed post with its comments and lets the user add a comment. onCreate reads
 * the stored token and user id, plus the post id and group type from the intent. If the device is
 * online, it calls loadNewsfeedData, which starts NewsfeedDetailAsyncTask and waits for its JSON
 * on a background thread. The parsed values go into instance fields and are then applied to the
 * views on the UI thread, where the error code decides between showing the post, showing a toast
 * and finishing, or logging out. Sending a comment starts CreateCommentAsyncTask and reloads the
 * post, and the up button's result tells the caller whether a comment was sent.
 */
package com.dormelio.gema;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelio.gema.adapter.CustomArrayAdapterComment;
import com.dormelio.gema.model.Comment;
import com.dormelio.gema.task.CreateCommentAsyncTask;
import com.dormelio.gema.task.NewsfeedDetailAsyncTask;
import com.dormelio.gema.util.ConnectionDetector;
import com.dormelio.gema.util.DateUtil;
import com.dormelio.gema.util.ImageLoader;
import com.dormelio.gema.util.RoundImage;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedDetailActivity extends Activity {
	
	protected final static String TAG = NewsFeedDetailActivity.class
			.getSimpleName();
	private ConnectionDetector cd;
	
	private SharedPreferences pref;
	private String user_id;
	private String token;

	/**
	 * Set only when the server answers with code 205; the UI-thread step checks it before anything
	 * else and sends the user to the login screen.
	 */
	private boolean isTokenExpired = false;
	/**
	 * Becomes true once a comment request has been started here, so up navigation returns
	 * RESULT_OK instead of RESULT_CANCELED.
	 */
	private boolean isUserComment = false;

	private JSONObject mNewsfeedJSON;
	private String group_type;
	private String newsfeed_id;
	private String newsfeed_content;
	private String author_name;
	private String author_nip;
	private String time;
	private String author_photo_url;
	private String file_url;
	private int total_comment;

	protected ImageLoader imageLoader;

	protected TextView mAuthorName;
	protected TextView mTime;
	protected ImageView mAuthorPhoto;
	protected TextView mFeedContent;
	protected ImageView mFilePhoto;
	protected ImageView mShare;
	protected ListView mCommentListView;
	LinearLayout mCommentListLayout;
	private String comments_json;
	private ArrayList<Comment> comments;
	private JSONArray commentsJSONArray;
	protected ImageButton mCommentButton;
	private CustomArrayAdapterComment commentAdapter;
	private RoundImage roundImage;
	protected EditText mCommentField;
	private TextView mCommentText;

	private NewsfeedDetailAsyncTask newsfeedTask;

	private String err_msg;

	private String err_no;

	/**
	 * Passed first to CreateCommentAsyncTask in commentOnClick, followed by user id, token, type,
	 * post id and the comment text, in that order.
	 */
	protected final static String _CLASS_COMMENT = "sharing";
	protected final static String _ACTION_COMMENT = "comment";
	protected final static String _TYPE_COMMENT = "newsfeed";

	/**
	 * Passed to NewsfeedDetailAsyncTask as class and action, followed by user id, token and post
	 * id.
	 */
	protected final static String _CLASS = "newsfeed";
	protected final static String _ACTION = "detail";
	protected final static String _TYPE = "tought";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_feed_detail);
		
		//setup object
		cd = new ConnectionDetector(this);
		// The token and user id read here are sent with every request from this screen.
		pref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		// Both values fall back to an empty string when the preference file has no entry, and they
		// are still sent with the requests.
		token = pref.getString("token", "");
		user_id = pref.getString("user_id", "");

		// Get info passed in the intent
		Intent intent = getIntent();
		newsfeed_id = intent.getStringExtra("newsfeed_id");
		group_type = intent.getStringExtra("group_type");

		// setup layout object
		mAuthorName = (TextView) findViewById(R.id.name);
		mFeedContent = (TextView) findViewById(R.id.txtStatusMsg);
		mAuthorPhoto = (ImageView) findViewById(R.id.profilePic);
		mFilePhoto = (ImageView) findViewById(R.id.feedImage1);
		mTime = (TextView) findViewById(R.id.timestamp);
		mCommentButton = (ImageButton) findViewById(R.id.btnComment);
		mCommentListView = (ListView) findViewById(R.id.listViewComment);
		mCommentListLayout = (LinearLayout) findViewById(R.id.commentListLayout);
		mCommentField = (EditText) findViewById(R.id.commentField);
		mCommentText = (TextView) findViewById(R.id.commentText);
		imageLoader = new ImageLoader(this);
		setupActionBar();
		
		// check internet connection
		if (cd.isConnectingToInternet()) {
			// Without a connection only a toast is shown, and the activity stays open with its
			// views unfilled.
			loadNewsfeedData(newsfeed_id);
		} else {
			toastNoNetwork();
		}
		Log.i(TAG, "group_type: " + intent.getStringExtra("group_type"));

		// For the "default" group the comment button and field are hidden, so commentOnClick
		// cannot be reached from this screen.
		if (group_type.equals("default")) {
			mCommentButton.setVisibility(View.GONE);
			mCommentField.setVisibility(View.GONE);
		}
		
	}//onCreate
	
	public void toastNoNetwork() {
		Toast.makeText(this, "No internet connection available",
				Toast.LENGTH_SHORT).show();
	}
	

	

	public void loadNewsfeedData(final String newsfeed_id) {
		// The list is reset before every load, so a failed response or a post with zero comments
		// leaves it empty rather than holding rows from an earlier load.
		comments = new ArrayList<Comment>();
		newsfeedTask = new NewsfeedDetailAsyncTask(this);
		newsfeedTask.execute(_CLASS, _ACTION, user_id, token, newsfeed_id);

		// get() blocks until the task finishes, so the wait runs on its own thread to keep the UI
		// thread responsive.
		Thread returnResponse = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					mNewsfeedJSON = newsfeedTask.get();

					// Code "0" means success, "301" carries a server message, "205" means the
					// session expired, and any other code gets a generic message.
					err_no = mNewsfeedJSON.getString("err_no");
					Log.d(TAG, "response: " + mNewsfeedJSON.toString(3));
					if (err_no.equals("0")) {
						newsfeed_content = mNewsfeedJSON.getString("conten");
						author_photo_url = mNewsfeedJSON.getString("photo");
						file_url = mNewsfeedJSON.getString("file");
						author_name = mNewsfeedJSON.getString("name");
						author_nip = mNewsfeedJSON.getString("nip");
						time = mNewsfeedJSON.getString("create_date");
						total_comment = mNewsfeedJSON.getInt("comment");
						time = convertTime(time);
						// comment_data is read only when the reported count is positive, and each
						// element must have all six keys or a JSONException ends parsing.
						if (total_comment > 0) {
							comments = new ArrayList<Comment>();
							commentsJSONArray = mNewsfeedJSON
									.getJSONArray("comment_data");
							for (int j = 0; j < commentsJSONArray.length(); j++) {
								JSONObject c = commentsJSONArray.getJSONObject(j);
								comments.add(new Comment(c.getString("user_id"),
										c.getString("nip"), c.getString("name"),
										c.getString("photo"), c.getString("date"),
										c.getString("message")));
							}
						}

					} else if (err_no.equals("301")) {
						err_msg = mNewsfeedJSON.getString("err_msg");
					} else if (err_no.equals("205")) { // token expired
						isTokenExpired = true;
						err_msg = "Session Expired";
					} else {
						err_msg = "Error Occured";
					}

				} catch (InterruptedException e) {
					Log.e(TAG, "Exception Caught! " + e.getMessage(), e);
					err_no = "408";
					err_msg = "Internet connection not stable";
				} catch (ExecutionException e) {
					Log.e(TAG, "Exception Caught! " + e.getMessage(), e);
					err_no = "408";
					err_msg = "Internet connection not stable";
				} catch (JSONException e) {
					Log.e(TAG, "Exception Caught! " + e.getMessage(), e);
					err_no = "408";
					err_msg = "Internet connection not stable";
				}

				// The views may only be changed on the UI thread, so the results stored in the
				// fields are applied from here.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (isTokenExpired) {
							Toast.makeText(NewsFeedDetailActivity.this,
									"Session Expired", Toast.LENGTH_SHORT).show();
							// Clearing isLogin and starting LoginActivity with NEW_TASK and
							// CLEAR_TASK removes the back stack, so back cannot return to this
							// screen.
							SharedPreferences.Editor editor = pref.edit();
							editor.putBoolean("isLogin", false);
							editor.commit();
							finish();
							Intent intent = new Intent(NewsFeedDetailActivity.this,
									LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else {
							if (err_no.equals("0")) {
								commentAdapter = new CustomArrayAdapterComment(
										NewsFeedDetailActivity.this,
										R.layout.list_item_comment, comments);

								LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
								// With no comments the heading text is hidden, and with comments
								// the rows are built by hand below.
								if (comments.size() == 0) {
									mCommentText.setVisibility(View.GONE);
								}
								// Removes rows from an earlier load, so the reload after a comment
								// does not add the same rows twice.
								mCommentListLayout.removeAllViewsInLayout();
								for (int i = 0; i < comments.size(); i++) {
									Comment comment = comments.get(i);
									View commentItem = mInflater.inflate(R.layout.list_item_comment, null);
									TextView mTextViewContent = (TextView) commentItem.findViewById(R.id.tv_comment_content);
									TextView mTextViewAuthorNIP = (TextView) commentItem.findViewById(R.id.tv_author_nip);
									TextView mTextViewAuthorName = (TextView) commentItem.findViewById(R.id.tv_author_name);
									TextView mTextViewTime = (TextView) commentItem.findViewById(R.id.tv_comment_time);
									ImageView mImageAuthorPhoto = (ImageView) commentItem.findViewById(R.id.iv_author_photo);
									
									
									mTextViewContent.setText(comment.getMessage());
									// The author number is read from the server but left blank in
									// each row.
									mTextViewAuthorNIP.setText("");
									mTextViewAuthorName.setText(comment.getAuthor_name());
									mTextViewTime.setText(convertTime(comment.getDate()));
									imageLoader.DisplayImage(comment.getAuthor_photo(), mImageAuthorPhoto);
									mCommentListLayout.addView(commentItem);
								}

								mAuthorName.setText(author_name);
								imageLoader.DisplayImage(author_photo_url,
										mAuthorPhoto);
								mFeedContent.setText(newsfeed_content);
								mTime.setText(time);

								// Both "none" and an empty string mean the post has no attached
								// image, so the image view is removed from the layout.
								if (file_url.equals("none")
										|| file_url.equals("")) {
									mFilePhoto.setVisibility(View.GONE);
								} else {
									imageLoader.DisplayImage(file_url,
											mFilePhoto);
									mFilePhoto
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													Intent intent = new Intent(
															NewsFeedDetailActivity.this,
															PhotoFullActivity.class);

													// The full-screen view receives the image URL under
													// the "news.photo" key.
													intent.putExtra(
															"news.photo",
															file_url);
													startActivity(intent);

												}

											});
								}
								// The comment listener is attached only after a successful load,
								// so tapping the button earlier does nothing.
								mCommentButton.setOnClickListener(commentOnClick);

							} else if (err_no.equals("301")) {
								Toast.makeText(NewsFeedDetailActivity.this,
										err_msg, Toast.LENGTH_SHORT).show();
								finish();
							} else {
								Toast.makeText(NewsFeedDetailActivity.this,
										err_msg, Toast.LENGTH_SHORT).show();
								finish();
							}
						} // else for token expired

					}
				});
			}// run
		});// thread

		returnResponse.start();

	}

	View.OnClickListener commentOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			String comment = mCommentField.getText().toString();

			// Empty input is ignored without feedback, but text made of spaces only is still sent.
			if (!TextUtils.isEmpty(comment)) {
				
				if(cd.isConnectingToInternet()){
					CreateCommentAsyncTask commentAsycTask = new CreateCommentAsyncTask(
							NewsFeedDetailActivity.this);
					commentAsycTask.execute(_CLASS_COMMENT, _ACTION_COMMENT,
							user_id, token, _TYPE_COMMENT, newsfeed_id, comment);
					// The field is cleared and the post reloaded right after the request starts,
					// and the reload is not chained to the request's completion.
					isUserComment = true;
					mCommentField.setText("");
					// loadNewsfeedData builds a new task and thread on each call, and the UI step
					// rebuilds every comment row.
					loadNewsfeedData(newsfeed_id);
					hideSoftKeyboard(NewsFeedDetailActivity.this);
				} else {
					hideSoftKeyboard(NewsFeedDetailActivity.this);
					toastNoNetwork();
				}

			}

		}
	};

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The parent screen can use RESULT_OK to tell that a comment was sent from here.
			if(isUserComment){
				setResult(RESULT_OK);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
	
	/**
	 * The keyboard is hidden through the window token of whichever view currently has focus, so a
	 * focused view has to exist.
	 */
	public static void hideSoftKeyboard(Activity activity) {
	    InputMethodManager inputMethodManager = 
	        (InputMethodManager) activity.getSystemService(
	            Activity.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(
	        activity.getCurrentFocus().getWindowToken(), 0);
	}

	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * DateUtil turns the server's date string into epoch milliseconds, and
	 * getRelativeTimeSpanString compares that value with the current time at one-second
	 * resolution. For example, a timestamp 300000 ms in the past becomes a phrase such as "5
	 * minutes ago".
	 */
	String convertTime(String datetime) {
		long milis = DateUtil.timeStringToMilis(datetime);
		return DateUtils.getRelativeTimeSpanString(milis,
				System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS)
				.toString();
	}
}
