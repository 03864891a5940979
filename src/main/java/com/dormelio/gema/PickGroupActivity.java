/*
 * Shows the user's groups as a multi-choice list and returns the checked ones to the caller as a
 * JSON string. Each onResume reads user_id and token from shared preferences and starts
 * GetUserGroupAsyncTask. A background thread waits for its result, fills the parallel group_id,
 * group_name and group_type lists, then switches to the UI thread to bind the names or show the
 * empty view. onListItemClick keeps selected_group_id and selected_group_name in step with the
 * checked rows, and the done action packs them into the "selected_group" extra with RESULT_OK. An
 * err_no of "205" instead clears the login flag and sends the user to LoginActivity.
 */
package com.dormelio.gema;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelio.gema.task.GetUserGroupAsyncTask;
import com.dormelio.gema.util.AlertDialogManager;
import com.dormelio.gema.util.ConnectionDetector;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickGroupActivity extends ListActivity {
	
	public static final String TAG = PickGroupActivity.class.getSimpleName();
	/**
	 * Same value, 3, as the request code PostActivity uses to start this screen.
	 */
	static final int REQUEST_PICK_GROUP = 3;
	
	/**
	 * With "repost", the group whose id equals fromGroupId is left out of the list. Any other
	 * value lists every group whose type is not "default".
	 */
	private String action;
	private String fromGroupId;
	private String fromActivity;
	protected SharedPreferences pref;
	protected String user_id;
	protected String token;
	private String err_no, err_msg;
	private GetUserGroupAsyncTask getJoinedGroup;
	protected static final String _CLASS = "user";
	protected static final String _ACTION = "data_group";
	/**
	 * group_id, group_name and group_type are parallel: index i in each describes list row i.
	 */
	private ArrayList<String> group_name;
	private ArrayList<String> group_id;
	private ArrayList<String> group_type;
	/**
	 * selected_group_id and selected_group_name are parallel to each other and kept in the order
	 * the rows were checked.
	 */
	private ArrayList<String> selected_group_id;
	private ArrayList<String> selected_group_name;
	private JSONObject joinedGroupsJSONResponse;
	private JSONArray joinedGroupsJSONArr;
	private TextView mEmptyView;
	ConnectionDetector cd;
	private AlertDialogManager alert;
	/**
	 * Set on the worker thread and read afterwards in the runnable posted to the UI thread.
	 */
	private boolean isTokenExpired = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_group);
		setupActionBar();
		cd = new ConnectionDetector(this);
		Intent intent = getIntent();
		action = intent.getStringExtra("action");
		fromGroupId = intent.getStringExtra("group_id");
		fromActivity = intent.getStringExtra("fromActivity");
		mEmptyView = (TextView) findViewById(R.id.emptyView);
		// Multiple choice makes the list track a checked state per row, which onListItemClick
		// reads to decide between adding and removing.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
	}
	public void toastNoNetwork() {
		Toast.makeText(this, "No internet connection available", Toast.LENGTH_SHORT).show();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// All lists are rebuilt on every resume, so coming back to this screen reloads the groups
		// and empties the selection.
		selected_group_id= new ArrayList<String>();
		selected_group_name= new ArrayList<String>();
		group_id = new ArrayList<String>();
		group_name = new ArrayList<String>();
		group_type = new ArrayList<String>();
		
		pref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		user_id = pref.getString("user_id", "");
		token = pref.getString("token", "");
	
		if (cd.isConnectingToInternet()) {
			getJoinedGroup = new GetUserGroupAsyncTask(this);
			getJoinedGroup.execute(_CLASS, _ACTION, user_id, token);
		    // get() blocks until the task finishes, so the waiting happens on its own thread
		    // rather than the UI thread.
		    Thread goForGroup = new Thread (new Runnable() {
				
				@Override
				public void run() {
					try {
						// If this throws, the error is only logged and the lists stay empty, which
						// leads to the empty view below.
						JSONObject jsonResponse = getJoinedGroup.get();
						err_no = jsonResponse.getString("err_no");
							if (err_no.equals("0")) {
								joinedGroupsJSONArr = jsonResponse.getJSONArray("data");
								for (int i = 0; i < joinedGroupsJSONArr.length(); i++) {
									JSONObject groupTemp = joinedGroupsJSONArr.getJSONObject(i);
									// Groups of type "default" are never offered.
									if (!groupTemp.getString("group_type").equals("default")) {
										// Example: in repost mode with fromGroupId "7", the group
										// "7" is skipped and all other non-default groups are
										// listed.
										if (action.equals("repost") == true) {
											if (!groupTemp.getString("group_id").equals(fromGroupId)) {
												// go to repost
												Log.i(TAG, "repost | from " + fromGroupId);
												group_id.add(groupTemp.getString("group_id"));
												group_name.add(groupTemp.getString("group_name"));
												group_type.add(groupTemp.getString("group_type"));
											}
										}else {
											Log.i(TAG, "group name " + groupTemp.getString("group_name"));
											group_id.add(groupTemp.getString("group_id"));
											group_name.add(groupTemp.getString("group_name"));
											group_type.add(groupTemp.getString("group_type"));
										}
									}
								}
							}
							else if(err_no.equals("205")) {
								err_msg = jsonResponse.getString("err_msg");
								isTokenExpired = true;
							}
					} catch (InterruptedException e) {
						Log.e(TAG, "Exception caught! " + e.getMessage(), e);
					} catch (ExecutionException e) {
						Log.e(TAG, "Exception caught! " + e.getMessage(), e);
					} catch (JSONException e) {
						Log.e(TAG, "Exception caught! " + e.getMessage(), e);
					}
				// Adapter and view changes must run on the main thread.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(isTokenExpired) {
							Toast.makeText(PickGroupActivity.this, "Session Expired", Toast.LENGTH_SHORT).show();
							
							SharedPreferences.Editor ed = pref.edit();
							ed.putBoolean("isLogin", false);
							// commit() writes the cleared flag synchronously, before the login
							// screen starts.
							ed.commit();
							PickGroupActivity.this.finish();
							Intent intent = new Intent(PickGroupActivity.this, LoginActivity.class);
							// NEW_TASK together with CLEAR_TASK drops the back stack, so Back from
							// login cannot return here.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						}
						else {
							if (group_name.size() > 0) {
								// The adapter is backed by group_name itself, so a row position is
								// also an index into group_id.
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(PickGroupActivity.this, android.R.layout.simple_list_item_checked, group_name);
								// Bind to our new adapter.
								setListAdapter(adapter);
							}
							else {
								mEmptyView.setVisibility(View.VISIBLE);
							}
						}
					}
				});		
				}
			});
		    goForGroup.start();
		}
		else {
			toastNoNetwork();
			}
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pick_group, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up leaves with RESULT_CANCELED and no extras.
			setResult(RESULT_CANCELED);
			finish();
			retVal = true;
			break;
		case R.id.done:
			try {
				// The result is an array like [{"group_id":"4","group_name":"A"}], in the order
				// the rows were checked. PostActivity parses it from the "selected_group" extra.
				JSONArray selectedGroup = new JSONArray();
				Log.i(TAG, "Selected " + selected_group_id.size());
				for (int i = 0; i < selected_group_id.size(); i++) {
					JSONObject group =  new JSONObject();
					group.put("group_id", selected_group_id.get(i));
					group.put("group_name", selected_group_name.get(i));
					selectedGroup.put(group);
				}
				Log.i(TAG, "selected_Group: " + selectedGroup.toString());

				Intent returnIntent = new Intent();
				returnIntent.putExtra("selected_group", selectedGroup.toString());
				setResult(RESULT_OK, returnIntent);
			
				finish();
			} catch (JSONException e) {
				Log.e(TAG, "Exception Caught! " + e.getMessage(), e);
			}
			retVal = true;
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Log.d(TAG, "position selected: " + position);
		// By the time this runs, the list has already toggled the row, so this is its new state.
		if (getListView().isItemChecked(position)) {
			selected_group_id.add(group_id.get(position));
			selected_group_name.add(group_name.get(position));
			// This array is built only to log the current selection.
			try {
				JSONArray selectedGroup = new JSONArray();
				for (int i = 0; i < selected_group_id.size(); i++) {
					JSONObject group =  new JSONObject();
					group.put("group_id", selected_group_id.get(i));
					group.put("group_name", selected_group_name.get(i));
					selectedGroup.put(group);
				}
				Log.i(TAG, "selected_Group: " + selectedGroup.toString());
				
			} catch (JSONException e) {
				Log.e(TAG, "Exception Caught! " + e.getMessage(), e);
			}
		}
		else {
			// remove(Object) drops the first matching value from each list, looked up by the row's
			// id and name.
			selected_group_id.remove(group_id.get(position));
			selected_group_name.remove(group_name.get(position));
			try {
				JSONArray selectedGroup = new JSONArray();
				for (int i = 0; i < selected_group_id.size(); i++) {
					JSONObject group =  new JSONObject();
					group.put("group_id", selected_group_id.get(i));
					group.put("group_name", selected_group_name.get(i));
					selectedGroup.put(group);
				}
				Log.i(TAG, "selected_Group: " + selectedGroup.toString());
				
			} catch (JSONException e) {
				Log.e(TAG, "Exception Caught! " + e.getMessage(), e);
			}
		}
	}
	

}
