/*
 * Reposts a newsfeed item to groups the user picks. The token and user_id come from shared
 * preferences, and the item id and source group come from the launching intent. Group choice goes
 * through PickGroupActivity, whose result is joined into comma-separated ids for sending and names
 * for display. Posting requires a non-empty group field and a connection. doRePost then runs
 * RepostNewsfeedAsyncTask and waits on a worker thread; success returns RESULT_OK to the caller.
 */
package com.dormelio.gema;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelio.gema.task.RepostNewsfeedAsyncTask;
import com.dormelio.gema.util.ConnectionDetector;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepostActivity extends Activity {
	
	protected static final String TAG = RepostActivity.class
			.getSimpleName();
	protected static final String _CLASS = "sharing";
	protected static final String _ACTION = "repost";
	/**
	 * Passed to startActivityForResult for the picker and matched in onActivityResult.
	 */
	protected static final int REQUEST_PICK_GROUP = 0;
	
	private String token;
	private String user_id;
	private ConnectionDetector cd;
	/**
	 * Comma-separated group ids sent with the repost; postToGroupName holds the matching names for
	 * display; both are null until a pick succeeds.
	 */
	private String postToGroup;
	private String postToGroupName;
	private boolean cancel;
	private String newsfeed_id;
	private SharedPreferences pref;
	private RepostNewsfeedAsyncTask repostNewFeedTask;
	private String from_group_id;
	private String from_group_name;
	protected ImageButton mSelecteGroupButton;
	protected TextView mSelectGroupField;
	protected ImageButton mPostButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repost);
		// setup gema pref
		pref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		// -- get shared prefs variable
		this.token = pref.getString("token", "");
		// Both default to "" when nothing is stored; they are sent as the repost credentials.
		this.user_id = pref.getString("user_id", "");

		Intent intent = getIntent();		

		cd = new ConnectionDetector(this);
		// The source group id and name are passed on to the picker.
		this.newsfeed_id = intent.getStringExtra("newsfeed_id");
		this.from_group_id = intent.getStringExtra("group_id");
		this.from_group_name = intent.getStringExtra("group_name");
		
		mSelectGroupField = (TextView) findViewById(R.id.txtGroup);
		mSelecteGroupButton = (ImageButton) findViewById(R.id.btnSelectGroup);
		mPostButton = (ImageButton) findViewById(R.id.btnPost);
		
		// Both the text field and the button open the group picker.
		mSelectGroupField.setOnClickListener(selectGroupOnClick);
		mSelecteGroupButton.setOnClickListener(selectGroupOnClick);
		mPostButton.setOnClickListener(postOnClick);
		
		setupActionBar();
	}

	
	OnClickListener selectGroupOnClick  = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(cd.isConnectingToInternet()) {
				Intent intent = new Intent(RepostActivity.this, PickGroupActivity.class);
				// Tells the picker it serves a repost and passes the source group.
				intent.putExtra("action", "repost");
				intent.putExtra("group_id", from_group_id);
				intent.putExtra("group_name", from_group_name);
				startActivityForResult(intent,REQUEST_PICK_GROUP);			
			} else {
				toastNoNetwork();
			}
		}
		
	};
	
	OnClickListener postOnClick  = new OnClickListener() {

		@Override
		public void onClick(View v) {
			cancel = false;
			String selected_group_post = mSelectGroupField.getText().toString();
			
			View focusView = null;
			
			// Checks the displayed names, which onActivityResult fills from postToGroupName.
			if(TextUtils.isEmpty(selected_group_post)) {
				cancel = true;
				mSelectGroupField.setError(getString(R.string.error_empty));
				focusView  = mSelectGroupField;
			} 
			
			if(cancel) {
				// focusView is non-null here, since cancel is only set together with it.
				focusView.requestFocus();
			} else {
				if(cd.isConnectingToInternet()) {
					// do post
					doRePost();
				} else {
					toastNoNetwork();
				}
			}
		}
	};	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result  = false;
	    switch (item.getItemId()) {
	        // The up button returns RESULT_CANCELED to the caller.
	        case android.R.id.home:
	            // app icon in action bar clicked; go back
	        	 setResult(Activity.RESULT_CANCELED);
	        	 finish();
	            result = true;
	            break;
	        default:
	            result =  super.onOptionsItemSelected(item);
	    }
	    return result ;
	}
	
	public void toastNoNetwork() {
		// no connection
		Toast.makeText(this, "No internet connection available", Toast.LENGTH_SHORT).show();
	}

	/**
	 * The response is logged. RESULT_OK is set and the activity finishes only when the repost was
	 * made; otherwise the reason is shown and the screen stays open.
	 */
	private void doRePost() {
		repostNewFeedTask = new RepostNewsfeedAsyncTask(this);
		// Order is class, action, user id, token, newsfeed id, comma-separated target group ids.
		repostNewFeedTask.execute(new String[] { _CLASS, _ACTION, user_id, token, newsfeed_id, postToGroup});
		new Thread(new Runnable() {
			public void run() {
				JSONObject response = null;
				try {
					// Blocks this worker thread; if get() throws, response stays null and takes
					// the failure branch.
					response = repostNewFeedTask.get();
					Log.i(TAG, "response: " + response );
				} catch (InterruptedException e) {
					Log.e(TAG, "Exception caught!", e);
				} catch (ExecutionException e) {
					Log.e(TAG, "Exception caught!", e);
				}
				// optString gives "" for a missing key, so a response without err_no counts as
				// failure without throwing.
				if (response != null && response.optString("err_no").equals("0")) {
					setResult(RESULT_OK);
					finish();
				} else {
					// A null response gets a fixed message; otherwise the server's "err_msg" is
					// shown.
					final String err_msg = response == null ? "Internet connection not stable"
							: response.optString("err_msg");
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(RepostActivity.this, err_msg, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Turns on the up affordance, whose clicks arrive as android.R.id.home in
	 * onOptionsItemSelected.
	 */
	private void setupActionBar() {
		// enable home as 'up' action
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	

	//
	// used to retrieve full path
	//
	public String getPath(Uri uri) {
		// Returns the DATA column of the first row for the uri.
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString( column_index);
	}
	
	@Override 
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
		switch( requestCode) {
			case REQUEST_PICK_GROUP:
				if(resultCode == RESULT_OK) {
					// Reset before joining, so a new pick replaces the earlier selection instead
					// of appending to it.
					postToGroup = "";
					postToGroupName = "";
					String selected_group = data.getStringExtra("selected_group");
					try {
						// For example,
						// [{"group_id":"3","group_name":"A"},{"group_id":"7","group_name":"B"}]
						// gives postToGroup "3, 7" and the field text "A, B".
						JSONArray selectedGroupJSONArray = new JSONArray(selected_group);	
						for(int i=0; i<selectedGroupJSONArray.length(); i++) {
							JSONObject group = selectedGroupJSONArray.getJSONObject(i);
							if(i == 0) {
								postToGroup += group.getString("group_id");
								postToGroupName += group.getString("group_name");
							} else {
								postToGroup += (", " + group.getString("group_id"));
								postToGroupName += (", " + group.getString("group_name"));
							}
						}
						
						mSelectGroupField.setText(postToGroupName);
						Log.i(TAG, "postToGroup: "+postToGroup);
					} catch (JSONException e) {
						// A parse error partway through leaves the partly joined strings and does
						// not update the field.
						Log.e(TAG, "Exception Caught! " + e.getMessage(), e);
					}					
				}
				break;
		}
	}
	
	
	/**
	 * Looks up the DATA path for the intent's uri and decodes it with decodeFile, which gives null
	 * for an undecodable file.
	 */
	public static Bitmap getBitmapFromCameraData(Intent data, Context context) {
		Uri selectedImage = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = context.getContentResolver().query(selectedImage,
				filePathColumn, null, null, null);
		cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String picturePath = cursor.getString(columnIndex);
		cursor.close();

		Bitmap bitmap = BitmapFactory.decodeFile(picturePath);

		return bitmap;

	}
}
