/*
 * Resets a password by POSTing a verification code and the new password twice as
 * multipart/form-data, then parsing the JSON reply. onPreExecute shows the dialog and
 * doInBackground runs the request. onPostExecute stores the result in mJSONData before dismissing
 * the dialog.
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

public class ResetPasswordAsyncTask extends AsyncTask<String, Void, JSONObject> {
	protected static final String TAG = ResetPasswordAsyncTask.class.getSimpleName();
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

	public ResetPasswordAsyncTask(Context context) {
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
		// Fallback reply with err_no 408, returned if anything below fails.
		JSONObject jsonResponse = new JSONObject();
		try {
			jsonResponse.put("err_no", "408");
			jsonResponse.put("err_msg", "Internet connection not stable");
		} catch (JSONException e1) {
			Log.e(TAG, "Exception Caught " + e1.getMessage(), e1);
		}
		try {
			// params[0..4] are class, action, verification code, new password and its
			// confirmation; fewer than five throws into the catch.
			String _class = params[0];
			String action = params[1];
			String verification_code = params[2];
			String password = params[3];
			String confirm_password = params[4];

			URL url;

			url = new URL(link);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type",
							"multipart/form-data;boundary=" + boundary);
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);

			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
			// class and action go through writeBytes at one byte per char, while the user-entered
			// fields below are encoded as UTF-8 bytes.
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; name=\"class\""
					+ end + end + _class + end);
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; name=\"action\""
					+ end + end + action + end);
			ds.writeBytes(twoHyphens + boundary + end);
			ds.write(("Content-Disposition: form-data; name=\"verification_code\""
					+ end + end + verification_code + end).getBytes("UTF-8"));
			ds.writeBytes(twoHyphens + boundary + end);
			// params[3] is sent under the form name new_password, not password.
			ds.write(("Content-Disposition: form-data; name=\"new_password\""
					+ end + end + password + end).getBytes("UTF-8"));
			ds.writeBytes(twoHyphens + boundary + end);
			ds.write(("Content-Disposition: form-data; name=\"confirm_password\""
					+ end + end + confirm_password + end).getBytes("UTF-8"));
			// The body ends with the closing delimiter.
			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
			int bufferSize = 1024;

			StringBuffer b = new StringBuffer();

			// The request is sent when the input stream is requested. Chunks are decoded with the
			// platform default charset, and the whole text must be one JSON object or the catch
			// returns the fallback.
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
		// The reply, or the 408 fallback, stays in mJSONData after the dialog is closed.
		mJSONData = result;
		progressDialog.dismiss();
	}

	private void logException(Exception e) {
		Log.e(TAG, "Exception caught!", e);
	}
}
