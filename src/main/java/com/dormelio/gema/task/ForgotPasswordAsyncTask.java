/*
 * Sends a forgot-password request identified by nip to the JSON API at link, as a multipart form,
 * with a non-cancelable progress dialog shown during the call. doInBackground writes the three
 * fields straight to the connection stream, reads the whole reply and parses it as a JSONObject,
 * returning a preset 408 error object if any exception occurs. onPostExecute stores the result in
 * mJSONData and dismisses the dialog.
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

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordAsyncTask extends AsyncTask<String, Void, JSONObject> {	
	protected static final String TAG = ForgotPasswordAsyncTask.class.getSimpleName();
	
	protected Context context;
	protected boolean loginStatus;
	protected JSONObject mJSONData;
	protected TextView mLoginErrorMsg;
	protected ProgressBar mProgressBar;
	private ProgressDialog progressDialog;
	public SharedPreferences pref;
	
	final String end = "\r\n";
	final String twoHyphens ="--";
	final String boundary ="*****++++++************++++++++++++";
	String link = "https://api.social.example/app/api";
	
	public ForgotPasswordAsyncTask(Context context) {
		this.context = context;
		progressDialog = new ProgressDialog(context);
		pref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key),
				Context.MODE_PRIVATE);
	}
	
	@Override
	protected void onPreExecute() {
		// Setup Progress Dialog.
		super.onPreExecute();
		progressDialog.setMessage("Loading...");  
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		loginStatus = false;
		JSONObject jsonResponse = new JSONObject();
		
		try {
			jsonResponse.put("err_no", "408");
			jsonResponse.put("err_msg", "Internet connection not stable");
		} catch (JSONException e) {
			Log.e(TAG, "Exception Caught " + e.getMessage(), e);
		} 			
		try {
			// Expects class, action and nip in this order; fewer strings throw, and the generic
			// catch returns the 408 fallback.
			String _class = params[0];
			String action = params[1];
			String nip = params[2];
			

			URL url = new URL(link);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" +this.boundary);
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);

			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());

			// writeBytes keeps only the low byte of each char, so each character of the field
			// values goes out as a single byte.
			ds.writeBytes(twoHyphens + boundary + "\r\n"); 
			ds.writeBytes("Content-Disposition: form-data; name=\"class\"\r\n\r\n"+_class+"\r\n");
			ds.writeBytes(twoHyphens + boundary + "\r\n");
			ds.writeBytes("Content-Disposition: form-data; name=\"action\"\r\n\r\n"+action+"\r\n");
			ds.writeBytes(twoHyphens + boundary  + "\r\n");
			ds.writeBytes("Content-Disposition: form-data; name=\"nip\"\r\n\r\n"+nip+"\r\n");
			// The closing boundary carries a trailing "--"; no file part follows this request.
			ds.writeBytes(twoHyphens + boundary + twoHyphens + "\r\n");
			
			int bufferSize = 1024;

			StringBuffer b = new StringBuffer();
			InputStream is = conn.getInputStream();

			int length = 0;
			byte[] buffer = new byte[bufferSize];
			while ((length = is.read(buffer)) != -1) {
				b.append(new String(buffer, 0, length));
			}
			String result = b.toString();

			// A reply that is not a JSON object throws JSONException and the 408 object is
			// returned instead.
			jsonResponse = new JSONObject(result);

		} catch (IOException e) {
			logException(e);
			progressDialog.dismiss();			
		} catch (Exception e) {
			logException(e);
			progressDialog.dismiss();
		}

		return jsonResponse;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// mJSONData is assigned only here in this class, so it holds nothing until the task has
		// finished.
		mJSONData = result;
		progressDialog.dismiss();
	}
	
	private void logException(Exception e) {
		Log.e(TAG, "Exception caught!", e);
	}
}
