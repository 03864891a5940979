/*
 * Shows one newsfeed post opened from a notification, with its author, time, optional image and
 * comments, and lets the user add a comment. onCreate reads the token and user id from preferences
 * and the newsfeed_id and message_id extras, then calls loadNewsfeedData. That method marks the
 * post read in the locally stored "notif" JSON and runs NewsfeedDetailTask. It waits for the task
 * on a background thread, copies the response into fields and fills the views on the UI thread. An
 * err_no of "205" logs the user out to LoginActivity, "301" closes the screen, and the up button
 * returns RESULT_OK only after the user has posted a comment.
 */
package com.dormelio.gema;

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
import com.dormelio.gema.task.ReadNotificationAsyncTask;
import com.dormelio.gema.util.ConnectionDetector;
import com.dormelio.gema.util.DateUtil;
import com.dormelio.gema.util.ImageLoader;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotificationDetailActivity extends Activity {
	protected static final String TAG = NotificationDetailActivity.class
			.getSimpleName();
	/**
	 * Class, action and type values sent for the detail fetch; the _READNOTIF and _COMMENT groups
	 * below serve the read-mark and comment requests.
	 */
	protected static final String _CLASS = "newsfeed";
	protected static final String _ACTION = "detail";
	protected static final String _TYPE = "tought";

	protected static final String _CLASS_READNOTIF = "sharing";
	protected static final String _ACTION_READNOTIF = "message_read";

	protected static final String _CLASS_COMMENT = "sharing";
	protected static final String _ACTION_COMMENT = "comment";
	protected static final String _TYPE_COMMENT = "newsfeed";

	protected TextView mAuthorName;
	protected TextView mTime;
	protected TextView mFeedContent;
	protected ImageView mAuthorPhoto;
	protected ImageView mFilePhoto;
	protected ImageView mShare;
	private LinearLayout mCommentListLayout;
	protected ListView mCommentListView;
	protected ImageLoader imageLoader;
	protected ImageButton mCommentButton;
	protected EditText mCommentField;
	private TextView mCommentText;

	private JSONObject mNewsfeedJSON;
	private JSONArray commentsJSONArray;

	private SharedPreferences pref;
	private ArrayList<Comment> comments;
	private CustomArrayAdapterComment commentAdapter;
	private String newsfeed_id;
	private String message_id;
	/**
	 * Set by the background thread from the response and read later in the UI runnable; err_no
	 * becomes "408" when the fetch or parsing throws.
	 */
	private String err_no, err_msg;
	private String author_name, author_nip, author_photo_url, file_url;
	private String newsfeed_content;
	private String time, tipe, user_id, token, comments_json;
	private int total_comment;

	private boolean isRead;
	// tasks to load the newsfeed detail and to mark the notification read
	private NewsfeedDetailTask newsfeedTask;
	private ReadNotificationAsyncTask readNotifTask;

	// internet connection detector object
	private ConnectionDetector cd;
	/**
	 * Becomes true after the first non-empty comment is sent and decides the result code returned
	 * by the up button.
	 */
	private boolean isUserComment = false;
	/**
	 * Set when the server answers "205"; once true it stays true for the life of the activity.
	 */
	private boolean isTokenExpired = false;

	View.OnClickListener commentOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String comment = mCommentField.getText().toString();
			// TextUtils.isEmpty treats both null and "" as empty, so nothing is sent for an empty
			// field, but whitespace-only text is still sent.
			if (!TextUtils.isEmpty(comment)) {
				CreateCommentAsyncTask commentAsycTask = new CreateCommentAsyncTask(
						NotificationDetailActivity.this);
				// Seven parameters in this order: class, action, user id, token, type, newsfeed id
				// and comment text.
				commentAsycTask.execute(_CLASS_COMMENT, _ACTION_COMMENT,
						user_id, token, _TYPE_COMMENT, newsfeed_id, comment);
				isUserComment = true;
				mCommentField.setText("");
				// Reloads the whole post so the comment list is rebuilt from the server response.
				loadNewsfeedData(newsfeed_id);
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set layout
		setContentView(R.layout.activity_news_feed_detail);
		// Preference
		pref = this.getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		isRead = false;
		// initialize Internet Detector class
		cd = new ConnectionDetector(this);

		// get value preference
		token = pref.getString("token", "");
		user_id = pref.getString("user_id", "");

		Intent intent = getIntent();
		// newsfeed_id drives both the detail fetch and the read mark.
		newsfeed_id = intent.getStringExtra("newsfeed_id");
		message_id = intent.getStringExtra("message_id");

		// define object
		mAuthorName = (TextView) findViewById(R.id.name);
		mFeedContent = (TextView) findViewById(R.id.txtStatusMsg);
		mAuthorPhoto = (ImageView) findViewById(R.id.profilePic);
		mCommentListLayout = (LinearLayout) findViewById(R.id.commentListLayout);
		mFilePhoto = (ImageView) findViewById(R.id.feedImage1);
		mTime = (TextView) findViewById(R.id.timestamp);
		mCommentButton = (ImageButton) findViewById(R.id.btnComment);
		mCommentListView = (ListView) findViewById(R.id.listViewComment);
		mCommentText = (TextView) findViewById(R.id.commentText);
		mCommentField = (EditText) findViewById(R.id.commentField);

		// create image loader object
		imageLoader = new ImageLoader(NotificationDetailActivity.this);

		// Show home button to go back
		setupActionBar();
		// load newsfeed data asynchronously
		if (cd.isConnectingToInternet()) {
			// An offline start shows only a toast; the views keep their layout defaults and the
			// comment button gets no listener.
			loadNewsfeedData(newsfeed_id);
		} else {
			toastNoNetwork();
		}

	}

	public void toastNoNetwork() {
		Toast.makeText(this,
				"No internet connection available", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Works on the JSON array string stored under "notif". Every object whose "id" equals id gets
	 * "read" set to 1, and the whole array is written back. For example,
	 * [{"id":"7","read":0},{"id":"9","read":0}] with id "7" becomes
	 * [{"id":"7","read":1},{"id":"9","read":0}]. An empty preference is skipped, and any parse or
	 * cast failure is caught and leaves the stored string unchanged.
	 */
	private void updateRead(String id) {
		String notification = pref.getString("notif", "");
		if (!notification.equals("")) {
			try {
				JSONTokener jsonTokener = new JSONTokener(notification);
				JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();

				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject json = jsonArray.getJSONObject(i);
					String jsonId = json.getString("id");
					if (jsonId.equals(id)) {
						json.put("read", 1);
					}
				}
				String jsonStr = jsonArray.toString();
				pref.edit().putString("notif", jsonStr).commit();
				Log.i(TAG, "Storage: " + jsonStr);
			} catch (Exception e) {

			}
		}
	}

	public void loadNewsfeedData(final String newsfeed_id) {
		updateRead(newsfeed_id);

		// Reset before the fetch, so a failed or comment-less response leaves an empty list
		// instead of the comments from the previous load.
		comments = new ArrayList<Comment>();

		// execute newsfeedTask
		newsfeedTask = new NewsfeedDetailTask(this);
		newsfeedTask.execute(newsfeed_id);

		// get() blocks, so the wait runs off the UI thread; every view update happens in the
		// runOnUiThread block below.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// load newsfeed data
				try {
					// get JSON response
					mNewsfeedJSON = newsfeedTask.get();
					// toString(4) pretty-prints the response with a four-space indent for the log.
					Log.i(TAG, mNewsfeedJSON.toString(4));
					err_no = mNewsfeedJSON.getString("err_no");
					if (err_no.equals("0")) {

						newsfeed_content = mNewsfeedJSON
								.getJSONObject("data").getString("content");

						author_photo_url = mNewsfeedJSON.getJSONObject("data")
								.getString("photo");

						tipe = mNewsfeedJSON.getJSONObject("data").getString(
								"type");

						file_url = mNewsfeedJSON.getJSONObject("data").getString(
								"file");

						author_name = mNewsfeedJSON.getJSONObject("data")
								.getString("name");

						author_nip = mNewsfeedJSON.getJSONObject("data")
								.getString("nip");

						time = mNewsfeedJSON.getJSONObject("data").getString(
								"date");

						// total_comment is read from the top level of the response, while the
						// comments themselves sit under data.comment_end.
						total_comment = mNewsfeedJSON.getInt("total_comment");

						// Replaces the raw server date with relative text before it is shown.
						time = convertTime(time);

						// With zero comments the list stays empty and "comment_end" is never read.
						if (total_comment > 0) {

							comments = new ArrayList<Comment>();
							commentsJSONArray = mNewsfeedJSON
									.getJSONObject("data").getJSONArray(
											"comment_end");
							for (int j = 0; j < commentsJSONArray.length(); j++) {
								// get JSON per comment
								JSONObject commentJSON = commentsJSONArray
										.getJSONObject(j);
								comments.add(new Comment(commentJSON
										.getString("user_id"), commentJSON
										.getString("nip"), commentJSON
										.getString("name"), commentJSON
										.getString("photo"), commentJSON
										.getString("date"), commentJSON
										.getString("message")));
							}
						}
					} else if (err_no.equals("205")) {
						isTokenExpired = true;
					}
				} catch (InterruptedException e) {
					Log.e(TAG, "Exception Caught! " + e.getMessage(), e);
					// "408" is a local marker. It is neither "0" nor "301", so the UI step shows
					// nothing new and leaves the screen as it was.
					err_no = "408";
				} catch (ExecutionException e) {
					Log.e(TAG, "Exception Caught! " + e.getMessage(), e);
					err_no = "408";
				} catch (JSONException e) {
					Log.e(TAG, "Exception Caught! " + e.getMessage(), e);
					err_no = "408";
				}

				// run on a UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked before err_no. It clears the "isLogin" flag, and NEW_TASK plus
						// CLEAR_TASK make LoginActivity the only activity in a new task.
						if (isTokenExpired) {
							Toast.makeText(
									NotificationDetailActivity.this,
									"Session Expired", Toast.LENGTH_SHORT)
									.show();
							SharedPreferences.Editor editor = pref.edit();
							editor.putBoolean("isLogin", false);
							editor.commit();
							Intent intent = new Intent(
									NotificationDetailActivity.this,
									LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							finish();
							startActivity(intent);
						} else {

							if (err_no.equals("0")) {
								LayoutInflater mInflater = (LayoutInflater) NotificationDetailActivity.this
										.getSystemService(LAYOUT_INFLATER_SERVICE);
								// comment array adapter list
								commentAdapter = new CustomArrayAdapterComment(
										NotificationDetailActivity.this,
										R.layout.list_item_comment, comments);

								// The comments go both to this ListView adapter and, further
								// below, into mCommentListLayout as inflated rows.
								mCommentListView.setAdapter(commentAdapter);

								mAuthorName.setText(author_name);
								imageLoader.DisplayImage(author_photo_url,
										mAuthorPhoto);
								mFeedContent.setText(newsfeed_content);

								mTime.setText(time);

								// "none" and the empty string both mean the post has no attached
								// file; the image view is then removed from layout with GONE.
								if (!file_url.equals("none")
										&& !file_url.equals("")
										&& file_url != null) {
									imageLoader.DisplayImage(file_url,
											mFilePhoto);
								} else {
									mFilePhoto.setVisibility(View.GONE);
								}

								// Hides the comments heading when there are none; nothing here
								// makes it visible again.
								if (comments.size() == 0) {
									mCommentText.setVisibility(View.GONE);
								}
								// Clears the rows from an earlier load, so a reload after
								// commenting does not duplicate them.
								mCommentListLayout.removeAllViewsInLayout();
								for (int i = 0; i < comments.size(); i++) {
									Comment comment = comments.get(i);
									View commentItem = mInflater.inflate(
											R.layout.list_item_comment, null);
									// comment content
									TextView mTextViewContent = (TextView) commentItem
											.findViewById(R.id.tv_comment_content);
									// comment author nip
									TextView mTextViewAuthorNIP = (TextView) commentItem
											.findViewById(R.id.tv_author_nip);
									// comment author name
									TextView mTextViewAuthorName = (TextView) commentItem
											.findViewById(R.id.tv_author_name);
									// comment time
									TextView mTextViewTime = (TextView) commentItem
											.findViewById(R.id.tv_comment_time);
									// comment author photo
									ImageView mImageAuthorPhoto = (ImageView) commentItem
											.findViewById(R.id.iv_author_photo);
									mTextViewContent.setText(comment
											.getMessage());
									// The author NIP text is left blank for every row.
									mTextViewAuthorNIP.setText("");
									mTextViewAuthorName.setText(comment
											.getAuthor_name());
									mTextViewTime.setText(convertTime(comment
											.getDate()));
									imageLoader.DisplayImage(
											comment.getAuthor_photo(),
											mImageAuthorPhoto);
									mCommentListLayout.addView(commentItem);
								}
								// The comment button is wired only after a successful load, so it
								// does nothing until the post has been shown.
								mCommentButton
										.setOnClickListener(commentOnClick);
							} else if (err_no.equals("301")) {
								// "301" closes the screen without any message.
								finish();
							}
						}
					}
				});
			}
		}).start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Returns RESULT_OK when a comment was posted during this visit and RESULT_CANCELED
			// otherwise.
			if (isUserComment) {
				setResult(RESULT_OK);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
			isSelected = super.onOptionsItemSelected(item);
			break;
		default:
			isSelected = super.onOptionsItemSelected(item);
		}
		return isSelected;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Converts a server date string to milliseconds with DateUtil and formats it relative to now
	 * at second resolution; a time 90 seconds ago gives text like "1 minute ago".
	 */
	String convertTime(String datetime) {
		long time = DateUtil.timeStringToMilis(datetime);
		return DateUtils
				.getRelativeTimeSpanString(time,
						System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
	}
}
