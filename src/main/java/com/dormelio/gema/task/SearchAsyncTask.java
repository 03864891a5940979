/*
 * Posts a search to a fixed endpoint as three multipart fields and returns the parsed reply.
 * onPostExecute also stores the reply for handleJSONResponse. The result starts as the 408 object.
 * A 200 reply replaces it, another status swaps in a fresh 408 object, and an exception leaves it
 * in place, so the result is never null.
 */
package com.dormelio.gema.task;

import android.content.Context;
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

/**
 * Posts search, type and max as multipart form data to the search endpoint. The reply or a 408
 * object is kept in mJSONData.
 */
public class SearchAsyncTask extends AsyncTask<String, Void, JSONObject> {
	protected static final String TAG = SearchAsyncTask.class.getSimpleName();
	protected Context context;
	/**
	 * Written by onPostExecute on the UI thread, read by handleJSONResponse.
	 */
	protected JSONObject mJSONData;

	final String end = "\r\n";
	final String twoHyphens = "--";
	final String boundary = "*****++++++************++++++++++++";

	String link = "https://api.social.example/app/api/search";

	public SearchAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		JSONObject jsonResponse = new JSONObject();

		try {
			// Set before the request so that any exception below returns this object.
			jsonResponse.put("err_no", "408");
			jsonResponse.put("err_msg", "Internet connection not stable");
		} catch (JSONException e) {
			Log.e(TAG, "Exception Caught " + e.getMessage(), e);
		}
		try {
			// params order is search, type, max. The body writes them in a different order, which
			// does not matter because parts are matched by name.
			String search = params[0];
			String type = params[1];
			// If params has fewer than three entries, this throws, and the second catch leaves the
			// 408 object as the result.
			String max = params[2];
			URL url = new URL(link);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + this.boundary);
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);

			Log.i(TAG, link + " " + search + " " + type);
			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());

			ds.writeBytes(twoHyphens + boundary + end);
			// max and type are written with writeBytes, which keeps only the low byte of each
			// char, so only ASCII comes through unchanged in them. search is sent as UTF-8 bytes.
			ds.writeBytes("Content-Disposition: form-data; name=\"max\""
					+ end + end + max + end);
			ds.writeBytes(twoHyphens + boundary + end);
			ds.write(("Content-Disposition: form-data; name=\"search\""
					+ end + end + search + end).getBytes("UTF-8"));
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; name=\"type\""
					+ end + end + type + end);
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes(end);
			// Closing the stream ends the request body before the status is read.
			ds.close();

			// The first getResponseCode call sends the request if needed. The next call reuses the
			// cached status.
			Log.i(TAG,"Response Code : " + conn.getResponseCode() + " " + conn.getResponseMessage());
			// Only status 200 is parsed. Any other status, not only a network problem, is reported
			// as the 408 object.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				int bufferSize = 1024;

				ByteArrayOutputStream b = new ByteArrayOutputStream();
				InputStream is = conn.getInputStream();

				int length = 0;
				byte[] buffer = new byte[bufferSize];
				// read returns 0 only for a zero-length buffer, so with 1024 bytes this test ends
				// the loop the same way as checking for -1.
				while ((length = is.read(buffer)) > 0) {
					b.write(buffer, 0, length);
				}
				String result = b.toString("UTF-8");
				// A 200 body that is not valid JSON throws here. The second catch logs it and the
				// 408 object set at the start is returned.
				jsonResponse = new JSONObject(result);
			} else {
				JSONObject failedJSON = new JSONObject();
				failedJSON.put("err_no", "408");
				failedJSON.put("err_msg",
						"Internet connection not stable");
				jsonResponse = failedJSON;
			}

		} catch (IOException e) {
			// The catches only log. jsonResponse keeps the last value it had: the initial 408
			// object unless a step above replaced it.
			Log.e(TAG, "IO Exception caught! " + e.getMessage(), e);
		} catch (Exception e) {
			Log.e(TAG, "JSON Exception caught! " + e.getMessage(), e);
		}

		return jsonResponse;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// Runs on the UI thread after doInBackground. mJSONData is never cleared afterwards, so
		// later calls to handleJSONResponse see the same reply.
		mJSONData = result;
	}

	public void handleJSONResponse() {
		// mJSONData stays null until onPostExecute has run, so calling this earlier shows the
		// error toast.
		if (mJSONData == null) {
			// The toast is made with context, so this must run on a thread that has a Looper,
			// normally the UI thread.
			Toast.makeText(context, "Error occurred, please try again",
					Toast.LENGTH_LONG).show();
		} else {
			try {
				// A reply without err_no throws JSONException, which is only logged.
				if (mJSONData.getString("err_no").equals("0")) {
				} else {
				}
			} catch (JSONException e) {
				logException(e);
			}
		}
	}

	private void logException(Exception e) {
		Log.e(TAG, "Exception caught!", e);
	}
}
