/*
 * Lets the user post a traffic report at the position passed in the starting intent's "longitude"
 * and "lattitude" extras. On start it fetches traffic categories on a worker thread and fills the
 * category spinner on the UI thread. Each category choice fetches that category's statuses into
 * the second spinner, and the chosen ids are kept in tCategoryID and tStatusID. The post button
 * sends the user id, token, both ids and the coordinates, then a worker thread waits for the reply
 * and hands the outcome back to the UI thread. The cancel flag blocks posting while a post is
 * pending or after the category spinner reports no selection.
 */
package com.dormelio.gema;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.dormelio.gema.adapter.CustomAdapterTrafficCategory;
import com.dormelio.gema.adapter.CustomAdapterTrafficStatus;
import com.dormelio.gema.model.TrafficCategory;
import com.dormelio.gema.model.TrafficStatus;
import com.dormelio.gema.task.TrafficCategoryAsyncTask;
import com.dormelio.gema.task.TrafficCreateAsyncTask;
import com.dormelio.gema.task.TrafficStatusAsyncTask;
import com.dormelio.gema.util.AlertDialogManager;
import com.dormelio.gema.util.ConnectionDetector;
import com.dormelio.gema.util.ImageLoader;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostTrafficActivity extends Activity {
	//logcat tag
	protected static final String TAG = PostTrafficActivity.class.getSimpleName();
	
	protected static final String _CLASS = "traffic";
	protected static final String _ACTION = "create";
	
	//traffic category async task
	protected static final String _CLASS_TCAT = "data";
	/**
	 * Each task gets a class/action pair as its first two parameters; this pair asks for the
	 * category list.
	 */
	protected static final String _ACTION_TCAT = "traffic_category";
	private TrafficCategoryAsyncTask trafficCategoryTask;
		
	//traffic status async task
	protected static final String _CLASS_TSTAT = "data";
	protected static final String _ACTION_TSTAT = "traffic_status";
	private TrafficStatusAsyncTask trafficStatusTask;
		
	//traffic create async task
	protected static final String _CLASS_TCREATE = "traffic";
	protected static final String _ACTION_TCREATE = "create";
	private TrafficCreateAsyncTask trafficCreateTask;
	
	//traffic status request
	private static final int REQUEST_ADD_STATUS = 1;
	
	//user data
	private String user_id;
	private String token;
	
	/**
	 * Set on the worker thread when a post reply carries err_no "205", then read on the UI thread
	 * to send the user to login.
	 */
	private boolean isTokenExpired;
 	private ConnectionDetector cd;
 	private AlertDialogManager alert;
	
 	//reading from request intent
	private double longitude;
	/**
	 * Filled from the intent extra spelled the same way; 0 when the extra is absent.
	 */
	private double lattitude;
	
	private ImageLoader imageLoader;
	private ArrayList<ImageView> trafficCategoryIV;
	
	private SharedPreferences pref;
		
	/*
	 * view reference
	 */
	private LinearLayout mCategoryLayout;
	private LinearLayout mStatusLayout;
	private Spinner mTrafficCategorySpinner;
	private Spinner mTrafficStatusSpinner;
	private Button mPostTrafficButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_traffic);
		
		// user_id and token fall back to empty strings when not stored, and are then sent as such.
		pref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		user_id = pref.getString("user_id", "");
		token = pref.getString("token", "");
		
		isTokenExpired =false;
		
		imageLoader = new ImageLoader(this);
		
		//get view ref
		mPostTrafficButton = (Button)findViewById(R.id.btnPostTraffic);
		mTrafficCategorySpinner = (Spinner)findViewById(R.id.spinnerTrafficCategory);
		mTrafficStatusSpinner = (Spinner)findViewById(R.id.spinnerTrafficStatus);
		mCategoryLayout= (LinearLayout)findViewById(R.id.trafficCatLayout);
		mStatusLayout=(LinearLayout)findViewById(R.id.trafficStatLayout);
			
		//create connection detector
		cd = new ConnectionDetector(this);
				
		mPostTrafficButton.setOnClickListener(postOnClick);
		
		//read longitude and lattitude from the request intent
		Intent intent = getIntent();
		longitude = intent.getDoubleExtra("longitude", 0);
		lattitude = intent.getDoubleExtra("lattitude", 0);
		Log.i(TAG, "long: "+longitude+" lat: "+lattitude);
		
		// Must be set before loadTrafficCategory, because both spinner adapters are built with it.
		res = getResources();
		
		//attaching spinner listener
		mTrafficCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){	
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// position indexes trafficCategoryList, the same list handed to the category
				// adapter, so the id matches the shown row.
				String category = trafficCategoryList.get(position).getId();
				tCategoryID = category;
				// A status of the previous category does not belong to this one.
				tStatusID = null;
				loadTrafficStatus(category);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Blocks the post button; only a failed post reply sets cancel back to false.
				cancel = true;
			}	
		});
		
		mTrafficStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// tStatusID is null from a category change until a status has been selected, and it
				// is sent in that state. The status is read from the list the spinner shows.
				tStatusID = ((TrafficStatus) parent.getItemAtPosition(position)).getStatusId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			
			}

		});
		
		// Listeners are attached first, so a selection the spinner reports once its adapter is set
		// reaches them and starts the first status load.
		loadTrafficCategory();
		
		setupActionBar();
	}
	
	View.OnClickListener postOnClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// While cancel is true, the post button does nothing. It is also true while a post is on
			// its way, so a second tap sends nothing.
			if(!cancel){
				if(cd.isConnectingToInternet()){
					cancel = true;
					trafficCreateTask = new TrafficCreateAsyncTask(PostTrafficActivity.this);
					// Parameter order is class, action, user id, token, category id, status id,
					// longitude, latitude; for example 106.8 is sent as "106.8", and a missing
					// extra as "0.0".
					trafficCreateTask.execute(
								_CLASS_TCREATE,
								_ACTION_TCREATE,
								user_id,
								token,
								tCategoryID,
								tStatusID,
								Double.toString(longitude),
								Double.toString(lattitude));
					
					Thread mThread = new Thread(new Runnable(){
						@Override
						public void run(){
							try {
								// get() blocks this worker thread, not the UI thread, until the
								// create task ends.
								tCreateResponse = trafficCreateTask.get();
								Log.i(TAG, "create: "+tCreateResponse.toString(4));
								// err_no "0" is success: the caller gets RESULT_OK and the
								// activity finishes, but the UI runnable below still runs and
								// shows the success toast.
								if(tCreateResponse.getString("err_no").equals("0")){
									setResult(Activity.RESULT_OK);
									finish();
								}else if(tCreateResponse.getString("err_no").equals("205")){
									isTokenExpired = true;
								}
							} catch (InterruptedException e) {
								Log.e(TAG, "Exception caught: "+e.getMessage(), e);
							} catch (ExecutionException e) {
								Log.e(TAG, "Exception caught: "+e.getMessage(), e);
							} catch (JSONException e) {
								Log.e(TAG, "Exception caught: "+e.getMessage(), e);
							}		
							// Toasts, preference writes and starting activities are posted back to
							// the UI thread from here.
							runOnUiThread(new Runnable(){
								public void run() {
									if(isTokenExpired){
										Toast.makeText(PostTrafficActivity.this, "Session Expired", Toast.LENGTH_SHORT).show();
										// Clearing isLogin and committing before leaving makes the
										// login state stored when LoginActivity starts.
										SharedPreferences.Editor editor= pref.edit();
										editor.putBoolean("isLogin", false);
										editor.commit();
										finish();
										Intent i  = new Intent(PostTrafficActivity.this,LoginActivity.class);
										// NEW_TASK with CLEAR_TASK drops the existing back stack,
										// so login becomes the only screen.
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							            startActivity(i);
									}else if(tCreateResponse != null && tCreateResponse.optString("err_no").equals("0")){
										// Uses the application context because the activity has
										// already been asked to finish on success.
										Toast.makeText(getApplicationContext(), "Success post traffic ", Toast.LENGTH_SHORT).show();
									}else{
										Toast.makeText(PostTrafficActivity.this, "Failed. Please try again", Toast.LENGTH_SHORT).show();
										// Only this branch re-enables posting; success and session
										// expiry leave the button blocked while the activity
										// closes.
										cancel = false;
									}
								}
							});
						}
					});
					mThread.start();
				}else{
					toastNoNetwork();
				}
			}
		}
	};
	
	/*
	 * spinner traffic category
	 */
	private Resources res;
	private CustomAdapterTrafficCategory adapterTrafCat;
	private ArrayList<TrafficCategory> trafficCategoryList;
	private JSONArray mTrafficCategoryJSONArr;
	/**
	 * Starts false, so posting is allowed until a post is in flight or the category spinner
	 * reports nothing selected.
	 */
	private boolean cancel;
	private JSONObject tCatResponse;
	private JSONObject tCreateResponse;
	
	/*
	 * load spinner traffic category
	 */
	public void loadTrafficCategory(){
		// Only the category load checks connectivity; loadTrafficStatus does not.
		if(cd.isConnectingToInternet()){
			trafficCategoryIV = new ArrayList<ImageView>();
			trafficCategoryList = new ArrayList<TrafficCategory>();

			//executing traffic category task
			trafficCategoryTask = new TrafficCategoryAsyncTask(this);
			// Runs asynchronously; the worker thread below waits on its result.
			trafficCategoryTask.execute(
							_CLASS_TCAT,
							_ACTION_TCAT);
			
			Thread mThread = new Thread(new Runnable(){
				@Override
				public void run(){
					//traffic category http response
					try {
						tCatResponse = trafficCategoryTask.get();
						Log.i(TAG, "cat: "+tCatResponse.toString(3));
						// Any err_no other than "0" leaves the list empty; a JSON error midway
						// leaves the entries parsed so far.
						if(tCatResponse.getString("err_no").equals("0")){
							//traffic category list array
							mTrafficCategoryJSONArr = tCatResponse.getJSONArray("data");
								
							// Each element must have traffic_cat_id, traffic_cat_name and icon, or
							// getString throws and parsing stops at that element.
							for(int i=0; i<mTrafficCategoryJSONArr.length(); i++){
								JSONObject temp = mTrafficCategoryJSONArr.getJSONObject(i);
								//read traffic category attribut from response
								String traffic_cat_id = temp.getString("traffic_cat_id");
								String traffic_cat_name = temp.getString("traffic_cat_name");
								String icon_url = temp.getString("icon");
								//create traffic category object
								TrafficCategory trafficCategory = new TrafficCategory(traffic_cat_id, traffic_cat_name, icon_url);
								//add traffic category object to traffic category list
								trafficCategoryList.add(trafficCategory);
							}
						}
					} catch (InterruptedException e) {
						Log.e(TAG, "Exception caught: "+e.getMessage(), e);
					} catch (ExecutionException e) {
						Log.e(TAG, "Exception caught: "+e.getMessage(), e);
					} catch (JSONException e) {
						Log.e(TAG, "Exception caught: "+e.getMessage(), e);
					}
					// The adapter is set even when the list is empty, so the spinner gets an
					// adapter after every attempt that reaches this point.
					runOnUiThread(new Runnable(){
						public void run() {
							adapterTrafCat = new CustomAdapterTrafficCategory(PostTrafficActivity.this, R.id.spinnerTrafficCategory, trafficCategoryList, res);
							mTrafficCategorySpinner.setAdapter(adapterTrafCat);
						}
					});
				}
			});
			mThread.start();
		}else{
			// get error dialog builder
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			
			//set title
			alertDialogBuilder.setTitle("Failed!");
			
			//set message
			alertDialogBuilder.setMessage("No internet connection available" + "\n" + "Please try again!")
				.setCancelable(false)
				.setPositiveButton("Retry",
						new DialogInterface.OnClickListener() {
					// The dialog cannot be dismissed, so Retry is the way forward; it checks
					// connectivity again and may show this dialog once more.
					public void onClick(DialogInterface dialog, int id) {
						// Retry...
						loadTrafficCategory();
					}
				});
			
			// get alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			
			// show alert dialog
			alertDialog.show();
		}
	}
	
	/*
	 * spinner traffic status
	 */
	private CustomAdapterTrafficStatus adapterTrafStat;
	private ArrayList<TrafficStatus> trafficStatusList;
	private String tCategoryID;
	private String tStatusID;
	
	/*
	 * load spinner traffic status
	 */
	public void loadTrafficStatus(String category){
		// A fresh list on each call, so a list already given to an adapter by an earlier load is
		// not changed.
		trafficStatusList = new ArrayList<TrafficStatus>();
	
		trafficStatusTask = new TrafficStatusAsyncTask(PostTrafficActivity.this);
		// The category id is the third parameter, after the class/action pair.
		trafficStatusTask.execute(
				_CLASS_TSTAT,
				_ACTION_TSTAT,
				category);
		
		Thread mThread = new Thread(new Runnable(){
			// This load's own task, list and reply, so a load for a category picked meanwhile
			// does not mix into them.
			private final TrafficStatusAsyncTask task = trafficStatusTask;
			private final ArrayList<TrafficStatus> list = trafficStatusList;
			private JSONObject tStatResponse;
			private JSONArray mTrafficStatusJSONArr;

			@Override
			public void run(){
				//traffic status http response
				try {
					tStatResponse = task.get();
					// A reply without err_no "0" leaves the status list empty, so the spinner
					// shows no statuses.
					if(tStatResponse.getString("err_no").equals("0")){
						//traffic status list array
						mTrafficStatusJSONArr = tStatResponse.getJSONArray("data");
							
						for(int i=0; i<mTrafficStatusJSONArr.length(); i++){
							JSONObject temp = mTrafficStatusJSONArr.getJSONObject(i);
							//read traffic status attribut from response
							String traffic_stat_id = temp.getString("traffic_status_id");
							String traffic_stat_name = temp.getString("traffic_status_name");
							String traffic_stat_msg = temp.getString("traffic_status_msg");
							String traffic_cat_name = temp.getString("traffic_cat_name");
							String icon_url = temp.getString("icon");
							//create traffic status object
							TrafficStatus trafficStatus = new TrafficStatus(traffic_stat_id, traffic_stat_name,traffic_cat_name,icon_url,traffic_stat_msg);
							//add traffic status object to traffic status list
							list.add(trafficStatus);		
						}
					}
				} catch (InterruptedException e) {
					Log.e(TAG, "Exception caught: "+e.getMessage(), e);
				} catch (ExecutionException e) {
					Log.e(TAG, "Exception caught: "+e.getMessage(), e);
				} catch (JSONException e) {
					Log.e(TAG, "Exception caught: "+e.getMessage(), e);
				}
				runOnUiThread(new Runnable(){
					public void run() {
						// The status spinner's listener reads the selected TrafficStatus from this
						// adapter through getItemAtPosition.
						adapterTrafStat = new CustomAdapterTrafficStatus(PostTrafficActivity.this, R.id.spinnerTrafficStatus, list, res);
						mTrafficStatusSpinner.setAdapter(adapterTrafStat);

					}
				});

			}
		});
		mThread.start();
	}
	
	/*
	 * Set up the {@link android.app.ActionBar}.
	 */
	@SuppressLint("NewApi")
	private void setupActionBar(){
		// The home icon shows an up arrow, handled in onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// RESULT_CANCELED tells the caller nothing was posted, unlike the RESULT_OK sent
				// on a successful post.
				setResult(Activity.RESULT_CANCELED);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	//no network message toaster
	public void toastNoNetwork(){
		// Shown when the post button is tapped without a connection; the category load uses a
		// retry dialog instead.
		Toast.makeText(this, "No internet connection available", Toast.LENGTH_SHORT).show();
	}
}
