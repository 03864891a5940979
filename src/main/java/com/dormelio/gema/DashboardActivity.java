/*
 * Chooses the first real screen at launch from the "isLogin" flag in the shared preference file: a
 * true flag opens MainActivity, and a false or missing flag opens LoginActivity. Either screen
 * starts as the root of a new task.
 */
package com.dormelio.gema;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class DashboardActivity extends Activity {

	
	private SharedPreferences pref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_dashboard);
		
		// Defaults to false, so a fresh install goes to the login screen; ArticlesFragment sets it
		// back to false when a session expires.
		pref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        boolean isLogin = pref
    		    .getBoolean("isLogin", false);     // Get value from preferences

        if (isLogin) {
        	// User is already logged in
        	navigateToMainActivity();
        } else {
        	// User is not logged in
        	navigateToLoginActivity();
        }
        
	}
	
	
	/**
	 * Navigate to the Login screen
	 * */
	public void navigateToLoginActivity() {
		Intent loginIntent = new Intent(this, LoginActivity.class);
		// NEW_TASK with CLEAR_TASK makes the target the root of a fresh task and removes this
		// activity, so Back from the target does not return here.
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
	}
	
	/**
	 * Navigate to the Main screen
	 * */
	private void navigateToMainActivity() {
		Intent mainIntent = new Intent(this, MainActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
	}
	
	/**
	 * Navigate to the Activation screen
	 * */
	private void navigateToActivation() {
		Intent intent = new Intent(this, ActivationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
	}
	
	
}
