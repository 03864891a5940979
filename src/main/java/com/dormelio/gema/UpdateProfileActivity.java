/*
 * Shows the signed-in user's stored profile from shared preferences and lets the user pick a new
 * profile picture from the device gallery and send it to the server. Picking an image goes through
 * photoOnClick and then onActivityResult. That step resolves the chosen content URI to a file path
 * in imageURL and sets isImageSelected, and updateOnClick refuses to send until that flag is set.
 * The send runs UpdateProfileAsyncTask and waits for its JSON reply on a separate thread, then
 * reports the outcome with a toast on the UI thread. The user id and token read in onCreate go
 * with every request.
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
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dormelio.gema.task.UpdateProfileAsyncTask;
import com.dormelio.gema.util.ConnectionDetector;
import com.dormelio.gema.util.ImageLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileActivity extends Activity {

	private AutoCompleteTextView mAutoCompleteCabang;
	
	private String email;
	private String name;

		
	// UI references.
	private EditText mNIPField;
	private EditText mNameField;
	private EditText mEmailField;
	private ImageView mPhotoImageView;
	
	private Button mUpdateButton;
	
	//shared preference
	private SharedPreferences pref;
	private String user_id;
	private String token;
	
	private ConnectionDetector cd;
	UpdateProfileAsyncTask updateProfileTask;
	
	private boolean cancel;
	
	private ImageLoader imageLoader; 
	private JSONObject jsonResponse;
	private String err_no;
	private String err_msg;
	
	
	private static final String TAG = UpdateProfileActivity.class.getSimpleName();
	
	static final int REQUEST_PICK_IMAGE = 1;
	static final int REQUEST_PICK_CAMERA = 2;
	private String imageURL;
	private boolean isProfileChange;
	
	protected Boolean isImageSelected = false;
	private boolean isSuccess;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_profile);
		
		// All form values, the user id and the token come from this preference file; missing keys
		// fall back to empty strings, so with nothing stored the form opens empty.
		pref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		imageLoader = new ImageLoader(this);
		
		cd = new ConnectionDetector(this);

		user_id = pref.getString("user_id", "");
		token = pref.getString("token", "");

		// Set up the update form.	
		mNIPField = (EditText)findViewById(R.id.fieldNIP);
		mNameField = (EditText)findViewById(R.id.fieldName);
		mEmailField = (EditText)findViewById(R.id.fieldEmail);
		
		mPhotoImageView = (ImageView)findViewById(R.id.imgPhoto);
		mAutoCompleteCabang = (AutoCompleteTextView)findViewById(R.id.cabangAutoComplete);
		mUpdateButton = (Button)findViewById(R.id.btnUpdateProfile);
		// fill the form with the values stored in preferences
		mNIPField.setText(pref.getString("nip", ""));
		mNameField.setText(pref.getString("name", ""));
		mEmailField.setText(pref.getString("email", ""));
		
		imageLoader.DisplayImage(pref.getString("photo_url", ""), mPhotoImageView);
		mAutoCompleteCabang.setText(pref.getString("cabang", ""));
		
		mPhotoImageView.setOnClickListener(photoOnClick);
		
		mUpdateButton.setOnClickListener(updateOnClick);
		
		// Asks the input method to close the soft keyboard for the window holding these fields, so
		// the screen opens without it covering the form.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mNIPField.getWindowToken(),0);
		imm.hideSoftInputFromWindow(mNameField.getWindowToken(),0);
		imm.hideSoftInputFromWindow(mEmailField.getWindowToken(),0);
		imm.hideSoftInputFromWindow(mAutoCompleteCabang.getWindowToken(),0);
		
		setupActionBar();
		
	}

	/**
	 * Only the picture is sent; the text fields are not read here. The notification settings
	 * stored in preferences go with the request as "on"/"off" strings, so the server receives them
	 * with every picture change. When the device is offline the click does nothing and shows no
	 * message.
	 */
	View.OnClickListener updateOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Reset on each click so an earlier refused attempt does not block this one.
			cancel = false;
			mEmailField.setError(null);
						
			String photo_url = imageURL;

			if(isImageSelected == false){			
				cancel = true;
				Toast.makeText(UpdateProfileActivity.this, "Please select your profile picture!", Toast.LENGTH_LONG).show();
			}

			if(!cancel){
				// Cleared before each attempt. It stays false if the reply's err_no is anything
				// other than "0", or if waiting or parsing throws, and either case leads to the
				// error toast.
				isSuccess = false;
				if (cd.isConnectingToInternet()){
					String notif_post = "off";
					String notif_comment = "off";
					
					if(pref.getBoolean("newCommentNotif", false)) notif_comment = "on";
					if(pref.getBoolean("newPostNotif", false)) notif_post = "on";
					
					updateProfileTask = new UpdateProfileAsyncTask(UpdateProfileActivity.this);
					updateProfileTask.execute("user", "update_profile", user_id, token, notif_post, notif_comment, photo_url, "true");
					
					// get() blocks until the task finishes, so the wait runs on its own thread to
					// keep the UI responsive; the toast then has to be posted back with
					// runOnUiThread.
					new Thread(new Runnable(){
						public void run(){
							try {
								jsonResponse = updateProfileTask.get();
								if(jsonResponse.getString("err_no").equals("0")){
									isSuccess = true;
								}
								else{
									err_msg = jsonResponse.getString("err_msg");
								}
								
							} catch (InterruptedException e) {
								Log.e(TAG, "Exception caught " + e.getMessage(), e);
							} catch (ExecutionException e) {
								Log.e(TAG, "Exception caught " + e.getMessage(), e);
							} catch (JSONException e) {
								Log.e(TAG, "Exception caught " + e.getMessage(), e);
							}

							runOnUiThread(new Runnable() {
							    public void run() {
							    	if(isSuccess){
										Toast.makeText(UpdateProfileActivity.this, "Profile picture changed", Toast.LENGTH_SHORT).show();
									}
									else{
										Toast.makeText(UpdateProfileActivity.this, "Error Occured", Toast.LENGTH_SHORT).show();
									}
							    }
							});
						}
					}).start();
				}
			}
		}
	};
	
	/**
	 * Opens the gallery picker; the chosen image comes back to onActivityResult under
	 * REQUEST_PICK_IMAGE.
	 */
	View.OnClickListener photoOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {			
			Intent pickImageIntent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pickImageIntent, REQUEST_PICK_IMAGE);
		}
		
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only REQUEST_PICK_IMAGE is handled; other request codes and cancelled picks leave
		// imageURL, isImageSelected and the preview unchanged.
		switch(requestCode){
			case REQUEST_PICK_IMAGE:
				if(RESULT_OK == resultCode){
					Uri selectedImage = data.getData();
					// Get the path to the chosen image
			        String[] filePathColumn = { MediaStore.Images.Media.DATA }; // Column we want to get the path from the media store
			        // The DATA column gives the image's file path on storage; that path, not the
			        // content URI, is what updateOnClick later sends as photo_url.
			        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			        cursor.moveToFirst();

			        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			        String picturePath = cursor.getString(columnIndex);		
			        cursor.close();
			        Log.d(TAG, "Path Segments: " + picturePath);
			        imageURL = picturePath;
			        isImageSelected = true;
					
					try {
					// The preview decodes the image at full size from the content URI. If decoding
					// fails, only the preview is skipped, because the path and the flag above are
					// already set.
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
					mPhotoImageView.setImageBitmap(bitmap);
					
					} catch (FileNotFoundException e) {
						Log.e(TAG, "Exception caught! "	+ e.getMessage(), e);
					} catch (IOException e) {
						Log.e(TAG, "Exception caught! "	+ e.getMessage(), e);
					}

				}
				break;
			default:
				break;
		}		
	}
	
	/**
	 * Resolves an intent's content URI to a file path with the same DATA-column query as
	 * onActivityResult, then decodes that file; BitmapFactory.decodeFile returns null if the file
	 * cannot be decoded.
	 */
	public static Bitmap getBitmapFromCameraData(Intent data, Context context) {
        Uri selectedImage = data.getData();
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = cursor.getString(columnIndex);
        cursor.close();
        return BitmapFactory.decodeFile(picturePath);
    }
    
	private boolean isEmailValid(String email) {
		return email.contains("@example");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			// The Up button enabled in setupActionBar closes this screen, and the result code set
			// first tells the calling activity whether to treat the profile as changed.
			case android.R.id.home:
				if(isProfileChange){
					setResult(RESULT_OK);
				}
				else{
					setResult(RESULT_CANCELED);
				}
				finish();
				handled = super.onOptionsItemSelected(item);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
			}
		return handled;
	}
	
	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

}
