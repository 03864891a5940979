/*
 * Collects an activation code, a nip and a name, checks that none is blank, and submits them
 * through ActivationAsyncTask. A background thread waits for the task's JSON reply. When err_no is
 * "0", it clears the "isFirst" preference flag and opens RegisterActivity with nip and name. Every
 * onResume also fetches the cabang list through CabangAsyncTask and stores it as a JSON string
 * under "cabangJSON" in the shared preferences. The pref and cd fields are set in onCreate, and
 * both click listeners and onResume rely on them being set.
 */
package com.dormelio.gema;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelio.gema.task.ActivationAsyncTask;
import com.dormelio.gema.task.CabangAsyncTask;
import com.dormelio.gema.util.ConnectionDetector;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivationActivity extends Activity {
	
	private EditText mActivationCodeField;
	private EditText mNipField;
	private EditText mNameField;
	private TextView mErrorText;
	
	private String input;
	private String nip;
	private String name;
	
	private ConnectionDetector cd;
	
	private JSONObject jsonResponse;
	private JSONObject cabangJSONResponse;
	private JSONArray cabangJSONArray;
	
	private Button mButtonSubmit;
	private Button mHaveAccountButton;
	
	/**
	 * Set by the submit listener's validation; it is true when at least one field was blank.
	 */
	private boolean cancel;
	private ActivationAsyncTask activationTask;
	private CabangAsyncTask cabangAsyncTask;
	
	private  SharedPreferences pref;
	
	/**
	 * Passed as the first two arguments of every ActivationAsyncTask call.
	 */
	private static final String _CLASS = "data";
	private static final String _ACTION = "activation_code";
	protected static final String TAG = ActivationActivity.class.getSimpleName();
	
	/**
	 * Clearing "isFirst" before leaving means later readers of that flag see the same state as
	 * after a successful activation; finish() keeps this screen off the back stack, so Back from
	 * LoginActivity does not return here.
	 */
	View.OnClickListener haveAccountOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("isFirst", false);
			editor.commit();
			
			Intent intent;
			intent = new Intent(ActivationActivity.this, LoginActivity.class);
			finish();
			startActivity(intent);
		}
	};

	View.OnClickListener onClickSubmit = new View.OnClickListener() {
	
		@Override
		public void onClick(View v) {
			// Reset on every click so a failure from an earlier click cannot block a later valid
			// submission.
			cancel = false;
			
			input = mActivationCodeField.getText().toString();
			name = mNameField.getText().toString();
			nip = mNipField.getText().toString();
			
			// Trimming makes a field that holds only spaces count as empty in the checks below.
			input = input.trim();
			name = name.trim();
			nip = nip.trim();
			
			View focusView = null;
			String error_message = null;
			
			// The checks run in the order code, nip, name, and each one overwrites focusView, so
			// focus lands on the last blank field; for example, with the code and name blank, both
			// fields show an error but the name field gets focus.
			if(TextUtils.isEmpty(input)) {
				error_message = getString(R.string.error_empty);
				mActivationCodeField.setError(error_message);
				cancel = true;
				focusView = mActivationCodeField;
			}
			
			if(TextUtils.isEmpty(nip)) {
				error_message = getString(R.string.error_empty);
				mNipField.setError(error_message);
				cancel = true;
				focusView = mNipField;
			}
			
			if(TextUtils.isEmpty(name)) {
				error_message = getString(R.string.error_empty);
				mNameField.setError(error_message);
				cancel = true;
				focusView = mNameField;
			}
			
			if(cancel) {
				focusView.requestFocus();
			}else {
				if(cd.isConnectingToInternet()) {
					activationTask = new ActivationAsyncTask(ActivationActivity.this);
					// The task receives the arguments in this order: class, action, nip, name,
					// activation code.
					activationTask.execute(_CLASS,_ACTION,nip,name,input);
					Log.i(TAG,"name :"+name);
					Log.i(TAG,"nip :"+nip);
					// Only the length of the code is logged, not its text.
					Log.i(TAG, "input length :"+input.length());
					// get() blocks until the task finishes, so the wait runs on a separate thread,
					// and every view change is posted back with runOnUiThread.
					new Thread(new Runnable() {
						public void run() {
							try {
								jsonResponse = activationTask.get();
								
								Log.i(TAG,"json: "+jsonResponse.toString());
								// err_no is compared as the string "0"; any other value is treated
								// as a wrong activation code.
								if(jsonResponse.getString("err_no").equals("0")) {
									SharedPreferences.Editor editor = pref.edit();
									editor.putBoolean("isFirst", false);
									editor.commit();
									
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getApplicationContext(), "Activation Success !", Toast.LENGTH_LONG).show();
											// RegisterActivity receives the trimmed nip and name
											// as the extras "nip" and "name".
											Intent intent = new Intent(ActivationActivity.this,RegisterActivity.class);
											intent.putExtra("nip", nip);
											intent.putExtra("name", name);
											finish();
											startActivity(intent);
										}
									});
									
								}else {
									runOnUiThread(new Runnable() {
										public void run() {
											mActivationCodeField.setError("Wrong Activation Code. ");
										}
									});
								}
							} catch (InterruptedException e) {
								Log.e(TAG, "Exception caught! "+e.getMessage());
							} catch (ExecutionException e) {
								Log.e(TAG, "Exception caught! "+e.getMessage());
							} catch (JSONException e) {
								Log.e(TAG, "Exception caught! "+e.getMessage());
							}
						}
					}).start();
				}else {
					Toast.makeText(ActivationActivity.this, "No network connection available", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	};
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activation);
		cd = new ConnectionDetector(this);
		
		// Opens the private preference file named by the preference_file_key resource; "isFirst"
		// and "cabangJSON" are stored there.
		pref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		
		mActivationCodeField = (EditText) findViewById(R.id.fieldActivationCode);
		mNipField = (EditText) findViewById(R.id.txtNip);
		mNameField = (EditText) findViewById(R.id.txtName);
		mErrorText = (TextView) findViewById(R.id.txtError);
		
		mButtonSubmit = (Button) findViewById(R.id.btnActivationCode);
		mButtonSubmit.setOnClickListener(onClickSubmit);
		
		mHaveAccountButton = (Button) findViewById(R.id.txtRegister);
		mHaveAccountButton.setOnClickListener(haveAccountOnClick);	
		
		setupActionBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Calling this on every resume refreshes the cached cabang list whenever the screen comes
		// back into view.
		loadCabangData();
	}
	
	private void loadCabangData() {
		if(cd.isConnectingToInternet()){
			
			cabangAsyncTask = new CabangAsyncTask(ActivationActivity.this);
			cabangAsyncTask.execute("data", "cabang");
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						
						// Blocks this worker thread, not the UI thread, until CabangAsyncTask
						// returns.
						cabangJSONResponse = cabangAsyncTask.get();
						
						// The null check comes first, so a failed request skips the cache update
						// instead of throwing; "data" is read only when err_no is "0".
						if(cabangJSONResponse != null && cabangJSONResponse.getString("err_no").equals("0")) {
							cabangJSONArray = cabangJSONResponse.getJSONArray("data");
							
							// toString(4) indents by four spaces for readability in the log only;
							// the stored copy uses the compact form.
							Log.i(TAG, "cabang: "+cabangJSONArray.toString(4));
							
							SharedPreferences.Editor editor = pref.edit();
							editor.putString("cabangJSON", cabangJSONArray.toString());
							editor.commit();
						}
						
					} catch (InterruptedException e) {
						Log.e(TAG, "Exception catch "+e.getMessage(),e);
					} catch (ExecutionException e) {
						Log.e(TAG, "Exception catch "+e.getMessage(),e);
					} catch (JSONException e) {
						Log.e(TAG, "Exception catch "+e.getMessage(),e);
					}
				}
			}).start();
		}else{

			// The dialog cannot be cancelled and its only button, Retry, calls this method again;
			// while the device stays offline, each retry shows a new dialog.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			// set title
			alertDialogBuilder.setTitle("Failed!");
			
			// set dialog message
			alertDialogBuilder.setMessage("No internet connection available\nPlease try again!")
				.setCancelable(false)
				.setPositiveButton("Retry",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						loadCabangData();
					}
				  });

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up button ends this screen with RESULT_OK for whichever activity started it.
		case android.R.id.home:
			setResult(Activity.RESULT_OK);
			finish();
			return super.onOptionsItemSelected(item);
			
		default: 
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {

		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * GONE, unlike INVISIBLE, also frees the error text's space in the layout.
	 */
	private void showNoNetworkText(boolean isNoNetwork) {
		if(isNoNetwork) {
			mErrorText.setVisibility(View.VISIBLE);
		}else {
			mErrorText.setVisibility(View.GONE);
		}
	}
}
