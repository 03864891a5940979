/*
 * Sends four form fields (class, action, nip, password) as a multipart POST to a fixed endpoint on
 * a background thread and returns the parsed JSON reply. onPreExecute shows a non-cancelable
 * progress dialog, doInBackground writes the request and reads the whole response, and
 * onPostExecute dismisses the dialog and keeps the result in mJSONData. The returned object starts
 * as an err_no 408 placeholder and is replaced only when a reply parses as JSON, so a failure at
 * any step yields that placeholder rather than null. navigateToMainActivity records the login in
 * the shared preferences and opens MainActivity.
 */
package com.dormelio.gema.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dormelio.gema.MainActivity;
import com.dormelio.gema.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetImageAsyncTask extends AsyncTask<String, Void, JSONObject> {
	protected static final String TAG = GetImageAsyncTask.class.getSimpleName();
	String link = "https://app.example/api";
	protected JSONObject mJSONData;
	protected TextView mLoginErrorMsg;
	protected ProgressBar mProgressBar;
	protected Context context;
	protected boolean loginStatus;
	final String end = "\r\n";
	final String twoHyphens = "--";
	/**
	 * Every part opens with "--" plus this boundary plus CRLF, and the body closes with "--" plus
	 * boundary plus "--"; it must match the boundary given in the Content-Type header.
	 */
	final String boundary = "*****++++++************++++++++++++";
	private ProgressDialog progressDialog;
	public SharedPreferences pref;
	
	public GetImageAsyncTask(Context context) {
		this.context = context;
		 // The dialog is built here and shown in onPreExecute, so the same instance is dismissed
		 // both by the failure paths and by onPostExecute.
		 progressDialog = new ProgressDialog(context);
		 pref = context.getSharedPreferences(
				 context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
       
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		progressDialog.setMessage("Loading...");
        progressDialog.show();    
        progressDialog.setCancelable(false);
	}

	@Override
	protected JSONObject doInBackground(String... arg) {
		loginStatus= false;
		// The reply defaults to err_no "408" with a connection message; this object is returned
		// unless a server reply parses successfully.
		JSONObject jsonResponse= new JSONObject();
		try{
			jsonResponse.put("err_no", "408");
			jsonResponse.put("err_msg", "Internet connection not stable"); 
		} catch (JSONException ex) {
			Log.e(TAG, "Exception Caught " + ex.getMessage(), ex);
		}

		HttpURLConnection conn = null;
		try {
			// Arguments are positional: class, action, nip, password. Fewer than four throws
			// ArrayIndexOutOfBoundsException, which the generic catch logs, and the placeholder is
			// returned.
			String _class = arg[0];
			String action = arg[1];
			String nip = arg[2];
			String password = arg[3];
			
			URL url = new URL(link);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
            conn.setDoOutput(true);
            // 10*1000 is 10,000 ms and limits only connecting; no read timeout is set.
            conn.setConnectTimeout(10*1000);
            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
            
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"class\"" + end + end + _class + end);
            
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"action\"" + end + end + action + end);
            
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"nip\"" + end + end + nip + end);
            
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"password\"" + end + end + password + end);
 
            // The trailing "--" marks this delimiter as the end of the multipart body.
            ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
            
            String result = "";
			int bufferSize = 1024;
            StringBuffer responseBody = new StringBuffer();
			byte[] data = new byte[bufferSize];
			// No status check is made here; on an error status HttpURLConnection throws an
			// IOException from getInputStream, which lands in the catch below and leaves the
			// placeholder.
			InputStream is = conn.getInputStream();
			for (int leng; (leng = is.read(data)) != -1;) {
				// Each chunk of up to 1024 bytes is decoded on its own with the platform default
				// charset before being appended.
				responseBody.append(new String(data, 0, leng));
			}
			result = responseBody.toString();
			// A body that is not a JSON object throws JSONException, caught by the generic
			// handler, so jsonResponse keeps the placeholder.
			jsonResponse = new JSONObject(result);
			
		}  catch (IOException ex) {
			logException(ex);
			progressDialog.dismiss();
		} catch (Exception e) {
			logException(e);
			progressDialog.dismiss();
		} 

		return jsonResponse;
	}
	@Override
	protected void onPostExecute(JSONObject result) {
		progressDialog.dismiss();
		mJSONData= result;
	}

	/**
	 * Navigates to the MainActivity/Logged-in view.
	 */
	private void navigateToMainActivity(String nip) {	
		// commit writes synchronously, so loginStatus and nip are stored before MainActivity
		// starts and reads them.
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("loginStatus", true);
		editor.putString("nip", nip);
	    editor.commit();
	    
	    Intent intent = new Intent(context, MainActivity.class);
		// NEW_TASK lets a non-Activity context start the activity, and together with CLEAR_TASK it
		// removes the existing task so Back does not return to earlier screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	private void logException(Exception e) {
		Log.e(TAG, "Exception caught!", e);
	}

	
}
