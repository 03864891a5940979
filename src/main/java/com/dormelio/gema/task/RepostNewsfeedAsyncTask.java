/*
 * Reposts a newsfeed item by POSTing six text fields as multipart/form-data and parsing the JSON
 * reply. onPreExecute shows a progress dialog that cannot be cancelled, and doInBackground builds
 * and sends the body and reads the reply. onPostExecute then dismisses the dialog and keeps the
 * result in mJSONData.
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

public class RepostNewsfeedAsyncTask extends AsyncTask<String, Void, JSONObject> {
	protected static final String TAG = RepostNewsfeedAsyncTask.class.getSimpleName();
	protected Context context;
	protected ProgressBar mProgressBar;
	protected TextView mLoginErrorMsg;
	protected boolean loginStatus;
	public SharedPreferences pref;
	protected JSONObject mJSONData;
	String link = "https://portal.example/service/api";
	final String end = "\r\n";
	final String twoHyphens = "--";
	final String boundary = "*****++++++************++++++++++++";
	private ProgressDialog progressDialog;

	public RepostNewsfeedAsyncTask(Context context) {
		this.context = context;
		progressDialog = new ProgressDialog(context);
		pref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key),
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
		loginStatus = false;
		// Fallback reply with err_no 408, returned when sending, reading or parsing fails.
		JSONObject jsonResponse = new JSONObject();
		try {
			jsonResponse.put("err_no", "408");
			jsonResponse.put("err_msg", "Internet connection not stable");
		} catch (JSONException e1) {
			Log.e(TAG, "Exception Caught " + e1.getMessage(), e1);
		}
		try {
			// params[0..5] are class, action, user_id, token, newsfeed_id and group_id, in that
			// order; a shorter array throws and the fallback is returned.
			String _class = params[0];
			String action = params[1];
			String user_id = params[2];
			String token = params[3];
			String newsfeed_id = params[4];
			String group_id = params[5];
			URL url;

			url = new URL(link);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type",
							"multipart/form-data;boundary=" + boundary);
			conn.setDoOutput(true);
			// Limits only the connect phase, to 10 seconds.
			conn.setConnectTimeout(10000);

			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
			// writeBytes sends only the low byte of each char, so the values go out as one byte
			// per character rather than as UTF-8.
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; name=\"class\""
					+ end + end + _class + end);
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; name=\"action\""
					+ end + end + action + end);
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; name=\"user_id\""
					+ end + end + user_id + end);
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; name=\"token\""
					+ end + end + token + end);
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; name=\"newsfeed_id\""
					+ end + end + newsfeed_id + end);
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; name=\"group_id\""
					+ end + end + group_id + end);
			// The body ends with the closing delimiter.
			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
			int bufferSize = 1024;

			StringBuffer b = new StringBuffer();

			// Getting the input stream completes the request; reply chunks are decoded with the
			// platform default charset and joined before parsing.
			InputStream is = conn.getInputStream();
			byte[] responseBuffer = new byte[bufferSize];
			int leng = -1;
			while ((leng = is.read(responseBuffer)) != -1) {
				b.append(new String(responseBuffer, 0, leng));
			}

			String result = b.toString();
			jsonResponse = new JSONObject(result);
			return jsonResponse;
		} catch (IOException e1) {
			logException(e1);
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
		mJSONData = result;
	}

	private void logException(Exception e) {
		Log.e(TAG, "Exception caught!", e);
	}
}
