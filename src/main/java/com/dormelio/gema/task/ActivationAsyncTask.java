package com.dormelio.gema.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks an activation code: posts class, action, nip, name and code as multipart form data and
 * returns the parsed reply, or the 408 fallback when the request fails.
 */
public class ActivationAsyncTask extends AsyncTask<String, Void, JSONObject> {
	protected static final String TAG = ActivationAsyncTask.class.getSimpleName();

	protected Context context;
	final String end = "\r\n";
	final String twoHyphens = "--";
	final String boundary = "*****++++++************++++++++++++";
	String link = "https://api.social.example/app/api";

	public ActivationAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		JSONObject jsonResponse = new JSONObject();
		try {
			jsonResponse.put("err_no", "408");
			jsonResponse.put("err_msg", "Internet connection not stable");
		} catch (JSONException e) {
			Log.e(TAG, "Exception Caught " + e.getMessage(), e);
		}
		try {
			// params hold class, action, nip, name and code in that order.
			String[] names = { "class", "action", "nip", "name", "code" };

			HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);

			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
			for (int i = 0; i < names.length; i++) {
				ds.writeBytes(twoHyphens + boundary + end);
				ds.writeBytes("Content-Disposition: form-data; name=\"" + names[i] + "\"" + end + end
						+ params[i] + end);
			}
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes(end);

			StringBuffer b = new StringBuffer();
			InputStream is = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = is.read(buffer)) != -1) {
				b.append(new String(buffer, 0, length));
			}
			jsonResponse = new JSONObject(b.toString());
		} catch (Exception e) {
			Log.e(TAG, "Exception caught!", e);
		}
		return jsonResponse;
	}
}
