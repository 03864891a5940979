/*
 * Sends a multipart POST to Cons.API_URL in which part i is named fields[i] and holds params[i],
 * then parses a 200 reply body as JSON. The result starts as the 408 object and is replaced only
 * by a parsed 200 reply. Any exception or any other status therefore returns the 408 object.
 * Subclasses only supply the field names.
 */
package com.dormelio.gema.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dormelio.gema.util.Cons;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * A request of the tasks that only send text fields: posts the task's arguments as a multipart
 * form, each under the field name of its place, and returns the parsed JSON reply. When no reply
 * comes, the result is err_no "408". The screens wait on it with get().
 */
public abstract class FormAsyncTask extends AsyncTask<String, Void, JSONObject> {
	protected static final String TAG = FormAsyncTask.class.getSimpleName();

	String link = Cons.API_URL;

	//MULTIPART HTTP
	final String end = "\r\n";
	final String twoHyphens = "--";
	final String boundary = "*****++++++************++++++++++++";

	/**
	 * The field names, in request order. execute needs at least this many params, or params[i]
	 * throws and the 408 object is returned. Extra params are ignored.
	 */
	private final String[] fields;

	protected FormAsyncTask(String... fields) {
		this.fields = fields;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		JSONObject jsonObjectData = new JSONObject();
		try {
			// Set first so that every failure path returns this object with no further handling.
			jsonObjectData.put("err_no", "408");
			jsonObjectData.put("err_msg", "Internet connection not stable");

			HttpURLConnection urlConnection = (HttpURLConnection) new URL(link).openConnection();
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.setRequestProperty("Charset", "UTF-8");
			urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
			urlConnection.setDoOutput(true);
			urlConnection.setConnectTimeout(10 * 1000);

			DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
			for (int i = 0; i < fields.length; i++) {
				dos.writeBytes(twoHyphens + boundary + end);
				dos.writeBytes("Content-Disposition: form-data; name=\"" + fields[i] + "\"" + end);
				dos.writeBytes(end);
				// Values are written as UTF-8 bytes. The headers use writeBytes, which keeps only
				// the low byte of each char, so non-ASCII text comes through intact only in the
				// values.
				dos.write((params[i] + end).getBytes("UTF-8"));
			}
			// The boundary followed by two hyphens closes the form.
			dos.writeBytes(twoHyphens + boundary + twoHyphens + end);

			// getResponseCode sends the body and waits for the status. Any status other than 200
			// skips parsing.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				ByteArrayOutputStream response = new ByteArrayOutputStream();
				InputStream is = urlConnection.getInputStream();
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = is.read(buffer)) != -1) {
					response.write(buffer, 0, bytesRead);
				}
				jsonObjectData = new JSONObject(response.toString("UTF-8"));
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception caught!", e);
		}
		return jsonObjectData;
	}
}
