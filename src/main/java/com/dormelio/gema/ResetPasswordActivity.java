/*
 * Runs a two-step password reset screen. One button takes a trimmed NIP and starts a
 * forgot_password request. The other takes the verification code and a new password, and starts a
 * reset_password request. Both click listeners share the `cancel` flag, which they reset and then
 * set as each check fails. After validation, each starts an AsyncTask with a class and action
 * pair, then starts a plain thread that blocks on get(). That thread reads the JSON err_no and
 * posts toasts, dialogs or finish() back through runOnUiThread.
 */
package com.dormelio.gema;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dormelio.gema.task.ForgotPasswordAsyncTask;
import com.dormelio.gema.task.ResetPasswordAsyncTask;
import com.dormelio.gema.util.ConnectionDetector;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends Activity{

	/**
	 * Tag for the exceptions logged by the background threads that wait on the tasks.
	 */
	protected static final String TAG = ResetPasswordActivity.class
			.getSimpleName();
	/**
	 * The class and action pairs go in first in each execute() call, ahead of the form values;
	 * both requests use the class "user".
	 */
	protected static final String _CLASS = "user";
	protected static final String _ACTION = "reset_password";
	protected static final String _CLASS_FPASS = "user";
	protected static final String _ACTION_FPASS = "forgot_password";

	// UI references.
	protected EditText mVerificationCodeField;
	protected EditText mPasswordField;
	protected EditText mConfirmPasswordField;
	protected EditText mNIPField;
	protected Button mSubmitButton;

	/**
	 * Written from the background waiting thread, not the UI thread, and replaced on each submit.
	 */
	private JSONObject mResponseJSON;
	private String verificationCode;
	private String password;
	private String confirmPassword;
	private String nip;
	
	// Connection detector class
	private ConnectionDetector cd;
	private Button mForgotPassButton;
	private JSONObject forgotPassJSONResponse;
	
	/**
	 * Shared by both listeners: each onClick sets it to false, and every failed check sets it back
	 * to true.
	 */
	private boolean cancel = true;
	private ForgotPasswordAsyncTask forgotPassTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The reset screen inflates the activity_forgot_password layout, so every id looked up
		// below must exist in that layout.
		setContentView(R.layout.activity_forgot_password);
		
		
		cd = new ConnectionDetector(this);
		
		mVerificationCodeField = (EditText) findViewById(R.id.txtVerificationCode);
		mPasswordField = (EditText) findViewById(R.id.txtPassword);
		mConfirmPasswordField = (EditText) findViewById(R.id.txtConfirmPassword);
		mSubmitButton = (Button) findViewById(R.id.btnSubmitFP);
		
		mForgotPassButton = (Button)findViewById(R.id.btnForgotPass);
		mNIPField = (EditText) findViewById(R.id.textNIP);
		
		mForgotPassButton.setOnClickListener(forgotPassOnClick);
		mSubmitButton.setOnClickListener(submitOnClick);


		setupActionBar();
	}
	
	/**
	 * Requires a NIP that is not empty once trimmed, so input of only spaces fails as "  " becomes
	 * "" and shows the required-field error.
	 */
	View.OnClickListener forgotPassOnClick = new View.OnClickListener() {
		
		//forgot_password for user
		@Override
		public void onClick(View v) {
			
			cancel = false;

			// Store the NIP entered by the user.
			nip = mNIPField.getText().toString();
			nip = nip.trim();

			// Check for a NIP.
			View focusView = null;
			
			if (TextUtils.isEmpty(nip)) {
				mNIPField.setError(getString(R.string.error_field_required));
				focusView = mNIPField;
				cancel = true;
			} 

			// The only check that sets cancel also sets focusView, so focusView is not null here.
			if (cancel) {
				// There was an error; focus the form field with the error.
				focusView.requestFocus();

			} else {
				// get() blocks, so a separate thread waits for the task and shows the toast on the
				// UI thread. The code is only reported as sent when err_no is the string "0".
				forgotPassTask = new ForgotPasswordAsyncTask(ResetPasswordActivity.this);
				forgotPassTask.execute(_CLASS_FPASS, _ACTION_FPASS, nip);
				new Thread(new Runnable() {
					public void run() {
						try {
							forgotPassJSONResponse = forgotPassTask.get();
							
							// If err_no is missing, the JSONException is caught and logged and no
							// toast appears.
							if(forgotPassJSONResponse.getString("err_no").equals("0")){
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(ResetPasswordActivity.this,"Verification Code Send! ", Toast.LENGTH_SHORT).show();	
									}
								});
							}else{
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(ResetPasswordActivity.this, "Failed! ",
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						} catch (InterruptedException e) {
							Log.e(TAG, "Exception caught! " + e.getMessage(), e);
						} catch (ExecutionException e) {
							Log.e(TAG, "Exception caught! " + e.getMessage(), e);
						} catch (JSONException e) {
							Log.e(TAG, "Exception caught! " + e.getMessage(), e);
						}
					}
				}).start();
				
			}
		}
	};

	/**
	 * Checks run in order, and each failure overwrites focusView, so focus lands on the last
	 * failing field. For example, an empty code plus mismatched passwords focuses the confirm
	 * field. Unlike the NIP, these values are not trimmed.
	 */
	View.OnClickListener submitOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			cancel = false;

			// Store the values entered by the user.
			verificationCode = mVerificationCodeField.getText().toString();
			password = mPasswordField.getText().toString();
			confirmPassword = mConfirmPasswordField.getText().toString();

			// Validate the form fields.
			View focusView = null;
			
			if(TextUtils.isEmpty(verificationCode)){
				mVerificationCodeField.setError(getString(R.string.error_field_required));
				cancel = true;
				focusView = mVerificationCodeField;
			}

			if (TextUtils.isEmpty(password)) {
				mPasswordField.setError(getString(R.string.error_field_required));
				cancel = true;
				focusView = mPasswordField;
			} else if (!isPasswordValid(password)) {
				mPasswordField.setError(getString(R.string.error_invalid_password));
				focusView = mPasswordField;
				cancel = true;
			}

			if (TextUtils.isEmpty(confirmPassword)) {
				mConfirmPasswordField.setError(getString(R.string.error_field_required));
				cancel = true;
				focusView = mConfirmPasswordField;
			} 
			
			// Runs even when the confirm field is empty. With password "secret" and confirm "",
			// the mismatch error replaces the required-field error set just above.
			if (!password.equals(confirmPassword)){
				mConfirmPasswordField.setError(getString(R.string.error_password_different));
				cancel = true;
				focusView = mConfirmPasswordField;
			}

			if (cancel) {
				// There was an error; focus the last form field with an error.
				focusView.requestFocus();

			} else {
				
				// check for Internet Connection
				if(cd.isConnectingToInternet()){
					final ResetPasswordAsyncTask resetPassTask = new ResetPasswordAsyncTask(ResetPasswordActivity.this);
					// The order of the five parameters is the order ResetPasswordAsyncTask
					// receives them.
					resetPassTask.execute(_CLASS, _ACTION, verificationCode, password, confirmPassword);
					
					new Thread(new Runnable() {
						public void run() {
							try {
								// get() blocks, so this separate thread waits for the task and the
								// outcome is shown on the UI thread. Only the string "0" in err_no
								// counts as success, and only then does the activity close.
								mResponseJSON = resetPassTask.get();

								if (mResponseJSON.getString("err_no").equals("0")) {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(ResetPasswordActivity.this,"Password reset", Toast.LENGTH_SHORT).show();
											
											finish();
										}
									});
								} else {
									
									// Read on the background thread and made final so the UI
									// runnable can capture it; a missing err_msg throws
									// JSONException, so neither the dialog nor the toast appears.
									final String err_msg = mResponseJSON.getString("err_msg");
									runOnUiThread(new Runnable() {
										public void run() {
											showDialog("Failed",err_msg);

											Toast.makeText(ResetPasswordActivity.this,"Failed to reset password", Toast.LENGTH_SHORT).show();
										}
									});
								}
							}catch(InterruptedException e){
								Log.e(TAG,"Exception Caught! " + e.getMessage(),e);
							}catch(ExecutionException e){
								Log.e(TAG,"Exception Caught! " + e.getMessage(),e);
							}catch(JSONException e){
								Log.e(TAG,"Exception Caught! " + e.getMessage(),e);
							}
						}
					}).start();
				}else{
					//No connection
					toastNoNetwork();
				}
			}
		}
	};
	
	public void toastNoNetwork(){
		Toast.makeText(this, "No internet connection available", Toast.LENGTH_SHORT).show();
	}
	

	/**
	 * Up (home) finishes the activity and still returns the superclass result; other items go
	 * straight to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			retVal = super.onOptionsItemSelected(item);
			break;

		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}

		return retVal;
	}

	/**
	 * The length must be at least 5, so "abcd" is rejected and "abcde" passes.
	 */
	private boolean isPasswordValid(String password) {
		// Password must have more than 4 characters
		return password.length() > 4;
	}
	
	/**
	 * Not cancelable, so the only way to dismiss it is the Ok button, which cancels the dialog.
	 */
	void showDialog(String title, String message) {
		AlertDialog.Builder alertDialogBuilder  = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message)
				.setCancelable(false)
				.setNegativeButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}
	
	/**
	 * Called at the end of onCreate; the Up arrow it enables is handled by the home case in
	 * onOptionsItemSelected.
	 */
	private void setupActionBar() {
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	

}
