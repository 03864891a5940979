/*
 * Signs the user out as soon as its view is created. It clears the login flag and the stored
 * "notif" value in the shared preferences, and drops the GCM registration both locally and as
 * marked on the server. It then restarts the app at LoginActivity in a fresh task and closes the
 * host activity.
 */
package com.dormelio.gema;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gcm.GCMRegistrar;

public class SignOutFragment extends Fragment{
	Context context;
	SharedPreferences pref;
	public SignOutFragment()
	{
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_sign_out, container, false);
		context = rootView.getContext();
		pref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		logOut();
		return rootView;
	}
	
	void logOut() {
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("isLogin", false);
		editor.putString("notif", "");
		editor.commit();
		
        GCMRegistrar.setRegisteredOnServer(this.getContext(), false);
        GCMRegistrar.unregister(context);
        
        Intent intent = new Intent(context, LoginActivity.class);
		// NEW_TASK together with CLEAR_TASK empties the back stack, so Back on the login screen
		// cannot return to signed-in screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		getActivity().finish();
    }
}
