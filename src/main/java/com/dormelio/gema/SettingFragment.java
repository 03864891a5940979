/*
 * Shows two notification switches and a profile link, and keeps each switch in the app's private
 * preference file under "newPostNotif" or "newCommentNotif". onCreateView inflates the layout and
 * opens the preferences. It then loads the stored values into the switches, and only after that
 * attaches listeners that write each later change straight back. Tapping the profile text opens
 * UpdateProfileActivity for a result under REQUEST_UPDATE_PROFILE.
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
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

public class SettingFragment extends Fragment {
	static final int REQUEST_UPDATE_PROFILE = 0;

	private Switch mNewPostToggle;
	private Switch mNewCommentToggle;
	private TextView mMyProfileText;
	private TextView mPrivacyText;
	
	private Context context;
	private SharedPreferences pref;
	
	private boolean newPostNotif;
	private boolean newCommentNotif;
	
	public SettingFragment() {

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
		context = rootView.getContext();
		// The file name comes from a string resource, so this fragment shares its preferences with
		// the other screens that open the same key.
		pref = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		
		mNewPostToggle = (Switch)rootView.findViewById(R.id.newPostToggle);
		mNewCommentToggle = (Switch)rootView.findViewById(R.id.newCommentToggle);
		
		mMyProfileText = (TextView)rootView.findViewById(R.id.myProfileTxt);
		
		// This must run before the change listeners are attached, or setChecked would fire them
		// and write back the values it has just read.
		loadSettingData();
		
		mMyProfileText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UpdateProfileActivity.class);
				startActivityForResult(intent, REQUEST_UPDATE_PROFILE);
				
			}
		});
		
		mNewPostToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes synchronously on the UI thread, so the new value is stored before
				// the callback returns.
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("newPostNotif", isChecked);
				editor.commit();
				
			}
		});
		
		mNewCommentToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("newCommentNotif", isChecked);
				editor.commit();
			}
		});
		
		return rootView;
	}

	private void loadSettingData() {
		// Both flags default to false when never saved, so a fresh install shows both switches
		// off.
		newPostNotif = pref.getBoolean("newPostNotif", false);
		newCommentNotif = pref.getBoolean("newCommentNotif", false);
		
		mNewPostToggle.setChecked(newPostNotif);
		mNewCommentToggle.setChecked(newCommentNotif);		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		return;
	}
}
