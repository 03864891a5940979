/*
 * Sends one newsfeed id to a fixed get_newsfeed endpoint as a multipart form post and parses the
 * reply as JSON, showing a non-cancelable progress dialog meanwhile. doInBackground starts from a
 * fallback object with err_no "408", which stays the result when connecting, reading or parsing
 * fails. onPostExecute dismisses the dialog, stores the result in mJSONData and calls
 * handleJSONResponse, which shows a toast only when the result is null.
 */
package com.dormelio.gema;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsfeedDetailTask extends AsyncTask<String, Void, JSONObject> {
	private ProgressDialog progressDialog;
	protected Context context;
	protected static final String TAG = NewsfeedDetailTask.class
			.getSimpleName();
	protected JSONObject mJSONData;
	private SharedPreferences pref;

	/**
	 * Pieces of the multipart framing; the boundary must match the one declared in the
	 * Content-Type header.
	 */
	final String end = "\r\n";
	final String twoHyphens = "--";
	final String boundary = "*****++++++************++++++++++++";
	
	String link;
	
	/**
	 * Builds the progress dialog here so onPreExecute can show it before the background work
	 * begins.
	 */
	public NewsfeedDetailTask(Context context) {
		this.link = "https://portal.example/app/api/get_newsfeed";
		this.context = context;
		this.progressDialog = new ProgressDialog(context);
		pref = context.getSharedPreferences(context.getString(R.string.preference_file_key),
	 			Context.MODE_PRIVATE);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		// Fallback reply returned when the request fails before a server response is parsed.
		JSONObject jsonResponse = new JSONObject();
		
		try {
			jsonResponse.put("err_no", "408");
			jsonResponse.put("err_msg", "Internet connection not stable");
		} catch (JSONException e) {
			Log.e(TAG, "Exception Caught " + e.getMessage(), e);
		}
		
		try {			
			HttpURLConnection conn = null;
			DataOutputStream outputStream = null;
			
			// Only the first parameter is used, as the news_id form value.
			String newsfeed_id = params[0];
			
			// Open a HTTP connection to the URL
			URL url = new URL(link);
			conn = (HttpURLConnection) url.openConnection();

			// Allow Outputs
			conn.setDoOutput(true);

			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + this.boundary);

			// adding timout
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);

			outputStream = new DataOutputStream(conn.getOutputStream());
			// Body layout: boundary line, part header, blank line, id value, then the closing
			// boundary.
			outputStream.writeBytes(this.twoHyphens + this.boundary + this.end);

			outputStream
					.writeBytes("Content-Disposition: form-data; name=\"news_id\""
							+ this.end + this.end + newsfeed_id + this.end);		

			// The closing boundary ends with two extra hyphens, which marks the end of the form.
			outputStream.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.end);

			// read the output from the server
			InputStream inputStream = conn.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];

			// Reads in 1024-byte chunks until read returns -1 at end of stream; the whole body is
			// gathered before UTF-8 decoding, so multibyte characters split across chunks decode
			// correctly.
			while (true) {
				int bytesRead = inputStream.read(buffer);
				if (bytesRead == -1)
					break;
				response.write(buffer, 0, bytesRead);
			}

			// create JSON object from response
			String myResponse = response.toString("UTF-8");
			// A body that is not valid JSON throws here and leaves the fallback reply as the
			// result.
			jsonResponse = new JSONObject(myResponse);

			Log.e(TAG, link);
			Log.e(TAG, myResponse);
			
			return jsonResponse;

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
		progressDialog.dismiss(); // hide progress dialog
		mJSONData = result; // assign result as JSON object
		handleJSONResponse(); // handle JSON

	}

	public void handleJSONResponse() {
		if (mJSONData == null) { // check for null value
			Toast.makeText(context, "Error occurred, please try again",
					Toast.LENGTH_LONG).show();
		} else { // else check the error number of the response
			try {
				mJSONData.getString("err_no").equals("0");
			} catch (JSONException e) {
				logException(e);
			}
		}
	}

	private void logException(Exception e) {
		Log.e(TAG, "Exception caught!", e);
	}

}
