/*
 * Loads a further page of search results by posting search, type, old_id and max as a multipart
 * POST to a search endpoint and parsing the JSON reply, with no progress dialog. Only HTTP 200
 * bodies are parsed; other statuses produce an err_no 408 object and exceptions return the
 * placeholder made first. onPostExecute stores the result in mJSONData and immediately calls
 * handleJSONResponse, which toasts only when nothing is stored. The search text is the one field
 * written as UTF-8 bytes.
 */
package com.dormelio.gema.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dormelio.gema.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadMoreSearchAsyncTask extends AsyncTask<String, Void, JSONObject> {
	protected static final String TAG = LoadMoreSearchAsyncTask.class.getSimpleName();
	private SharedPreferences pref;
	
	protected Context context;
	/**
	 * Uses a search path, not the general endpoint used by the other tasks.
	 */
	String link = "https://app.example/api/search";
	final String end = "\r\n";
	final String twoHyphens = "--";
	final String boundary = "*****++++++************++++++++++++";

	private ProgressDialog progressDialog;
	protected JSONObject mJSONData;
	
	public LoadMoreSearchAsyncTask(Context context) {
		this.context = context;
        pref= context.getSharedPreferences(
        		context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}

	@Override
	protected JSONObject doInBackground(String... arg) {
		JSONObject jsonResponse= new JSONObject();
		try{
			jsonResponse.put("err_no", "408");
			jsonResponse.put("err_msg", "Internet connection not stable"); 
		} catch (JSONException ex) {
			Log.e(TAG, "Exception Caught " + ex.getMessage(), ex);
		}

		try {	
			// Positional arguments: search, type, old_id, max; a shorter array is caught by the
			// generic handler.
			String search = arg[0];
			String type = arg[1];
			String old_id = arg[2];
			String max = arg[3];
			
			URL url = new URL(link);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Logs the endpoint, search text and type at info level before the body is written.
			Log.i(TAG,link+" "+search+" "+type);
			
			conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
            conn.setDoOutput(true);
            conn.setConnectTimeout(10*1000);
            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
            
            ds.writeBytes(twoHyphens + boundary + end);
            // writeBytes keeps only the low byte of each char, so the search text is encoded with
            // getBytes("UTF-8") instead; for example "é" is sent as the two bytes 0xC3 0xA9 rather
            // than one truncated byte.
            ds.write(("Content-Disposition: form-data; name=\"search\"" + end + end + search + end).getBytes("UTF-8"));
            
            ds.writeBytes(twoHyphens + boundary + end);
            // The remaining fields go through writeBytes, which encodes plain ASCII values
            // unchanged.
            ds.writeBytes("Content-Disposition: form-data; name=\"type\"" + end + end + type + end);
            
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"old_id\"" + end + end + old_id + end);
            
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"max\"" + end + end + max + end);
            
            // The body ends with a delimiter line and an empty line, not the "--"-suffixed closing
            // form.
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes(end);
            
			int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
	            String result = "";
				int bufferSize = 1024;
	            ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
				byte[] data = new byte[bufferSize];
				InputStream is = conn.getInputStream();
				for (int leng; (leng = is.read(data)) != -1;) {
					responseBody.write(data, 0, leng);
				}
				result = responseBody.toString("UTF-8");
				jsonResponse = new JSONObject(result);
            } else {
            	// A non-200 status gets a fresh object with the same contents as the placeholder.
            	JSONObject failedJSON = new JSONObject();
            	failedJSON.put("err_no", "408");
            	failedJSON.put("err_msg", "Internet connection not stable"); 
            	jsonResponse = failedJSON;
            }
		}  catch (IOException ex) {
			Log.e(TAG, "IO Exception caught! " + ex.getMessage(), ex);
		} catch (Exception e) {
			Log.e(TAG, "JSON Exception caught! " + e.getMessage(), e);
		} 

		return jsonResponse;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		mJSONData= result;
		// Called on the UI thread right after storing the result, which the toast in
		// handleJSONResponse needs.
		handleJSONResponse();
	}
	
	public void handleJSONResponse() {
		if (mJSONData == null) {
			Toast.makeText(context,
					"Error occurred, please try again",
					Toast.LENGTH_LONG).show();
		} else {
			try {
				// The boolean is not used; only a missing err_no has an effect, a logged
				// JSONException.
				mJSONData.getString("err_no").equals("0");
			} catch (JSONException ex) {
				logException(ex);
			}
		}
	}

	private void logException(Exception e) {
		Log.e(TAG, "Exception caught!", e);
	}

	
}
