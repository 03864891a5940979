/*
 * Shows one traffic report with its current status and the status posts made on it, and lets the
 * user post a new status chosen from a spinner. onCreate reads the user id and token from the
 * preferences and the report and category ids from the intent, then starts two loads if online.
 * Each load runs an AsyncTask and blocks a plain thread on its get(), fills fields from the JSON
 * reply, and then posts a runnable to the UI thread that builds views from those fields.
 * Submitting follows the same pattern to add a status, and the screen closes on success.
 */
package com.dormelio.gema;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelio.gema.adapter.CustomAdapterTrafficStatus;
import com.dormelio.gema.model.Traffic;
import com.dormelio.gema.model.TrafficStatus;
import com.dormelio.gema.model.TrafficStatusPost;
import com.dormelio.gema.task.TrafficDetailAsyncTask;
import com.dormelio.gema.task.TrafficStatusAsyncTask;
import com.dormelio.gema.task.TrafficStatusCreateAsyncTask;
import com.dormelio.gema.util.ConnectionDetector;
import com.dormelio.gema.util.ImageLoader;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrafficDetailsActivity extends Activity {
	// Class/action for traffic detail;
	protected final String _CLASS = "traffic";
	/**
	 * Each class and action pair is sent as the first two task arguments, ahead of the request's
	 * own values.
	 */
	protected final String _ACTION = "get_status";
	
	// Class/action for traffic status;
	protected final String _CLASS_STAT = "data";
	protected final String _ACTION_STAT = "traffic_status";
	protected static final String _CLASS_TSTAT = "data";
	protected static final String _ACTION_TSTAT = "traffic_status";
	
	// Class/action for adding traffic status;
	protected final String _CLASS_ADD_STAT = "traffic";
	protected final String _ACTION_ADD_STAT = "add_status";
	
	// UI elements
	private Spinner mTrafficStatusSpinner;
	private ImageView mCurrentTrafficStatusImageView;
	private TextView mCurrentTrafficUserTextView;
	private LinearLayout mListStatusLayout;
	private LinearLayout mSelectTrafficStatusLayout;
	private TextView mEmptyTextView;
	private Button mSubmitButton;
	
	// Shared Pref
	private SharedPreferences pref;
	
	// Connection detector
	ConnectionDetector cd;
	
	// Adapter
	CustomAdapterTrafficStatus adapterTrafStat;

	/**
	 * These come from the intent extras "traffic_id" and "category_id", and a missing extra leaves
	 * them null.
	 */
	private String traffic_id;
	private String traffic_cat_id;
	/**
	 * user_id and token default to an empty string when the preferences hold none, and are sent
	 * unchanged in the detail and add requests.
	 */
	private String user_id;
	private String token;
	
	private JSONObject jsonStatResponse;
	private JSONObject jsonGetTStatResponse;
	
	private ArrayList<TrafficStatus> trafficStatusList;
	
	private Traffic currentTraffic;
	/**
	 * Filled on a worker thread and read only in the UI runnable posted after it, so rows are
	 * built from a finished list.
	 */
	private ArrayList<TrafficStatusPost> mListTrafficStatPost;
	
	private ImageLoader imageLoader;
	private Resources res;
	
	// async task
	private TrafficStatusAsyncTask trafficStatusTask;
	private TrafficDetailAsyncTask trafficDetailTask;
	private TrafficStatusCreateAsyncTask addStatusTask;
	
	// bool
	boolean isStatusEmpty;
	boolean isCancel;
	protected static final String TAG = TrafficDetailsActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.cd = new ConnectionDetector(TrafficDetailsActivity.this);
        
        setContentView(R.layout.activity_traffic_details);
        
        pref = this.getSharedPreferences(this.getString(R.string.preference_file_key), MODE_PRIVATE);
        user_id = pref.getString("user_id", "");
		token = pref.getString("token", "");
		
		Intent intent = getIntent();
		traffic_id = intent.getStringExtra("traffic_id");
		traffic_cat_id = intent.getStringExtra("category_id");
        
        imageLoader = new ImageLoader(this);
        
		mTrafficStatusSpinner = (Spinner)findViewById(R.id.spinnerTrafficStatus);
		mCurrentTrafficStatusImageView = (ImageView)findViewById(R.id.statusImageView);
		mCurrentTrafficUserTextView = (TextView)findViewById(R.id.nameTextView);
		mListStatusLayout = (LinearLayout)findViewById(R.id.statusList);
		mSelectTrafficStatusLayout = (LinearLayout)findViewById(R.id.statusSelect);
		mSubmitButton = (Button)findViewById(R.id.submitButton);
		mEmptyTextView = (TextView)findViewById(R.id.emptyStatus);
		
		mSubmitButton.setOnClickListener(submitOnClick);
		
		res = getResources();
        
        // When offline, neither load runs, so the spinner gets no adapter and the report area
        // stays empty.
        if(cd.isConnectingToInternet())
        {
        	loadTrafficStatus();
        	loadTrafficStatus(traffic_cat_id);
        } else {
			toastNoNetwork();
		}
        
	}
	
	public void toastNoNetwork() {
		Toast.makeText(this, "No internet connection available", Toast.LENGTH_SHORT).show();
		
	}
	
	/**
	 * Fills the spinner with the status choices for one category, in the order of the reply.
	 */
	public void loadTrafficStatus(String category) {
		
		// A new list is made on each call. If err_no is not "0" or parsing fails, the spinner
		// still gets an adapter, holding no entries or only those read before the error.
		trafficStatusList = new ArrayList<TrafficStatus>();
		
		trafficStatusTask = new TrafficStatusAsyncTask(TrafficDetailsActivity.this);
		trafficStatusTask.execute(new String[]{
				_CLASS_STAT,
				_ACTION_STAT,
				category
			}
		);
		
		(new Thread(new Runnable(){
			JSONObject tStatResponse;
			private JSONArray mTrafficStatusJSONArr;
			
			@Override
			public void run() {
				try {
					// get() blocks this worker thread, not the UI thread, until the AsyncTask
					// finishes.
					tStatResponse = trafficStatusTask.get();
					if(tStatResponse.getString("err_no").equals("0"))
					{
						mTrafficStatusJSONArr = tStatResponse.getJSONArray("data");
						for(int i=0;i<mTrafficStatusJSONArr.length();i++)
						{
							JSONObject temp = mTrafficStatusJSONArr.getJSONObject(i);
							
							String traffic_stat_id = temp.getString("traffic_status_id");
							String traffic_stat_name = temp.getString("traffic_status_name");
							String traffic_stat_msg = temp.getString("traffic_status_msg");
							
							String traffic_cat_name = temp.getString("traffic_cat_name");

							String icon_url = temp.getString("icon");
							
							TrafficStatus trafficStatus = new TrafficStatus(traffic_stat_id, traffic_stat_name, traffic_cat_name, icon_url, traffic_stat_msg);
							trafficStatusList.add(trafficStatus);
						}
					}
				} catch (InterruptedException e) {
					Log.e(TAG, "Exception caught: "+e.getMessage(),e);
				} catch (ExecutionException e) {
					Log.e(TAG, "Exception caught: "+e.getMessage(),e);
				} catch (JSONException e) {
					Log.e(TAG, "Exception caught: "+e.getMessage(),e);
				}
				
				// Views may only be touched on the UI thread, so the adapter is built there once
				// the list is complete.
				TrafficDetailsActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						adapterTrafStat = new CustomAdapterTrafficStatus(TrafficDetailsActivity.this, 
								R.id.spinnerTrafficCategory, trafficStatusList, res);
						mTrafficStatusSpinner.setAdapter(adapterTrafStat);
					}
				});
			}
		})).start();
	}
	
	private void loadTrafficStatus() {
		isStatusEmpty = false;
		mListTrafficStatPost = new ArrayList<TrafficStatusPost>();
		
		trafficDetailTask = new TrafficDetailAsyncTask(TrafficDetailsActivity.this);
		trafficDetailTask.execute(new String[]{
				_CLASS,
				_ACTION,
				user_id,
				token,
				traffic_id
			}
		);
		
		(new Thread(new Runnable(){
			
			@Override
			public void run() {
				try {
					jsonGetTStatResponse = trafficDetailTask.get();
					// A reply without a "traffic" object throws here, before currentTraffic is
					// assigned.
					JSONObject trafficDetail = jsonGetTStatResponse.getJSONObject("traffic");
					
					currentTraffic = new Traffic();
					currentTraffic.setId(trafficDetail.getString("traffic_id"));
					currentTraffic.setDate(trafficDetail.getString("traffic_date"));
					currentTraffic.setNip(trafficDetail.getString("nip"));
					currentTraffic.setName(trafficDetail.getString("name"));
					currentTraffic.setPhotoURL(trafficDetail.getString("photo"));
					currentTraffic.setLongitude(trafficDetail.getString("longitude"));
					currentTraffic.setLattitude(trafficDetail.getString("lattitude"));
					currentTraffic.setCategoryName(trafficDetail.getString("category_name"));
					currentTraffic.setCategoryIcon(trafficDetail.getString("category_icon"));
					currentTraffic.setStatusName(trafficDetail.getString("status_name"));
					currentTraffic.setStatusIcon(trafficDetail.getString("status_icon"));
					currentTraffic.setStatusMessage(trafficDetail.getString("status_message"));
					
					Log.i(TAG, "status : "+jsonGetTStatResponse.toString(4));
					// isNull is true both for a JSON null and for a missing "status" key, so
					// either case marks the list as empty and shows the empty text.
					if (jsonGetTStatResponse.isNull("status"))
						isStatusEmpty = true;
					else {
						JSONArray traffiStatusArr = jsonGetTStatResponse.getJSONArray("status");
						Log.i(TAG, "status : "+jsonGetTStatResponse.toString(4));
						for (int i=0; i<traffiStatusArr.length(); i++) {
							JSONObject statusTemp = traffiStatusArr.getJSONObject(i);
							
							TrafficStatusPost statusPost = new TrafficStatusPost();
							statusPost.setUserId(statusTemp.getString("user_id"));
							statusPost.setNip(statusTemp.getString("nip"));
							statusPost.setName(statusTemp.getString("name"));
							statusPost.setPhotoURL(statusTemp.getString("photo"));
							statusPost.setStatusId(statusTemp.getString("status_id"));
							statusPost.setStatusDate(statusTemp.getString("status_date"));
							statusPost.setStatusName(statusTemp.getString("status_name"));
							statusPost.setStatusIcon(statusTemp.getString("status_icon"));
							statusPost.setStatusMessage(statusTemp.getString("status_message"));
							
							mListTrafficStatPost.add(statusPost);
						}
					}
				} catch (InterruptedException e) {
					Log.e(TAG, "Exception caught! "+e.getMessage(), e);
				} catch (ExecutionException e) {
					Log.e(TAG, "Exception caught! "+e.getMessage(), e);
				} catch (JSONException e) {
					Log.e(TAG, "Exception caught! "+e.getMessage(), e);
				}
				
				TrafficDetailsActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						// currentTraffic stays null when the request failed or its reply had no report.
						if (currentTraffic == null) {
							Toast.makeText(TrafficDetailsActivity.this, "Failed. Please try again", Toast.LENGTH_SHORT).show();
							return;
						}
						imageLoader.DisplayImage(currentTraffic.getStatusIcon(), mCurrentTrafficStatusImageView);
						mCurrentTrafficUserTextView.setText(currentTraffic.getName());
						
						if (isStatusEmpty)
							mEmptyTextView.setVisibility(View.VISIBLE);
						
						// Each post becomes one inflated row appended to the status layout, in
						// reply order. Nothing clears rows that were added before.
						for (int j=0; j<mListTrafficStatPost.size(); j++) {
							TrafficStatusPost tempStatusPost = mListTrafficStatPost.get(j);
							
							View view = getLayoutInflater().inflate(R.layout.list_item_traffic_status, null);
							ImageView imageStatus = (ImageView)view.findViewById(R.id.statusImageView);
							TextView authorName = (TextView)view.findViewById(R.id.nameTextView);
	
							imageLoader.DisplayImage(tempStatusPost.getStatusIcon(), imageStatus);
							authorName.setText(tempStatusPost.getName());
							
							mListStatusLayout.addView(view);
						}
					}
				});
				
				
			}
		})).start();
	}
	
	View.OnClickListener submitOnClick = new View.OnClickListener() {
		public void onClick(View v) {
		  	// Connectivity is checked again on each tap, because it may have changed since
		  	// onCreate.
		  	if(cd.isConnectingToInternet())
		  	{
		  		addTrafficStatus();
		  	} else {
		  		toastNoNetwork();
		  	}
		}
	};
	
	private void addTrafficStatus() {
		// Reset per submit. It is set to true when the server replies with a non-zero err_no or the
		// reply cannot be had or read.
		isCancel = false;
		// The status is read from the spinner's own adapter. There is none selected when the screen
		// opened offline or the category has no statuses, and then there is nothing to submit.
		TrafficStatus status = (TrafficStatus) mTrafficStatusSpinner.getSelectedItem();
		if (status == null) {
			return;
		}
		String traffic_status_id = status.getStatusId();
		
		addStatusTask = new TrafficStatusCreateAsyncTask(TrafficDetailsActivity.this);
		addStatusTask.execute(new String[]{
				_CLASS_ADD_STAT,
				_ACTION_ADD_STAT,
				user_id,
				token,
				traffic_id,
				traffic_status_id
			}
		);
		
		(new Thread(new Runnable(){
			
			@Override
			public void run() {
				try {
					JSONObject jsonResponse = addStatusTask.get();
					Log.i(TAG, jsonResponse.toString(3));
					// When err_no is "0" the activity is finished right here. isCancel stays
					// false, so the UI step below also shows the success toast and sets RESULT_OK.
					if(jsonResponse.getString("err_no").equals("0"))
					{
						TrafficDetailsActivity.this.finish();
					} else {
						isCancel = true;
					}
					
				} catch (InterruptedException e) {
					isCancel = true;
					e.printStackTrace();
				} catch (ExecutionException e) {
					isCancel = true;
					e.printStackTrace();
				} catch (JSONException e) {
					isCancel = true;
					e.printStackTrace();
				}
				
				TrafficDetailsActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						if(isCancel)
						{
							Toast.makeText(TrafficDetailsActivity.this, "Failed. Please try again", Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(TrafficDetailsActivity.this, "Success add status", Toast.LENGTH_SHORT).show();
							// RESULT_OK lets the activity that started this screen know that a
							// status was added.
							TrafficDetailsActivity.this.setResult(Activity.RESULT_OK);
							TrafficDetailsActivity.this.finish();
						}
					}

				});
			}
		})).start();
	}
}
