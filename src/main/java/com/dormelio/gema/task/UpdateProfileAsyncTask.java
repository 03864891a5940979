/*
 * Uploads profile settings and an optional photo as one multipart/form-data POST and hands back
 * the server's JSON answer. The AsyncTask steps run in a fixed order. onPreExecute shows the
 * progress dialog made in the constructor on the UI thread, doInBackground builds and sends the
 * body on a worker thread, and onPostExecute dismisses that same dialog. Any failure leaves the
 * preset 408 object as the result, so the result is never null.
 */
package com.dormelio.gema.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a profile update as a multipart/form-data POST. params order: class, action, user_id,
 * token, notif_post, notif_comment, photo path, and "true" when that path is a file to upload.
 */
public class UpdateProfileAsyncTask extends AsyncTask<String, Void, JSONObject> {
	protected static final String TAG = UpdateProfileAsyncTask.class.getSimpleName();
	protected Context context;
	String link = "https://portal.example/service/api";
	final String end = "\r\n";
	final String twoHyphens = "--";
	/**
	 * Every part opens with two hyphens plus this string, and the body closes with it plus two
	 * more hyphens, so it must not appear inside any value or the photo bytes.
	 */
	final String boundary = "*****++++++************++++++++++++";
	ProgressDialog progressDialog;

	public UpdateProfileAsyncTask(Context context) {
		this.context = context;
		progressDialog = new ProgressDialog(context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.setMessage("Loading... ");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		// This answer is returned unchanged if any later step throws, including a failed read or
		// an answer that is not JSON; only the final parse replaces it.
		JSONObject jsonResponse = new JSONObject();
		try {
			jsonResponse.put("err_no", "408");
			jsonResponse.put("err_msg", "Internet connection not stable");
		} catch (JSONException e1) {
			Log.e(TAG, "Exception Caught " + e1.getMessage(), e1);
		}
		try {
			String[] names = { "class", "action", "user_id", "token", "notif_post", "notif_comment" };
			String photo_url = params[6];
			String isImage = params[7];
			// Used when nothing is uploaded. Example: params[6] "/pics/me.jpg" with params[7]
			// "true" gives "me.jpg" instead.
			String photo_name = "png";
			if (isImage.equals("true")) {
				String[] photo_split = photo_url.split("/");
				photo_name = photo_split[photo_split.length - 1];
			}

			HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			conn.setDoOutput(true);
			conn.setConnectTimeout(30000);

			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
			String data = "";
			// Writes one text part per name from params[0] to params[5], so callers must pass all
			// eight params in the documented order.
			for (int i = 0; i < names.length; i++) {
				data += twoHyphens + boundary + end;
				data += "Content-Disposition: form-data; name=\"" + names[i] + "\"" + end;
				data += end;
				data += params[i] + end;
			}
			data += twoHyphens + boundary + end;
			// The photo part is always sent, with an empty body when params[7] is not "true".
			// writeBytes sends only the low byte of each char.
			data += "Content-Disposition: form-data; name=\"photo\";filename=\"" + photo_name + "\"" + end;
			data += end;
			ds.writeBytes(data);

			if (isImage.equals("true")) {
				FileInputStream fStream = new FileInputStream(photo_url);
				byte[] buffer = new byte[1024];
				int length = -1;
				while ((length = fStream.read(buffer)) != -1) {
					ds.write(buffer, 0, length);
				}
				fStream.close();
			}
			ds.writeBytes(end);
			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
			ds.flush();
			ds.close();

			StringBuffer b = new StringBuffer();
			// For an error HTTP status, getInputStream throws, which leaves the 408 answer.
			InputStream is = conn.getInputStream();
			byte[] responseBuffer = new byte[1024];
			int leng = -1;
			while ((leng = is.read(responseBuffer)) != -1) {
				b.append(new String(responseBuffer, 0, leng));
			}
			jsonResponse = new JSONObject(b.toString());
		} catch (Exception e) {
			Log.e(TAG, "Exception caught!", e);
		}
		return jsonResponse;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
	}
}
