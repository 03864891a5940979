/*
 * A compose screen for a newsfeed post with an optional photo and one or more target groups. The
 * group field and button open PickGroupActivity, and the photo button offers camera or gallery.
 * onActivityResult stores the chosen image path in fileURL and the comma-joined group ids in
 * postToGroup. The post button checks that text and group are filled in. doPost then starts
 * CreateNewsfeedAsyncTask and waits for its JSON on a background thread, closing with RESULT_OK on
 * err_no "0" or toasting err_msg otherwise. mImageCaptureUri is kept in saved state, so the camera
 * result can still be read if the activity is recreated.
 */
package com.dormelio.gema;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelio.gema.task.CreateNewsfeedAsyncTask;
import com.dormelio.gema.util.AlertDialogManager;
import com.dormelio.gema.util.ConnectionDetector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostActivity extends Activity {
	/**
	 * Request codes given to startActivityForResult and switched on in onActivityResult.
	 * REQUEST_PICK_GROUP has the same value as the constant in PickGroupActivity.
	 */
	static final int REQUEST_PICK_IMAGE = 1;
	static final int REQUEST_PICK_CAMERA = 2;
	static final int REQUEST_PICK_GROUP = 3;
	protected static final int PICK_FROM_FILE = 2;
	protected static final int PICK_FROM_CAMERA = 1;
	/**
	 * File URI handed to the camera as EXTRA_OUTPUT and read back when REQUEST_PICK_CAMERA
	 * returns.
	 */
	private Uri mImageCaptureUri;
	protected static final String TAG = PostActivity.class.getSimpleName();
	protected EditText mPostField;
	protected ImageButton mSelecteGroupButton;
	protected Button mPostButton;
	protected TextView mSelectGroupField;
	protected ImageButton mAttachPhotoButton;
	protected ImageView mFileImageView;
	private boolean cancel;
	private String err_no;
	private String err_msg;
	/**
	 * Filesystem path of the chosen image, passed to the task unchanged. It stays null until a
	 * photo is picked or taken.
	 */
	private String fileURL;
	/**
	 * Decides the post type in doPost: "photos" when true, "thoughts" otherwise.
	 */
	private boolean isImageSelected = false;
	private String type;
	private String content;
	/**
	 * Comma-separated group ids such as "4, 9", built in onActivityResult. postToGroupName holds
	 * the matching names for display.
	 */
	private String postToGroup;
	private String postToGroupName;
	private String user_id;
	private String token;
	private SharedPreferences pref;
	protected CreateNewsfeedAsyncTask newFeedTask;
	protected static final String _CLASS = "newsfeed";
	protected static final String _ACTION = "create";
	private ConnectionDetector cd;
	private AlertDialogManager alert;
	boolean isInternetPresent = false;
	private String mFilePath = "";
	
	
	private long imageFileSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);
		pref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		token = pref.getString("token", "");
		user_id = pref.getString("user_id", "");
		cd = new ConnectionDetector(PostActivity.this);
		mPostField = (EditText) findViewById(R.id.txtPost);
		mSelectGroupField = (TextView) findViewById(R.id.txtGroup);
		mSelecteGroupButton = (ImageButton) findViewById(R.id.btnSelectGroup);
		mPostButton = (Button) findViewById(R.id.btnPost);
		mFileImageView = (ImageView) findViewById(R.id.imageViewFile);
		mAttachPhotoButton = (ImageButton) findViewById(R.id.btnAttachPhoto);
		
		mFileImageView.setVisibility(View.GONE);
		// Restores the capture URI saved in onSaveInstanceState, so the camera branch of
		// onActivityResult has a file to read.
		if (savedInstanceState != null) {
			mImageCaptureUri = savedInstanceState.getParcelable("capture_uri");
		}
		
		mAttachPhotoButton.setOnClickListener(photoOnClick);
		// The group text field and the group button both open the same picker.
		mSelectGroupField.setOnClickListener(selectGroupOnClick);
		mSelecteGroupButton.setOnClickListener(selectGroupOnClick);
		mPostButton.setOnClickListener(postOnClick);

		setupActionBar();
	}

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     boolean retVal;
	     // When the home button is pressed, close this screen
	     switch (item.getItemId()) {
	     case android.R.id.home:
	    	 finish();
	         // Up closes the screen and still returns whatever the superclass returns.
	         retVal = super.onOptionsItemSelected(item);
	         break;
	     default:
	    	 retVal = super.onOptionsItemSelected(item);
	    	 break;
	     }
	     
	     return retVal;
	 }

	View.OnClickListener selectGroupOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(cd.isConnectingToInternet()) {
				Intent intent = new Intent(PostActivity.this, PickGroupActivity.class);
				intent.putExtra("action", "post");
				startActivityForResult(intent, REQUEST_PICK_GROUP);
			}
			else {
				toastNoNetwork();
			}
		}
	};

	View.OnClickListener postOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reset on each click so an earlier failed check does not block this one.
			cancel = false;
			String post = mPostField.getText().toString();
			String group = mSelectGroupField.getText().toString();
			
			View focusView = null;
			
			if (TextUtils.isEmpty(post)) {
				cancel = true;
				mPostField.setError(getString(R.string.error_empty));
				focusView = mPostField;
			}
			// The group is checked second, so when both fields are empty both show an error and
			// focus goes to the group field.
			if (TextUtils.isEmpty(group)) {
				cancel = true;
				mSelectGroupField.setError(getString(R.string.error_empty));
				focusView = mSelectGroupField;
			}
			// focusView is set whenever cancel is true, because each check that sets cancel also
			// sets it.
			if (cancel) {
				focusView.requestFocus();
			} else {
				if(cd.isConnectingToInternet()) {
					doPost();
				}
				else {
					toastNoNetwork();
				}
			}

		}
	};
	
	View.OnClickListener photoOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showChooserDialog();
		}
	};



	public void toastNoNetwork() {
		Toast.makeText(this, "No internet connection available", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera may run long enough for the system to let this screen go.
		outState.putParcelable("capture_uri", mImageCaptureUri);
	}

	private void doPost() {
		cd = new ConnectionDetector(PostActivity.this);
		isInternetPresent = cd.isConnectingToInternet();
		if (!isInternetPresent) {
			alert.showAlertDialog(PostActivity.this, "Internet Connection Error",
					"Please connect to working Internet connection", false);
		}
		else {
			if (isImageSelected == true) {
				type = "photos";
			}
			else {
				type = "thoughts";
			}
			content = mPostField.getText().toString();

			newFeedTask = new CreateNewsfeedAsyncTask(this);
			// Argument order: class, action, user id, token, type, text, image path (null for a
			// text-only post), group ids.
			newFeedTask.execute(_CLASS, _ACTION, user_id, token, type, content, fileURL, postToGroup);
			Thread goForCreate = new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						JSONObject jsonResponse = newFeedTask.get();
						// toString(4) pretty-prints the response with four-space indentation for
						// the log.
						Log.i(TAG, jsonResponse.toString(4));
						err_no = jsonResponse.getString("err_no");
						if (!err_no.equals("0")) {
							err_msg = jsonResponse.getString("err_msg");
						}

					} catch (InterruptedException e) {
						Log.e(TAG, "InterruptedException caught!", e);
						err_no = "408";
						err_msg = "Internet connection not stable";
					} catch (ExecutionException e) {
						Log.e(TAG, "ExecutionException caught!", e);
						err_no = "408";
						err_msg = "Internet connection not stable";
					} catch (JSONException e) {
						Log.e(TAG, "JSONException caught!", e);
						err_no = "408";
						err_msg = "Internet connection not stable";
					}

					// The screen closes with RESULT_OK only when the post was created. Otherwise it
					// shows the reason and stays open with the text.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (err_no.equals("0")) {
								setResult(RESULT_OK);
								finish();
							} else {
								Toast.makeText(PostActivity.this, err_msg, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
			goForCreate.start();

		}
	}

	

	/**
	 * Resolves a content URI to a file path by querying its DATA column and reading the first row.
	 * managedQuery ties the cursor to this activity's lifecycle.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		// Get column index
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		// Move to first row
		cursor.moveToFirst();
		return cursor.getString(column_index);

	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case PostActivity.REQUEST_PICK_IMAGE:
			if (RESULT_OK == resultCode) {
				// Gallery result: the content URI is resolved to a file path through the DATA
				// column, in the same way as getPath.
				Uri uri = intent.getData();
				String[] filePathColumn = {MediaStore.Images.Media.DATA};

				Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				Log.d(TAG, "Path Segments: " + picturePath);
				fileURL = picturePath;
				// The path is recorded before the preview is decoded, so a preview failure, which
				// is only logged, still leaves the image attached.
				isImageSelected = true;

				Bitmap bitmap = null;
				try {
					bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
					mFileImageView.setVisibility(View.VISIBLE);
					mFileImageView.setImageBitmap(bitmap);
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Exception caught! " + e.getMessage(), e);
				} catch (IOException e) {
					Log.e(TAG, "Exception caught! " + e.getMessage(), e);
				}
			}
			break;
			
		case PostActivity.REQUEST_PICK_CAMERA:
			if (RESULT_OK == resultCode) {
				// The captured photo is the one to attach to the post
				fileURL = mImageCaptureUri.getPath();
				isImageSelected = true;
				Bitmap bitmap;
				try {
					bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageCaptureUri);
					mFileImageView.setVisibility(View.VISIBLE);
					mFileImageView.setImageBitmap(bitmap);
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Exception caught! " + e.getMessage(), e);
				} catch (IOException e) {
					Log.e(TAG, "Exception caught! " + e.getMessage(), e);
				}
				
			}
			break;
		case PostActivity.REQUEST_PICK_GROUP:
			if (RESULT_OK == resultCode) {
				// Cleared first so a new pick replaces the previous selection instead of being
				// appended to it.
				postToGroup = "";
				postToGroupName = "";
				String selectedGroup = intent.getStringExtra("selected_group");

				try {
					JSONArray selectedGroupJSONArray = new JSONArray(selectedGroup);
					for (int i = 0; i < selectedGroupJSONArray.length(); i++) {
						JSONObject group = selectedGroupJSONArray.getJSONObject(i);
						// Example:
						// [{"group_id":"4","group_name":"A"},{"group_id":"9","group_name":"B"}]
						// yields postToGroup "4, 9" and postToGroupName "A, B".
						if (i == 0) {
							postToGroup += group.getString("group_id");
							postToGroupName += group.getString("group_name");
						}
						else {
							
							postToGroup += ", " + group.getString("group_id");
							postToGroupName += ", " + group.getString("group_name");
						}
					}
					
					// Filling the field also satisfies the non-empty group check in postOnClick.
					mSelectGroupField.setText(postToGroupName);
					Log.i(TAG, "postToGroup: " + postToGroup);
				} catch (JSONException e) {
					Log.e(TAG, "Exception Caught! " + e.getMessage(), e);
				}
				
			}
		}
	}

	/**
	 * Scales by the smaller of the two ratios so the image fits inside a maxImageSize square and
	 * keeps its aspect. Example: 2000x1000 with max 500 gives ratio min(0.25, 0.5) = 0.25, so
	 * 500x250. Images smaller than the limit get a ratio above 1 and are enlarged.
	 */
	public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
		float ratio = Math.min((float) maxImageSize / realImage.getWidth(), (float) maxImageSize / realImage.getHeight());
		int width = Math.round((float) ratio * realImage.getWidth());
		int height = Math.round((float) ratio * realImage.getHeight());
		Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width, height, filter);
		return newBitmap;
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	/**
	 * Transforms an intent to a bitmap image.
	 * 
	 * @param data
	 *            The intent that we want to get the image from.
	 * @param context
	 *            Reference that will handle the contentResolver retrieving the
	 *            image.
	 * @return The bitmap image.
	 */
	public static Bitmap getBitmapFromCameraData(Intent data, Context context) {
		// Resolves the intent's content URI to a file path through the DATA column, then decodes
		// that file at full size.
		Uri selectedImage = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String picturePath = cursor.getString(columnIndex);
		cursor.close();

		return BitmapFactory.decodeFile(picturePath);
	}

	public boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		// MATCH_DEFAULT_ONLY counts only activities that accept implicit intents, which is how
		// startActivityForResult resolves this action.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	public void showChooserDialog() {
		final String choices[] = { "Camera", "Gallery" };
		AlertDialog.Builder ad = new AlertDialog.Builder(PostActivity.this);
		
		ad.setTitle("Choose photo").setItems(choices, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// which is the index into choices: 0 is Camera, 1 is Gallery.
				if (which == 0) {
					if (isIntentAvailable(PostActivity.this, MediaStore.ACTION_IMAGE_CAPTURE)) {
						
						try {
							Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							File photo = null;
							// The file exists before the camera starts so the camera has a target
							// to write into. Its URI is kept in a field for the result.
							photo = createImageFile();
							mImageCaptureUri = Uri.fromFile(photo);
							
							cameraIntent.putExtra (MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
							cameraIntent.putExtra("return-data", true);
							startActivityForResult(cameraIntent, REQUEST_PICK_CAMERA);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(getApplicationContext(), "Sorry, camera is not available",
								Toast.LENGTH_LONG).show();
					}
					
				} else if (which == 1) {
					// ACTION_PICK on the external images URI returns a content URI, which
					// onActivityResult resolves to a path.
					Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(Intent.createChooser(pickImageIntent, "Complete action using"),
							REQUEST_PICK_IMAGE);
				}
			}
		});
		AlertDialog adb = ad.create();
		adb.show();
	}

	protected File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile inserts a generated string between this prefix and ".jpg", so two
        // captures within the same second still get different files in the public Pictures
        // directory.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        );

        return image;
    }
	

}
