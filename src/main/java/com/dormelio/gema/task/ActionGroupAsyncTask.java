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
 * Joins or leaves a group: posts class, action ("join" or "leave"), user_id, token and group_id,
 * and returns the parsed JSON reply, or the err_no 408 object when anything fails.
 */
public class ActionGroupAsyncTask extends AsyncTask<String, Void, JSONObject> {
	protected static final String TAG = ActionGroupAsyncTask.class.getSimpleName();
	String link = "https://app.example/api";
	protected Context context;
	final String end = "\r\n";
	final String twoHyphens = "--";
	final String boundary = "*****++++++************++++++++++++";

	public ActionGroupAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected JSONObject doInBackground(String... arg) {
		JSONObject jsonResponse = new JSONObject();
		try {
			jsonResponse.put("err_no", "408");
			jsonResponse.put("err_msg", "Internet connection not stable");
		} catch (JSONException ex) {
			Log.e(TAG, "Exception Caught " + ex.getMessage(), ex);
		}

		try {
			String[] names = { "class", "action", "user_id", "token", "group_id" };

			URL url = new URL(link);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			conn.setDoOutput(true);
			conn.setConnectTimeout(10 * 1000);
			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());

			for (int i = 0; i < names.length; i++) {
				ds.writeBytes(twoHyphens + boundary + end);
				ds.writeBytes("Content-Disposition: form-data; name=\"" + names[i] + "\"" + end + end + arg[i] + end);
			}
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes(end);

			StringBuffer responseBody = new StringBuffer();
			byte[] data = new byte[1024];
			InputStream is = conn.getInputStream();
			for (int leng; (leng = is.read(data)) != -1;) {
				responseBody.append(new String(data, 0, leng));
			}
			jsonResponse = new JSONObject(responseBody.toString());
		} catch (Exception e) {
			Log.e(TAG, "Exception caught!", e);
		}
		return jsonResponse;
	}
}
