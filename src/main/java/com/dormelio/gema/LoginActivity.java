/*
 * Runs the login screen: it checks that the ID and password are filled in, then posts them as
 * multipart form data through the inner AsyncTask. A separate thread blocks on that task's result.
 * On err_no "0" it writes the user fields and group IDs to shared preferences, saves the
 * downloaded photo to internal storage, and opens the main screen on a cleared task; any other
 * result is shown as a toast. Sign-up first starts a background fetch of branch data into the same
 * preferences and then opens activation. Forgot-password passes the last known ID to the reset
 * screen.
 */
package com.dormelio.gema;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelio.gema.model.InternalStorage;
import com.dormelio.gema.task.CabangAsyncTask;
import com.dormelio.gema.task.ForgotPasswordAsyncTask;
import com.dormelio.gema.task.LoadImage;
import com.dormelio.gema.util.AlertDialogManager;
import com.dormelio.gema.util.ConnectionDetector;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	protected static String TAG = LoginActivity.class.getSimpleName();
    public static ProgressDialog progress;
    /**
     * Sent as the "class" and "action" form fields on a login request, in that order, ahead of the
     * credentials.
     */
    protected static final String _CLASS = "user";
    protected static final String _CLASS_FPASS = "user";
    protected static final String _ACTION = "login";
    protected static final String _ACTION_FPASS = "forgot_password";

    /**
     * Set by validation in the login click handler; when true, the request is skipped and focus
     * moves to the offending field.
     */
    boolean cancel;
    /**
     * Written by the login worker thread and read afterwards on the UI thread; it starts empty, so
     * it cannot match "0" before a reply arrives.
     */
    String err_no = "";
    String err_msg;
    /**
     * Holds the "nip" intent extra at start and the typed value after each login attempt;
     * forgot-password forwards whichever is current, which may be null.
     */
    private String nip;
    private String password;


    private EditText mNIPField;
	private EditText mPasswordField;
	private Button mLoginButton;
    private Button mSignUpButton;
	private TextView mForgotPasswordText;
 
	/**
	 * Preferences file named by a string resource; a successful login stores the session fields
	 * here and loadCabangData stores the branch list here.
	 */
	public SharedPreferences pref; 

    AlertDialogManager alert;
    ConnectionDetector cd;

    private LoginAsyncTask loginTask;
    private CabangAsyncTask cabangAsyncTask;
    private ForgotPasswordAsyncTask forgotPassTask;

    private JSONObject cabangJSONResponse, user_data;
    private JSONObject forgotPassJSONResponse;
    private JSONArray cabangJSONArray;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        cancel = false;

        cd = new ConnectionDetector(this);

		/* Make the application to full screen 
		 * Hide title bar */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The no-title feature is requested before setContentView because window features cannot
		// be requested once content has been added.
		setContentView(R.layout.activity_login);
		
		pref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		
		mNIPField = (EditText) findViewById(R.id.fieldNIPLog);
		mPasswordField = (EditText) findViewById(R.id.fieldPassword);
		mLoginButton = (Button) findViewById(R.id.btnLogin);
		mSignUpButton = (Button) findViewById(R.id.btnSignUp);
        mForgotPasswordText = (TextView) findViewById(R.id.txtForgotPassword);

        mSignUpButton.setOnClickListener(signUpOnClick);
        mLoginButton.setOnClickListener(loginOnClick);
        mForgotPasswordText.setOnClickListener(forgotPassClick);

        // Without a "nip" extra, nip is null and the field gets null text, which a TextView shows
        // as empty.
        if(getIntent() != null){
            nip = getIntent().getStringExtra("nip");
            mNIPField.setText(nip);
        }

	}
    
    /**
     * Starts the branch fetch and opens activation at once, without waiting for the fetch to
     * finish or succeed.
     */
    View.OnClickListener signUpOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadCabangData();
        	Intent intent = new Intent(LoginActivity.this, ActivationActivity.class);
        	startActivity(intent);
        }
    };
    
    /**
     * Both fields are checked and both can show an error, but the password check runs second, so
     * with both empty the focus lands on the password field.
     */
    View.OnClickListener loginOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            nip = mNIPField.getText().toString();
            password = mPasswordField.getText().toString();

            nip.trim();
            password.trim();

            cancel = false;
            View focusView = null;
            if(TextUtils.isEmpty(nip)){
                mNIPField.setError(getString(R.string.error_field_required));
                focusView = mNIPField;
                cancel = true;
            }

            if(TextUtils.isEmpty(password)){
                mPasswordField.setError(getString(R.string.error_field_required));
                cancel = true;
                focusView = mPasswordField;
            }

            // focusView is non-null here, because every branch that sets cancel also sets
            // focusView.
            if(cancel){
                focusView.requestFocus();
            }else{
                // When the device is offline, only a short toast is shown and no task is started.
                if(cd.isConnectingToInternet()){
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mPasswordField.getWindowToken(), 0);
                    loginTask = new LoginAsyncTask(LoginActivity.this);
                    // Argument order must match the params[0..3] indexes read in doInBackground:
                    // class, action, nip, password.
                    loginTask.execute(_CLASS, _ACTION, nip, password);

                    // loginTask.get() blocks until doInBackground returns, so the wait and the
                    // storage work run on this extra thread instead of freezing the UI thread.
                    Thread login_thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String user_id;
                                user_data = loginTask.get();

                                // err_no "0" means success. "408" comes either from the server or
                                // from doInBackground itself, when the response is not HTTP 200 or
                                // the request throws, or from the catch below when a field is missing.
                                err_no = user_data.getString("err_no");
                                if (err_no.equals("0")) {
                                    // Each of these seven fields must be present; a missing one
                                    // throws JSONException before anything is written to
                                    // preferences.
                                    user_id = user_data.getString("user_id");
                                    String nip = user_data.getString("nip");
                                    String token = user_data.getString("token");
                                    String name = user_data.getString("name");
                                    String email = user_data.getString("email");
                                    String cabang = user_data.getString("cabang");
                                    String photo_url = user_data.getString("photo");
                                    JSONArray groupArrayJSON = null;

                                    // An absent or JSON-null "group" skips the group list
                                    // entirely, and the "groups" key is then left unwritten.
                                    if (!user_data.isNull("group")) {
                                        JSONArray groupJSONArray = user_data.getJSONArray("group");

                                        groupArrayJSON = new JSONArray();
                                        for (int i = 0; i < groupJSONArray.length(); i++) {
                                            // Flattens objects to their IDs, e.g.
                                            // [{"group_id":3},{"group_id":7}] becomes [3,7].
                                            groupArrayJSON.put(groupJSONArray.getJSONObject(i).get("group_id"));
                                        }
                                    }

                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putBoolean("isLogin", true);
                                    editor.putString("token", token);
                                    editor.putString("user_id", user_id);
                                    editor.putString("nip", nip);
                                    editor.putString("name", name);
                                    editor.putString("cabang", cabang);
                                    editor.putString("email", email);
                                    editor.putString("photo_url", photo_url);

                                    // Repeats the same null test, so groupArrayJSON is guaranteed
                                    // to be built whenever it is used here.
                                    if (!user_data.isNull("group")) {
                                        editor.putString("groups", groupArrayJSON.toString());
                                        Log.i(TAG, "group on Shared Pref: " + groupArrayJSON.toString(4));
                                    }
                                    // commit() writes synchronously on this worker thread, so the
                                    // session is on disk before MainActivity is started below.
                                    editor.commit();

                                    // Blocks again while LoadImage fetches an 80×80 bitmap; if the
                                    // fetch is interrupted or fails, the default user icon comes
                                    // back instead.
                                    Bitmap photo = convertFromURL(photo_url, 80, 80);
                                    InternalStorage.writeObject(getApplication(), "photo", photo);

                                } else if (err_no.equals("204")) {
                                    err_msg = user_data.getString("err_msg");
                                } else if (err_no.equals("204")) {
                                    err_msg = user_data.getString("err_msg");
                                } else if (err_no.equals("408")) {
                                    err_msg = user_data.getString("err_msg");
                                } else {
                                    err_msg = "Error Occured";
                                }

                            } catch (JSONException e) {
                                // A reply missing a field: nothing is stored, so fail as the task does.
                                err_no = "408";
                                err_msg = "Internet connection not stable";
                            } catch (Exception e) {
                            }

                            // Starting an activity and showing a toast must happen on the main
                            // thread, so the result is posted back there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (err_no.equals("0")) {

                                        Intent intent = new Intent(LoginActivity.this,
                                                MainActivity.class);
                                        // NEW_TASK together with CLEAR_TASK empties the back
                                        // stack, so Back from the main screen does not return to
                                        // login.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        finish();

                                    } else {
                                        Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_LONG).show();
                                    }

                                }
                            });
                        }
                    });
                    login_thread.start();
                }else{
                    Toast.makeText(LoginActivity.this, "No network connection. \nPlease try again.", Toast.LENGTH_SHORT).show();
                }
            }


        }
    };

    /**
     * Forwards nip, which is the last typed or intent-supplied ID, so the reset screen can prefill
     * it.
     */
    View.OnClickListener forgotPassClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
            intent.putExtra("nip", nip);
            startActivity(intent);
        }
    };

    /**
     * Posts the login form to the API and returns the parsed JSON reply. It starts from an err_no
     * "408" fallback object, which is kept on a non-200 status, an IOException or a body that is
     * not valid JSON.
     */
    public class LoginAsyncTask extends AsyncTask<String, Void, JSONObject> {

        protected final String TAG = LoginAsyncTask.class.getSimpleName();
        protected TextView mLoginErrorMsg;
        protected ProgressBar mProgressBar;
        /**
         * Single endpoint that receives every form field in one multipart POST.
         */
        String link = "https://portal.example/app/api";
        protected boolean loginStatus;
        protected JSONObject mJSONData;
        protected Context context;
        private ProgressDialog progressDialog;
        public SharedPreferences pref;

        public LoginAsyncTask(Context context){
            this.context = context;
            progressDialog = new ProgressDialog(context);
            pref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Logging in...");
            progressDialog.show();
            // Non-cancelable, so the user cannot dismiss the dialog while the request is pending.
            progressDialog.setCancelable(false);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            loginStatus = false;
            final String end = "\r\n";
            final String twoHyphens = "--";
            // Each part begins with "--" plus this boundary, and the body ends with "--" plus the
            // boundary plus "--"; the same string is declared in the Content-Type header.
            final String boundary =  "*****++++++************++++++++++++";
            JSONObject jsonResponse = new JSONObject();
            try{
                // Fallback result, replaced only when a reply is parsed or a non-200 status
                // produces an equivalent object.
                jsonResponse.put("err_no", "408");
                jsonResponse.put("err_msg", "Internet connection not stable");
            }catch (JSONException e){
                Log.e(TAG, "Exception Caught "+e.getMessage(), e);
            }

            try{
                String _class = params[0];
                String action = params[1];
                String nip = params[2];
                String password = params[3];

                URL url = new URL(link);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                // Only establishing the connection is limited, to 15 seconds.
                conn.setConnectTimeout(15000);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
                conn.setDoOutput(true);

                // With doOutput set, HttpURLConnection sends the request as a POST once the body
                // is written.
                DataOutputStream ds = new DataOutputStream(conn.getOutputStream());

                //FORM DATA
                ds.writeBytes(twoHyphens + boundary + end);
                ds.writeBytes("Content-Disposition: form-data; name=\"class\"" + end + end);
                // writeBytes keeps only the low byte of each char, so these plain fields go out
                // byte-per-char.
                ds.writeBytes(_class+end);

                ds.writeBytes(twoHyphens + boundary + end);
                ds.writeBytes("Content-Disposition: form-data; name=\"action\"" + end + end);
                ds.writeBytes(action + end);

                ds.writeBytes(twoHyphens + boundary + end);
                ds.writeBytes("Content-Disposition: form-data; name=\"nip\"" + end + end);
                ds.writeBytes(nip + end);

                ds.writeBytes(twoHyphens + boundary + end);
                ds.writeBytes("Content-Disposition: form-data; name=\"password\"" + end + end);
                // The password is encoded as UTF-8 bytes instead of using writeBytes, so
                // characters outside Latin-1 are not truncated.
                ds.write((password + end).getBytes("UTF-8"));

                // The closing delimiter adds the trailing "--" that ends the multipart body.
                ds.writeBytes(twoHyphens + boundary + twoHyphens + end);

                //SENDING DATA
                ds.close();

                // The first getResponseCode call sends the request and waits for the status; the
                // next call reuses the stored value.
                Log.i(TAG, "Response Code1 : "+conn.getResponseCode() + " " +conn.getResponseMessage());
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                    int bufferSize = 1024;
                    StringBuffer b = new StringBuffer();
                    InputStream is = conn.getInputStream();
                    byte[] data = new byte[bufferSize];
                    int leng = 0;
                    // read returns -1 at end of stream, which ends the loop; each chunk is
                    // appended as it arrives.
                    while((leng = is.read(data)) > 0){
                        b.append(new String(data, 0, leng));
                    }

                    String result = b.toString();
                    // If the body is not valid JSON, the constructor throws before assignment, and
                    // the 408 fallback is returned unchanged.
                    jsonResponse = new JSONObject(result);
                }else{
                    JSONObject failedJSON = new JSONObject();
                    failedJSON.put("err_no", "408");
                    failedJSON.put("err_msg", "Internet connection not stable");
                    jsonResponse = failedJSON;
                }


            }catch (IOException e){
                Log.e(TAG, "IO Exception caught! "+e.getMessage(), e);
                // The dialog is dismissed here on failure, and onPostExecute dismisses it again in
                // every case.
                progressDialog.dismiss();
            }catch(JSONException e){
                Log.e(TAG, "JSON Exception caught! "+e.getMessage(), e);
                progressDialog.dismiss();
            }

            return jsonResponse;
        }

        @Override
        protected void onPostExecute (JSONObject result) {
            progressDialog.dismiss();
            // Kept on the task for reference; the login thread reads the same object through
            // get().
            mJSONData = result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressDialog.dismiss();
        }
    }

    /**
     * Fetches the branch list with the parameters "data" and "cabang" and, on err_no "0", stores
     * its "data" array in preferences under "cabangJSON". When offline, it shows a non-cancelable
     * dialog whose Retry button calls this method again.
     */
    private void loadCabangData(){

        if(cd.isConnectingToInternet()){
            cabangAsyncTask = new CabangAsyncTask(LoginActivity.this);
            cabangAsyncTask.execute("data", "cabang");

            Thread cabang_thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on its own thread because get() blocks until CabangAsyncTask
                        // finishes.
                        cabangJSONResponse = cabangAsyncTask.get();
                        // A null reply or any err_no other than "0" leaves the stored branch list
                        // untouched.
                        if(cabangJSONResponse != null && cabangJSONResponse.getString("err_no").equals("0")){
                            cabangJSONArray = cabangJSONResponse.getJSONArray("data");
                            Log.i(TAG, "cabang: "+cabangJSONArray.toString(4));

                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("cabangJSON", cabangJSONArray.toString());
                            editor.commit();
                        }
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Exception catch " + e.getMessage(), e);
                    } catch (ExecutionException e) {
                        Log.e(TAG, "Exception catch " + e.getMessage(), e);
                    } catch (JSONException e) {
                        Log.e(TAG, "Exception catch " + e.getMessage(), e);
                    }
                }
            });
            cabang_thread.start();
        }else{
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
            alertDialogBuilder.setTitle("Failed!");
            alertDialogBuilder.setMessage("No internet connection available\nPlease try again!").setCancelable(false).
                    setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            loadCabangData();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Starts with the bundled ic_user bitmap as a placeholder and replaces it with what LoadImage
     * returns for the URL at the requested size. It blocks on get(), so it is called from the
     * login worker thread.
     */
    Bitmap convertFromURL(String photo_url, int reqWidth, int reqHeight){
        Resources res = getResources();
        Drawable d = res.getDrawable(R.drawable.ic_user);
        Bitmap mIcon_val = ((BitmapDrawable)d).getBitmap();

        try {

            LoadImage task = new LoadImage(this, reqWidth, reqHeight);
            task.execute(photo_url);
            mIcon_val = task.get();

        } catch (InterruptedException e) {
            Log.e(TAG, "Exception caught! "+e.getMessage(), e);
        } catch (ExecutionException e) {
            Log.e(TAG, "Exception caught! "+e.getMessage(), e);
        }

        return mIcon_val;
    }

    /**
     * Shows a non-cancelable dialog whose single "Ok" button closes it.
     */
    void showDialog(String title, String message){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message).setCancelable(false).
                setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
