/*
 * Shows the signed-in user's notification list and fetches it from the server again each time the
 * screen resumes. onCreate reads user_id and token from the preference file and binds the views.
 * loadNotificationData starts a NotificationAsyncTask and waits for its JSON on a plain background
 * thread. It turns the "data" array into Notif objects and hands the list to a
 * CustomArrayAdapterNotification on the UI thread. Tapping a row sends a read request for that
 * message and opens NotificationDetailActivity with its ids, and the item count is also written to
 * preferences under "notifLength".
 */
package com.dormelio.gema;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelio.gema.adapter.CustomArrayAdapterNotification;
import com.dormelio.gema.model.Creator;
import com.dormelio.gema.model.Notif;
import com.dormelio.gema.task.NotificationAsyncTask;
import com.dormelio.gema.task.ReadNotificationAsyncTask;
import com.dormelio.gema.util.ConnectionDetector;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends Activity {
	// Logcat tag
	protected static final String TAG = NewsFeedDetailActivity.class
			.getSimpleName();

	/**
	 * Request code that onActivityResult checks before reloading.
	 */
	private static final int REQUEST_NOTIF_DETAIL = 1;

	/**
	 * Class and action names passed as the first two task parameters when fetching the list; the
	 * read request below uses its own pair.
	 */
	protected static final String _CLASS = "sharing";
	protected static final String _ACTION = "get_message";

	// preference file
	private SharedPreferences pref;
	/**
	 * Both come from the preference file in onCreate and default to the empty string when absent;
	 * every server request here sends them.
	 */
	private String user_id;
	private String token;

	// JSON Object to parse list notification
	private JSONArray mNotificationListJSONAr;
	// JSON Object response
	private JSONObject mNotifJSONResponse;
	// JSON Object response
	private JSONObject mReadNotifJSONResponse;
	// ArrayList Data of Notification
	private ArrayList<Notif> mNotifList;
	private ListView mNotificationListView;
	private CustomArrayAdapterNotification notifAdapter;

	protected static final String _CLASS_READNOTIF = "sharing";
	protected static final String _ACTION_READNOTIF = "message_read";

	private TextView mEmptyView;

	private NotificationAsyncTask notifAsyncTask;
	private ReadNotificationAsyncTask readNotifTask;

	ConnectionDetector cd;

	/**
	 * Written by the background thread and read later inside the UI runnable; set to true only
	 * when the server's err_no is not "0".
	 */
	private boolean isFailed;

	AdapterView.OnItemClickListener notifItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, final long id) {
			// The connection is checked first, so an offline tap only toasts and neither marks the
			// message read nor opens the detail. The read task is fired without waiting for its
			// result.
			if (cd.isConnectingToInternet()) {
				final Notif notif = (Notif) parent.getItemAtPosition(position);
				Log.i(TAG, notif.getMessage());
				readNotifTask = new ReadNotificationAsyncTask(NotificationActivity.this);
				readNotifTask.execute(_CLASS_READNOTIF, _ACTION_READNOTIF, user_id, token, notif.getMessage_id());
				// open the detail of the selected notification
				Intent intent = new Intent(NotificationActivity.this,
						NotificationDetailActivity.class);
				// The detail screen reads these two extras: message_id, and newsfeed_id, which is
				// taken from the notification's notif_id.
				intent.putExtra("message_id", notif.getMessage_id());
				intent.putExtra("newsfeed_id", notif.getNotif_id());
				startActivity(intent);
			} else {
				toastNoNetwork();
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notification);

		// Instance preference file
		pref = this.getSharedPreferences(getString(R.string.preference_file_key),
				Context.MODE_PRIVATE);
		user_id = pref.getString("user_id", "");
		token = pref.getString("token", "");

		cd = new ConnectionDetector(this);

		mEmptyView = (TextView) findViewById(R.id.emptyView);
		mNotificationListView = (ListView) findViewById(R.id.listViewNotification);
		setupActionBar();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate, so coming back from
		// another screen refreshes the list.
		if (cd.isConnectingToInternet()) {
			loadNotificationData();
		} else {
			toastNoNetwork();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK triggers a reload.
		if (requestCode == REQUEST_NOTIF_DETAIL && resultCode == RESULT_OK) {
			if (cd.isConnectingToInternet()) {
				loadNotificationData();
			} else {
				toastNoNetwork();
			}
		}
	}

	public void toastNoNetwork() {
		Toast.makeText(this,
				"No internet connection available", Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation reports RESULT_OK and closes the screen; returning true keeps the
			// event from being passed on.
			setResult(RESULT_OK);
			finish();
			isSelected = true;
			break;

		default:
			isSelected = super.onOptionsItemSelected(item);
		}
		return isSelected;
	}

	public void loadNotificationData() {

		if (cd.isConnectingToInternet()) {
			// A fresh list for each load, so rows from an earlier load are never carried over; the
			// adapter below is also rebuilt from it.
			mNotifList = new ArrayList<Notif>();

			notifAsyncTask = new NotificationAsyncTask(this);
			// The four parameters are class, action, user id and token, in that order.
			notifAsyncTask.execute(_CLASS, _ACTION, user_id, token);

			// get() blocks until the task finishes, so the wait runs on its own thread to keep the
			// UI thread free; views are touched only inside runOnUiThread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Load Notification List
						mNotifJSONResponse = notifAsyncTask.get();
						// An "err_no" of "0" marks success; any other code counts as failure and
						// stores a count of 0.
						if (mNotifJSONResponse.getString("err_no").equals("0")) {
							isFailed = false;
							mNotificationListJSONAr = mNotifJSONResponse
									.getJSONArray("data");
							// store notification length in preference to show
							// on
							// tab
							SharedPreferences.Editor editor = pref.edit();
							// The stored count is the raw array length, written before any row is
							// parsed. An array of 3 entries stores 3 even if a later row fails to
							// parse. commit writes synchronously on this background thread.
							editor.putInt("notifLength",
									mNotificationListJSONAr.length());
							editor.commit();
							// get notification list one by one
							for (int i = 0; i < mNotificationListJSONAr.length(); i++) {
								JSONObject notificationJSON = mNotificationListJSONAr
										.getJSONObject(i);

								// Retrieve strings from json
								String message_id = notificationJSON
										.getString("message_id");
								String message_date = notificationJSON
										.getString("message_date");
								String notif_post = notificationJSON
										.getString("notif_post");
								String notif_id = notificationJSON
										.getString("notif_id");
								String message = notificationJSON
										.getString("message");
								JSONObject creator = notificationJSON
										.getJSONObject("creator");
								String creator_user_id = creator
										.getString("user_id");
								String creator_nip = creator.getString("nip");
								String creator_name = creator.getString("name");
								String creator_photo = creator
										.getString("photo");
								// creator
								Creator tempCreator = new Creator(
										creator_user_id, creator_nip,
										creator_name, creator_photo);
								// Notification
								Notif tempNotif = new Notif(message_id,
										message_date, notif_post, notif_id,
										message, tempCreator);
								mNotifList.add(tempNotif);

							}
						} else {
							isFailed = true;
							// store if notification length is 0
							SharedPreferences.Editor editor = pref.edit();
							editor.putInt("notifLength", 0);
							editor.commit();
						}

					} catch (InterruptedException e) {
						// Each exception is only logged. isFailed keeps whatever value it had, and
						// the UI step below still runs.
						Log.e(TAG, "Exception caught! " + e.getMessage(), e);
					} catch (ExecutionException e) {
						Log.e(TAG, "Exception caught! " + e.getMessage(), e);
					} catch (JSONException e) {
						Log.e(TAG, "Exception caught! " + e.getMessage(), e);
					}

					// Run on UI Thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// On failure only the empty view is shown; its text stays as set in
							// the layout or by an earlier offline call.
							if (isFailed) {
								mEmptyView.setVisibility(View.VISIBLE);
							} else {
								// Attaching retrieved data from server to
								// adapter

								notifAdapter = new CustomArrayAdapterNotification(
										NotificationActivity.this,
										R.layout.list_item_notification,
										mNotifList);

								// Each load builds a new adapter. The click listener is attached
								// only after data arrives, so rows have no click handling before
								// the first successful load.
								notifAdapter.notifyDataSetChanged();
								mNotificationListView.setAdapter(notifAdapter);

								// Selecting single ListView item
								mNotificationListView
										.setOnItemClickListener(notifItemClick);
							}

						}
					});
				}
			}).start();
		} else {
			// When offline only the empty view changes; any list already shown stays in place.
			mEmptyView.setText("No internet connection available");
			mEmptyView.setVisibility(View.VISIBLE);
		}

	}

	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

}
