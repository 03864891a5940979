/*
 * Collects a new user's registration details, checks them, and submits them with
 * RegisterAsyncTask. onCreate fills NIP and name from intent extras and starts loadCabangData.
 * That method shows branches cached in shared preferences under "cabangJSON", then refreshes them
 * from CabangAsyncTask. The typed branch text is matched against cabangName, and the matching
 * index picks the id from cabangId, so both arrays must stay index-aligned. A gallery pick in
 * onActivityResult sets the photo path and flag sent with the form. The register result is awaited
 * on a worker thread; success opens LoginActivity with the NIP, and failure shows a dialog.
 */
package com.dormelio.gema;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dormelio.gema.adapter.CustomAdapterCabang;
import com.dormelio.gema.model.Cabang;
import com.dormelio.gema.task.CabangAsyncTask;
import com.dormelio.gema.task.RegisterAsyncTask;
import com.dormelio.gema.util.ConnectionDetector;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	
	protected static final String TAG = RegisterActivity.class.getSimpleName();
	/**
	 * First two parameters of the registration task; _CLASS_CABANG and _ACTION_CABANG below play
	 * the same role for the branch task.
	 */
	protected static final String _CLASS = "user";
	protected static final String _ACTION = "registration";
	protected static final String _CLASS_CABANG = "data";
	protected static final String _ACTION_CABANG = "cabang";
	private ConnectionDetector cd;
	/**
	 * photoOnClick passes this code to startActivityForResult and onActivityResult checks it.
	 */
	static final int REQUEST_PICK_IMAGE = 1;
	static final int REQUEST_PICK_CAMERA = 2;
	/**
	 * Reset at the start of each register click and set by any failing validation check.
	 */
	boolean cancel;
	/**
	 * Written by autocomplete item clicks; registerOnClick gets the index from the typed text
	 * through getCabangSelectedPosition instead of reading this field.
	 */
	private int cabangSelection;
	private String nip;
	private String name;
	/**
	 * Filled by the register worker thread from the response and shown in the "Failed" dialog.
	 */
	private String err_msg;
	/**
	 * Path from the media store DATA column; sent as photo_url and stays null until a gallery pick
	 * succeeds.
	 */
	protected String imageURL;
	public static ProgressDialog progress;
	private SharedPreferences pref;
	RegisterAsyncTask registerAsyncTask;
	/**
	 * Sent as the string "true" or "false" as the last registration parameter.
	 */
	protected Boolean isImageSelected = false; // if image is selected
	public ArrayList<Cabang> mCabangList = new ArrayList<Cabang>();
	private CustomAdapterCabang cabangAdapter;
	private ArrayAdapter<String> cabangAutoAdapter;
	private AutoCompleteTextView mCabangAutoComplete;
	/**
	 * cabangName and cabangId are filled from the same JSON index, so cabangName[i] pairs with
	 * cabangId[i]; both are null until a parse succeeds.
	 */
	private String[] cabangName;
	private String[] cabangId;
	/**
	 * Written on the worker thread and read later in the runOnUiThread runnable.
	 */
	private boolean isSuccess = false;
	protected Button mSkipButton; 
	protected ImageButton mSelectPhotoButton;
	protected ImageView mProfilePhotoImageView;
	protected EditText mNIPField;
	protected EditText mNameField;
	protected EditText mEmailField;
	protected EditText mPasswordField;
	protected EditText mConfirmPasswordField;
	protected JSONObject mCabangJSON;
	protected JSONArray mCabangJSONArray;
	protected Button mRegisterButton; 
	private ProgressBar mProgressBar;
	/**
	 * Kept so the anonymous listeners can pass the activity to RegisterAsyncTask.
	 */
	private Context context;
	
	OnClickListener skipOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// continue to login page
			Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
			// FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK, so
			// both flags are needed.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // start in a new task
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // clear all activity stack
			startActivity(intent);
		}
	};
	
	protected boolean mbActive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN);
		// The window calls come before setContentView, because requestWindowFeature throws once
		// content is set.
		setContentView(R.layout.activity_register);
		
		// setup shared referenced pref
		pref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		
		// get intent data
		Intent intent = this.getIntent();
		// Missing extras give null, and setText(null) shows an empty field.
		this.nip = intent.getStringExtra("nip");
		this.name = intent.getStringExtra("name");
		this.context = this;
		
		mCabangAutoComplete = (AutoCompleteTextView) findViewById(R.id.cabangAutoComplete);
		mProfilePhotoImageView = (ImageView) findViewById(R.id.imgPhotoReg);
		mNIPField = (EditText) findViewById(R.id.fieldNIPReg);
		mNameField = (EditText) findViewById(R.id.fieldNameReg);
		mNIPField.setText(this.nip);
		mNameField.setText(this.name);
		mEmailField = (EditText) findViewById(R.id.fieldEmailReg);
		mPasswordField = (EditText) findViewById(R.id.fieldPasswordReg);
		mConfirmPasswordField = (EditText) findViewById(R.id.fieldConfirmPasswordReg);
		mRegisterButton = (Button) findViewById(R.id.btnRegister);
		mRegisterButton.setOnClickListener(registerOnClick);
		
		// on click photo camera
		mProfilePhotoImageView.setOnClickListener(photoOnClick);
		// Records the clicked position and logs the chosen item.
		mCabangAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	cabangSelection = position;
	        	Log.i(TAG,"select:"+ parent.getItemAtPosition(position));
	        }
		});

		// Checked before a registration is sent.
		cd = new ConnectionDetector(this);
		// Runs after the views and pref are set up, because the parse writes to
		// mCabangAutoComplete and reads pref.
		loadCabangData();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * execute() returns at once, so the parse below first reads whatever "cabangJSON" holds right
	 * now. A separate thread waits for the task, stores its branches under "cabangJSON" and parses
	 * again on the UI thread. An empty or missing value makes new JSONArray("") throw. The
	 * exception is only logged, and cabangName stays null until the task's branches are parsed.
	 */
	void loadCabangData() {
		final CabangAsyncTask cabangAsyncTask = new CabangAsyncTask(this);
		cabangAsyncTask.execute(new String[] { _CLASS_CABANG, _ACTION_CABANG } );
		final Runnable parseCabang = new Runnable() {
			public void run() {
				try {
					mCabangJSONArray = new JSONArray( pref.getString("cabangJSON", ""));
					// Both arrays are sized from the same JSON length and rebuilt on every parse.
					cabangName = new String[mCabangJSONArray.length()];
					cabangId = new String[mCabangJSONArray.length()];
					for(int i=0; i<mCabangJSONArray.length(); i++) {
						JSONObject cabangJSON = mCabangJSONArray.getJSONObject(i);
						// A missing "cabang_name" or "cabang_id" key throws JSONException, so the
						// adapter update below is skipped.
						cabangName[i] = cabangJSON.getString("cabang_name");
						cabangId[i] = cabangJSON.getString("cabang_id");
					}
					// create an ArrayAdapter from the String Array
					cabangAutoAdapter = new ArrayAdapter<String>(RegisterActivity.this,
							android.R.layout.simple_list_item_1, cabangName);

					// Replaces any earlier adapter, so the second parse swaps the cached list for
					// the fresh one.
					mCabangAutoComplete.setAdapter(cabangAutoAdapter);
					
				} catch (JSONException e) {
					Log.e(TAG, "Exception Caught! : " + e.getMessage() );
				}
			}
		};
		// Runs synchronously on the UI thread, using only the cached value.
		parseCabang.run();
		new Thread(new Runnable() {
			public void run() {
				try {
					// get() blocks this worker thread, not the UI thread, until the task finishes;
					// its exceptions fall into the catch below.
					JSONObject cabangResponse = cabangAsyncTask.get();
					// The cache is only overwritten when err_no is "0"; a null or failed response
					// keeps the previous list.
					if(cabangResponse != null && cabangResponse.getString("err_no").equals("0")) {
						// commit() writes synchronously before runOnUiThread, so the parse reads
						// the new value.
						pref.edit().putString("cabangJSON", cabangResponse.getJSONArray("data").toString()).commit();
						// The parse touches views, so it runs on the UI thread.
						runOnUiThread(parseCabang);
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception Caught! : " + e.getMessage() );
				}
			}
		}).start();
	}
	
	//
	// used to retrieve full path
	//
	public String getPath(Uri uri) {
		// Reads the DATA column of the first row for the given uri, through an activity-managed
		// cursor.
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString( column_index);
	}
	
	@Override 
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
		// REQUEST_PICK_CAMERA matches but does nothing.
		switch( requestCode) {
			case REQUEST_PICK_IMAGE: 
				// A cancelled pick leaves imageURL and isImageSelected as they were.
				if( RESULT_OK == resultCode) {
					// Get the URI of the selected file 
					final Uri uri = data.getData();
					
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
			        // The file path comes from the DATA column of the first row of the returned
			        // cursor.
			        Cursor cursor =  this.getContentResolver().query(uri,filePathColumn,null,null,null);
			       
			        cursor.moveToFirst();
			        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			        String picturePath = cursor.getString(columnIndex);
			        cursor.close();
			        Log.d( TAG, "Path Segments: " + picturePath );
			        this.imageURL = picturePath;
			        this.isImageSelected = true; // image is selected
					try {
						// The preview is decoded from the uri, not the stored path; if decoding
						// fails, only a log is written and the path and flag stay set.
						Bitmap profilePicture = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
						mProfilePhotoImageView.setImageBitmap(profilePicture);

					} catch (FileNotFoundException e) {
						Log.e(TAG, "Exception caught! " + e.getMessage(),e);
					} catch (IOException e) {
						Log.e(TAG, "Exception caught! " + e.getMessage(),e);
					}
				}
				break;	
			case REQUEST_PICK_CAMERA: 
				break;
		}
	}
	
	
	/**
	 * Resolves the intent's uri to a file path through the DATA column, then decodes that file;
	 * decodeFile returns null when the file can't be decoded.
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
	
	
	// on click photo button listener
	OnClickListener photoOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Asks for an image from external storage; the result comes back in onActivityResult
			// under REQUEST_PICK_IMAGE.
			final Intent intent = new Intent ( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult( intent, REQUEST_PICK_IMAGE);				
		}
		
	};
	
	// on click register button listener
	OnClickListener registerOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// code for register
			cancel = false;
			// Only the email and password errors are cleared here.
			mEmailField.setError(null);
			mPasswordField.setError(null);
			// The shared nip and name fields take the edited text, so a later LoginActivity
			// receives what the user typed.
			nip = mNIPField.getText().toString();
			name = mNameField.getText().toString();
			String email = mEmailField.getText().toString();
			String password = mPasswordField.getText().toString();
			String confirm_password = mConfirmPasswordField.getText().toString();
			String cabang = mCabangAutoComplete.getText().toString();
			// These defaults are only kept when the branch check fails, and then cancel stops
			// submission.
			int cabang_position = 0;
			String cabang_id = "";
			String photo_url = imageURL;
			View focusView = null;
			
			// Exact, case-sensitive match of the whole text; it also gives -1 while branches are
			// not loaded.
			if(getCabangSelectedPosition(cabang) == -1) {
				cancel = true;
				mCabangAutoComplete.setError("Invalid Cabang Selection!");
				focusView  = mCabangAutoComplete;
			} else { 
				// Same lookup again; the result equals the one just checked.
				cabang_position = getCabangSelectedPosition(cabang);
				cabang_id = cabangId[cabang_position];
				
				if(cabang_id.isEmpty() || cabang_id == null) {
					cancel = true;
					mCabangAutoComplete.setError("Invalid Cabang Selection!");
					focusView  = mCabangAutoComplete;
				}
				Log.i(TAG, "cabang: " + cabang_id + cabangName[cabang_position] );
			}
			
			if(TextUtils.isEmpty(nip)) {
				mNIPField.setError(getString(R.string.error_field_required));
				focusView = mNIPField;
				cancel =true;
			}
			
			if(TextUtils.isEmpty(name)) {	
				mNameField.setError(getString(R.string.error_field_required));
				cancel = true;
				focusView = mNameField;
			}
			
			if(TextUtils.isEmpty(email)) {
				mEmailField.setError(getString(R.string.error_field_required));
				cancel = true;
				focusView = mEmailField;
			} else if (!isEmailValid(email)) {			
            	mEmailField.setError(getString(R.string.error_invalid_email));
            	cancel = true;
            	focusView = mEmailField;
            }
			
			if(TextUtils.isEmpty(password)) {
				mPasswordField.setError(getString(R.string.error_field_required));
				cancel = true;
				focusView = mPasswordField;
			} else if (!isPasswordValid(password)) {
            	mPasswordField.setError(getString(R.string.error_invalid_password));
            	cancel = true;
            	focusView = mPasswordField;
            } 
			
			if(TextUtils.isEmpty(confirm_password)) {
				mConfirmPasswordField.setError(getString(R.string.error_field_required));
				cancel = true;
				focusView = mConfirmPasswordField;
			}
			
			// Runs even after the empty check, so an empty confirmation with a non-empty password
			// ends up showing the "different" error.
			if(!password.equals(confirm_password)) {
				mConfirmPasswordField.setError(getString(R.string.error_password_different));
				cancel = true;
				focusView = mConfirmPasswordField;
			}
			
			// Each failing check overwrites focusView, so focus goes to the last failing field in
			// order: branch, NIP, name, email, password, confirmation.
			if (cancel) {
				focusView.requestFocus();
			} else  {
				// do the register
				if(cd.isConnectingToInternet()) {
					Log.i(TAG, "cabang: " + cabang_id + cabangName[cabang_position] );
					registerAsyncTask = new RegisterAsyncTask(context);
					// Order is class, action, NIP, name, password, confirmation, branch id, email,
					// photo path, image flag; photo_url is null when no image was picked.
					registerAsyncTask.execute(new String[] { _CLASS, _ACTION, nip, name, password, confirm_password, cabang_id, email, photo_url, isImageSelected.toString() } );
					new Thread(new Runnable() {
						public void run() {
							try {
								// Blocks this worker thread until the registration task finishes.
								JSONObject registerResponse = registerAsyncTask.get();
								// err_no "0" counts as success; any other value takes the message
								// from "err_msg".
								if(TextUtils.equals(registerResponse.getString("err_no"), "0")) {
									isSuccess = true;
								} else {
									isSuccess = false;
									err_msg = registerResponse.getString("err_msg");
								}
							} catch (InterruptedException e) {
								Log.e( TAG, "Exception Caught!" + e.getMessage(), e);
							} catch (ExecutionException e) {
								Log.e( TAG, "Exception Caught!" + e.getMessage(), e);
								e.printStackTrace();
							} catch (JSONException e) {
								Log.e( TAG, "Exception Caught!" + e.getMessage(), e);
							}
							// report the result on the UI thread
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if(isSuccess) {
										Toast.makeText(RegisterActivity.this, "Registeration Success!", Toast.LENGTH_SHORT).show();
										Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
										intent.putExtra("nip", nip);
										// finish() only schedules the close, so startActivity
										// still launches LoginActivity with the NIP extra.
										finish();
										startActivity(intent);
									} else {
										showDialog("Failed", err_msg);
									}		
								}
							});
						}
					}).start();
					
				} else {
					// no connection
					Toast.makeText(RegisterActivity.this, "No network connection available", Toast.LENGTH_SHORT).show();
				}							
			}
		}
	
	};
	
	
	
	/**
	 * True when the text contains either accepted domain fragment anywhere; no other format check
	 * is made.
	 */
	private boolean isEmailValid(String email) {
		return email.contains("@corp.example") || email.contains("@intra.corp.example");
	}
	
	/**
	 * Linear scan in which the first equal name wins, so duplicate branch names always resolve to
	 * the earliest index.
	 */
	private int getCabangSelectedPosition(String input) {
		// branch data may not have been loaded yet
		if(cabangName == null) {
			return -1;
		}
		for(int i=0; i<cabangName.length; i++) {
			if(cabangName[i].equals(input)) {
				return i;
			}
		}
		return -1;
	}
	
	private boolean isPasswordValid(String password) {
		// Requires at least 5 characters.
		return password.length() > 4;
	}
	
	/**
	 * The dialog can't be dismissed by back or an outside tap; only "Ok" closes it.
	 */
	public void showDialog(String title, String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle(title);
        // set dialog message
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton("Ok",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
}
