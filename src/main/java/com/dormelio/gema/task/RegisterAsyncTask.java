/*
 * Registers a user by sending a multipart/form-data POST to a fixed endpoint and turning the JSON
 * reply into a toast. The caller passes ten string params to execute. onPreExecute shows a
 * progress dialog that cannot be cancelled, doInBackground writes eight text fields and a photo
 * part and parses the reply, and onPostExecute dismisses the dialog and keeps the result in
 * mJSONData. handleJSONResponse reads that stored result, so it only has meaning once
 * onPostExecute has run; before that it sees null and shows a generic error. Error replies also
 * write loginStatus false to the shared preferences opened in the constructor.
 */
package com.dormelio.gema.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dormelio.gema.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAsyncTask extends AsyncTask<String, Void, JSONObject> {
	protected static final String TAG = RegisterAsyncTask.class
			.getSimpleName();
	protected Context context;
	protected ProgressBar mProgressBar;
	protected boolean loginStatus;
	public SharedPreferences pref;
	protected JSONObject mJSONData;
	String link = "https://portal.example/service/api";
	final String end = "\r\n";
	final String twoHyphens = "--";
	/**
	 * Delimiter between parts; it must match the boundary named in the Content-Type header, and
	 * the body ends with twoHyphens + boundary + twoHyphens.
	 */
	final String boundary = "*****++++++************++++++++++++";
	/**
	 * Set from params[2] during doInBackground and kept as a field, while the other form values
	 * stay local.
	 */
	String nip;
	ProgressDialog progressDialog;

	public RegisterAsyncTask(Context context) {
		this.context = context;
		progressDialog = new ProgressDialog(context);
		pref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key),
				Context.MODE_PRIVATE);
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
		// Fallback reply returned whenever the request or parsing fails: err_no 408 with a
		// connection message, so the result always has the same shape as a server reply.
		JSONObject jsonResponse = new JSONObject();
		try {
			jsonResponse.put("err_no", "408");
			jsonResponse.put("err_msg",
					"Internet connection not stable");
		} catch (JSONException e1) {
			Log.e(TAG, "Exception Caught " + e1.getMessage(), e1);
		}
		try {
			// The params are positional: params[0..9] are class, action, nip, name, password,
			// confirm_password, cabang_id, email, photo path and the "true" flag for a picked
			// photo. An array shorter than ten throws and falls to the catch below.
			String _class = params[0];
			String action = params[1];

			nip = params[2];
			String name = params[3];
			String password = params[4];
			String confirm_password = params[5];
			String cabang_id = params[6];
			String email = params[7];
			String photo_url = params[8];
			String isImage = params[9];
			String photo_name = "png";
			// The photo part's filename is the last path segment, so "/sdcard/DCIM/a.jpg" gives
			// "a.jpg"; without a photo it stays "png".
			if (isImage.equals("true")) {
				String[] photo_split = photo_url.split("/");
				photo_name = photo_split[photo_split.length - 1];
			}

			URL url;

			url = new URL(link);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);
			conn.setDoOutput(true);
			// Only the connect phase is limited, to 30 seconds; reads keep the connection's
			// default timeout.
			conn.setConnectTimeout(30000);

			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
			String data = "";
			// Each text part is "--boundary", CRLF, its header, a blank line, then the value and
			// CRLF. The whole text is sent as UTF-8.
			data += twoHyphens + boundary + end;
			data += "Content-Disposition: form-data; name=\"class\"" + end;
			data += end;
			data += _class + end;
			data += twoHyphens + boundary + end;
			data += "Content-Disposition: form-data; name=\"action\"" + end;
			data += end;
			data += action + end;

			data += twoHyphens + boundary + end;
			data += "Content-Disposition: form-data; name=\"nip\"" + end;
			data += end;
			data += nip + end;

			data += twoHyphens + boundary + end;
			data += "Content-Disposition: form-data; name=\"name\"" + end;
			data += end;
			data += name + end;

			data += twoHyphens + boundary + end;
			data += "Content-Disposition: form-data; name=\"password\"" + end;
			data += end;
			data += password + end;

			data += twoHyphens + boundary + end;
			data += "Content-Disposition: form-data; name=\"confirm_password\""
					+ end;
			data += end;
			data += confirm_password + end;

			data += twoHyphens + boundary + end;
			data += "Content-Disposition: form-data; name=\"cabang_id\"" + end;
			data += end;
			data += cabang_id + end;

			data += twoHyphens + boundary + end;
			data += "Content-Disposition: form-data; name=\"email\"" + end;
			data += end;
			data += email + end;

			data += twoHyphens + boundary + end;
			// The photo part's header is written with the text fields, and its bytes follow
			// straight after this blank line in either branch below.
			data += "Content-Disposition: form-data; name=\"photo\";filename=\""
					+ photo_name + "\"" + end;
			data += end;

			Log.d(TAG, "data length: " + data.length());
			ds.write(data.getBytes("UTF-8"));

			int bufferSize = 1024;
			byte[] buffer;
			// Streams the chosen file 1024 bytes at a time, then ends the part with CRLF and
			// writes the closing delimiter.
			if (isImage.equals("true")) {
				FileInputStream fStream = new FileInputStream(photo_url);

				buffer = new byte[bufferSize];
				int length = -1;
				while ((length = fStream.read(buffer)) != -1) {
					ds.write(buffer, 0, length);
				}

				ds.writeBytes(end);
				ds.writeBytes(twoHyphens + boundary + twoHyphens + end);

				fStream.close();
				ds.flush();
				ds.close();
			} else {
				// No photo chosen: upload the bundled default user icon
				Drawable userIcon = context.getResources().getDrawable(
						R.drawable.ic_user);
				// The icon is taken from the app resources as a bitmap and re-encoded as JPEG at
				// quality 100, so it can be sent like a file.
				BitmapDrawable bitDw = ((BitmapDrawable) userIcon);
				Bitmap bitmap = bitDw.getBitmap();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				byte[] imageInByte = stream.toByteArray();
				System.out.println("........length......" + imageInByte);

				ByteArrayInputStream bis = new ByteArrayInputStream(imageInByte);

				buffer = new byte[bufferSize];
				int length = -1;
				while ((length = bis.read(buffer)) != -1) {
					ds.write(buffer, 0, length);
				}

				ds.writeBytes(end);
				ds.writeBytes(twoHyphens + boundary + twoHyphens + end);

				bis.close();
				ds.flush();
				ds.close();
			}

			StringBuffer b = new StringBuffer();

			// Getting the input stream sends the request and waits for the reply. Each chunk is
			// turned into text with the platform default charset, and the joined text is parsed as
			// one JSON object.
			InputStream is = conn.getInputStream();
			int bufferLength = 1024;
			byte[] responseBuffer = new byte[bufferLength];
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
		super.onPostExecute(result);
		progressDialog.dismiss();
		// Stores the reply for handleJSONResponse; nothing is shown to the user here.
		mJSONData = result;
	}

	/**
	 * err_no "0" shows a success toast. Any other code, including 203 and 204, shows err_msg and
	 * stores loginStatus false. A reply that lacks err_no, or lacks err_msg on an error path,
	 * throws JSONException, which is only logged.
	 */
	public void handleJSONResponse() {
		if (mJSONData == null) {
			Toast.makeText(context, "Error occurred, please try again",
					Toast.LENGTH_LONG).show();
		} else {
			try {
				String error_no = mJSONData.getString("err_no");
				if (error_no.equals("0")) {
					String user_id = mJSONData.getString("user_id");
					Toast.makeText(context, "Success Register", Toast.LENGTH_SHORT).show();
				} else if (error_no.equals("204")) {
					String error_msg = mJSONData.getString("err_msg");
					Toast.makeText(context, error_msg, Toast.LENGTH_LONG)
							.show();
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("loginStatus", false);
					// commit writes synchronously on the calling thread, so the flag is stored
					// before the method returns.
					editor.commit();
					Log.d(TAG, "error messages: " + error_msg);
				} else if (error_no.equals("203")) {
					String error_msg = mJSONData.getString("err_msg");
					Toast.makeText(context, error_msg, Toast.LENGTH_LONG)
							.show();
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("loginStatus", false);
					editor.commit();
					Log.d(TAG, "error messages: " + error_msg);
				} else {
					String error_msg = mJSONData.getString("err_msg");
					Log.d(TAG, "JSON: " + mJSONData.toString());
					Toast.makeText(context, error_msg, Toast.LENGTH_LONG)
							.show();
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("loginStatus", false);
					editor.commit();
					Log.d(TAG, "error messages: " + error_msg);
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
