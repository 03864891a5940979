/*
 * Creates a newsfeed post through the JSON API at link, optionally attaching one local file, while
 * a non-cancelable progress dialog is shown. doInBackground takes eight strings, writes the text
 * fields as multipart parts, then streams the file's bytes as a final part when file_url is
 * non-null, and parses the reply as a JSONObject. A preset 408 error object is returned when an
 * IOException or JSONException occurs. The connect timeout is 30 seconds rather than the 10 used
 * for comments.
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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateNewsfeedAsyncTask extends AsyncTask<String, Void, JSONObject> {
	protected static final String TAG = CreateNewsfeedAsyncTask.class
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

	public CreateNewsfeedAsyncTask(Context context) {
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
			// Order is class, action, user_id, token, type, content, file_url, post_to_group. Only
			// IOException and JSONException are caught below, so passing fewer than eight strings
			// throws out of doInBackground instead of producing the fallback.
			String _class = params[0];
			String action = params[1];
			String user_id = params[2];
			String token = params[3];
			String type = params[4];
			String content = params[5];
			String file_url = params[6];
			String post_to_group = params[7];

			// A null file_url means a text-only post. Otherwise the filename sent is the last path
			// segment, for example "/sdcard/DCIM/a.jpg" gives "a.jpg"; a path with no slash is
			// used whole.
			if (file_url != null) {
				String[] photo_split = file_url.split("/");
				photo_name = photo_split[photo_split.length - 1];
			}

			HttpURLConnection conn = (HttpURLConnection) new URL(link)
					.openConnection();
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + this.boundary);
			conn.setDoOutput(true);
			conn.setConnectTimeout(30000);

			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());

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
			data += "Content-Disposition: form-data; name=\"content\"\r\n\r\n"
					+ content + "\r\n";
			data += twoHyphens + boundary + "\r\n";
			data += "Content-Disposition: form-data; name=\"type\"\r\n\r\n"
					+ type + "\r\n";
			data += twoHyphens + boundary + "\r\n";
			data += "Content-Disposition: form-data; name=\"post_to_group\"\r\n\r\n"
					+ post_to_group + "\r\n";
			// Trace without a file: "--boundary--" CRLF, then the CRLF from the next step follows
			// the closing line.
			data += twoHyphens + boundary + (file_url == null ? twoHyphens : "") + "\r\n";
			// Without a file that was the closing boundary. With one, the file part's header follows
			// the last boundary line. The blank line written next ends those headers, so the raw
			// file bytes must come right after it.
			if (file_url != null) {
				data += "Content-Disposition: form-data; name=\"file\";filename=\""
						+ photo_name + "\"" + "\r\n";
			}
			data += "\r\n";

			ds.write(data.getBytes("UTF-8"));

			int bufferSize = 1024;

			if (file_url != null) {
				// A missing or unreadable path throws FileNotFoundException, an IOException, so
				// the 408 fallback is returned.
				FileInputStream fStream = new FileInputStream(file_url);
				byte[] buffer = new byte[bufferSize];
				int length = -1;
				// Copies the file in 1024-byte chunks so the whole file never sits in memory.
				while ((length = fStream.read(buffer)) != -1) {
					ds.write(buffer, 0, length);
				}
				// The CRLF ends the file data before the closing boundary; without it the
				// delimiter would run into the last file bytes.
				ds.writeBytes(end);
				ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
				fStream.close();
			}
			
			// The body must be complete and the stream closed before getInputStream below reads
			// the reply.
			ds.flush();
			ds.close();

			StringBuffer b = new StringBuffer();
			InputStream is = conn.getInputStream();

			int length = 0;
			byte[] buffer = new byte[bufferSize];
			while ((length = is.read(buffer)) != -1) {
				b.append(new String(buffer, 0, length));
			}
			String result = b.toString();
			// Logs the raw reply at info level before parsing.
			Log.i(TAG, "Resp: " + result);

			jsonResponse = new JSONObject(result);

		} catch (IOException e) {
			Log.e(TAG, "IO Exception caught! " + e.getMessage(), e);
			progressDialog.dismiss();
		} catch (JSONException e) {
			Log.e(TAG, "JSON Exception caught! " + e.getMessage(), e);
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
