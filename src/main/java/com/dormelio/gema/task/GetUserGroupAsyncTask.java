/*
 * Sends class, action, user_id and token as a multipart POST to a fixed endpoint on a background
 * thread and returns the parsed JSON reply. A non-cancelable progress dialog is shown before the
 * work and dismissed in onPostExecute, which does nothing else with the result, so callers receive
 * it only as the task's result. The body is read only on HTTP 200; any other status, exception or
 * unparsable body returns the err_no 408 placeholder built first.
 */
package com.dormelio.gema.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dormelio.gema.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserGroupAsyncTask extends AsyncTask<String, Void, JSONObject> {
	protected static final String TAG = GetUserGroupAsyncTask.class.getSimpleName();
	String link = "https://app.example/api";
	protected JSONArray mJSONData;
	protected TextView mLoginErrorMsg;
	protected ProgressBar mProgressBar;
	protected Context context;
	protected boolean loginStatus;
	final String end = "\r\n";
	final String twoHyphens = "--";
	final String boundary = "*****++++++************++++++++++++";
	private ProgressDialog progressDialog;
	public SharedPreferences pref;
	
	public GetUserGroupAsyncTask(Context context) {
		this.context = context;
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
		// Placeholder reply, returned on every path except a 200 response that parses as a JSON
		// object.
		JSONObject jsonResponse= new JSONObject();
		try{
			jsonResponse.put("err_no", "408");
			jsonResponse.put("err_msg", "Internet connection not stable"); 
		} catch (JSONException ex) {
			Log.e(TAG, "Exception Caught " + ex.getMessage(), ex);
		}

		try {
			// Positional arguments: class, action, user_id, token; a shorter array is caught by
			// the generic handler.
			String _class = arg[0];
			String action = arg[1];
			String user_id = arg[2];
			String token = arg[3];
			
			URL url = new URL(link);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			
			conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
            conn.setDoOutput(true);
            conn.setConnectTimeout(10*1000);
            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
            
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"class\"" + end + end + _class + end);
            
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"action\"" + end + end + action + end);
            
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"user_id\"" + end + end + user_id + end);
            
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"token\"" + end + end + token + end);
            
            ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
            
			// getResponseCode sends the request and waits for the status line; for a status other
			// than 200 the body is not read and the placeholder stands.
			int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
	            String result = "";
				int bufferSize = 1024;
	            // Raw bytes are collected and decoded once as UTF-8, so a multibyte character
	            // split across two 1024-byte reads still decodes correctly.
	            ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
				byte[] data = new byte[bufferSize];
				InputStream is = conn.getInputStream();
				for (int leng; (leng = is.read(data)) != -1;) {
				
					responseBody.write(data, 0, leng);
					
				}
				result = responseBody.toString("UTF-8");
				jsonResponse = new JSONObject(result);
            }	
		}  catch (IOException ex) {
			// Failures are only logged here; the dialog stays up until onPostExecute dismisses it.
			logException(ex);
		} catch (Exception e) {
			logException(e);
		} 

		return jsonResponse;
	}
	@Override
	protected void onPostExecute(JSONObject result) {
		progressDialog.dismiss();
	}

	private void logException(Exception e) {
		Log.e(TAG, "Exception caught!", e);
	}
}
