/*
 * Posts a comment to the JSON API at link as a multipart form on a background thread, with a
 * non-cancelable progress dialog shown in onPreExecute and dismissed in onPostExecute.
 * doInBackground builds the whole request body as one string, sends it as UTF-8, reads the reply
 * and parses it into a JSONObject. A preset error object with err_no 408 is returned whenever
 * connecting, writing, reading or parsing throws, so the caller always receives a JSONObject.
 */
package com.dormelio.gema.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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

public class CreateCommentAsyncTask extends AsyncTask<String, Void, JSONObject> {
	protected static final String TAG = CreateCommentAsyncTask.class
			.getSimpleName();

	protected Context context;
	protected boolean loginStatus;
	protected JSONObject mJSONData;
	protected TextView mLoginErrorMsg;
	protected ProgressBar mProgressBar;
	private ProgressDialog progressDialog;
	public SharedPreferences pref;

	final String end = "\r\n";
	final String twoHyphens = "--";
	final String boundary = "*****++++++************++++++++++++";
	String link = "https://api.social.example/app/api";
	private Bitmap bitmap;
	String photo_name;

	public CreateCommentAsyncTask(Context context) {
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
		progressDialog.setMessage("Loading . . . ");
		progressDialog.show();
		progressDialog.setCancelable(false);
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		JSONObject jsonResponse = new JSONObject();

		try {
			// Fallback result, replaced only when the reply parses; any exception below leaves
			// this 408 object as the return value.
			jsonResponse.put("err_no", "408");
			jsonResponse.put("err_msg", "Internet connection not stable");
		} catch (JSONException e) {
			Log.e(TAG, "Exception Caught " + e.getMessage(), e);
		}
		try {
			// Callers must pass at least seven strings in this order; fewer throws
			// ArrayIndexOutOfBoundsException, which the generic catch turns into the 408 fallback.
			// A null value is concatenated as the text "null".
			String _class = params[0];
			String action = params[1];
			String user_id = params[2];
			String token = params[3];
			String type = params[4];
			String content_id = params[5];
			String comment = params[6];

			HttpURLConnection conn = (HttpURLConnection) new URL(link)
					.openConnection();
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + this.boundary);
			conn.setDoOutput(true);
			// Limits only connecting to 10 seconds; no read timeout is set, so a stalled reply can
			// block this background thread.
			conn.setConnectTimeout(10000);

			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());

			// Each field is one part: a "--" plus boundary line, a Content-Disposition header, a
			// blank line, then the value and CRLF.
			String data = "";
			data += twoHyphens + boundary + "\r\n";
			data += "Content-Disposition: form-data; name=\"class\"\r\n\r\n"
					+ _class + "\r\n";
			data += twoHyphens + boundary + "\r\n";
			data += "Content-Disposition: form-data; name=\"action\"\r\n\r\n"
					+ action + "\r\n";
			data += twoHyphens + boundary + "\r\n";
			data += "Content-Disposition: form-data; name=\"user_id\"\r\n\r\n"
					+ user_id + "\r\n";
			data += twoHyphens + boundary + "\r\n";
			data += "Content-Disposition: form-data; name=\"token\"\r\n\r\n"
					+ token + "\r\n";
			data += twoHyphens + boundary + "\r\n";
			data += "Content-Disposition: form-data; name=\"type\"\r\n\r\n"
					+ type + "\r\n";
			data += twoHyphens + boundary + "\r\n";
			data += "Content-Disposition: form-data; name=\"content_id\"\r\n\r\n"
					+ content_id + "\r\n";
			data += twoHyphens + boundary + "\r\n";
			data += "Content-Disposition: form-data; name=\"comment\"\r\n\r\n"
					+ comment + "\r\n";
			// The trailing "--" after the boundary marks the end of the multipart body.
			data += twoHyphens + boundary + twoHyphens + "\r\n";

			// Encoding as UTF-8 keeps non-ASCII comment text intact, unlike
			// DataOutputStream.writeBytes, which keeps only the low byte of each char.
			ds.write(data.getBytes("UTF-8"));

			int bufferSize = 1024;

			StringBuffer b = new StringBuffer();
			// Requesting the input stream sends the request and waits for the reply;
			// HttpURLConnection throws IOException here for error statuses, which leads to the
			// fallback.
			InputStream is = conn.getInputStream();

			int length = 0;
			byte[] buffer = new byte[bufferSize];
			while ((length = is.read(buffer)) != -1) {
				b.append(new String(buffer, 0, length));
			}
			String result = b.toString();

			// A reply that is not a JSON object throws JSONException, caught below, so the 408
			// object is returned instead.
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
		progressDialog.dismiss();
	}

	private void logException(Exception e) {
		Log.e(TAG, "Exception caught!", e);
	}
}
