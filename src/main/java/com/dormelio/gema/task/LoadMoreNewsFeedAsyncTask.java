/*
 * Fetches a further page of feed items by sending six form fields as a multipart POST and parsing
 * the JSON reply, with no progress dialog: the dialog field is never created and onPreExecute adds
 * nothing. The body is read only on HTTP 200; other statuses produce an explicit err_no 408
 * object, and exceptions leave the placeholder built at the start. onPostExecute stores the result
 * in mJSONData and calls handleJSONResponse straight away, which shows a toast only when the
 * stored object is null.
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

public class LoadMoreNewsFeedAsyncTask extends AsyncTask<String, Void, JSONObject> {
	protected static final String TAG = LoadMoreNewsFeedAsyncTask.class.getSimpleName();
	private SharedPreferences pref;
	
	protected Context context;
	String link = "https://app.example/api";
	final String end = "\r\n";
	final String twoHyphens = "--";
	final String boundary = "*****++++++************++++++++++++";
	
	private ProgressDialog progressDialog;
	protected JSONObject mJSONData;
	
	/**
	 * No ProgressDialog is built here, unlike the tasks that show one, since this task runs
	 * without a loading dialog.
	 */
	public LoadMoreNewsFeedAsyncTask(Context context) {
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
		// Starting placeholder, kept when an exception interrupts the request.
		JSONObject jsonResponse= new JSONObject();
		try{
			jsonResponse.put("err_no", "408");
			jsonResponse.put("err_msg", "Internet connection not stable"); 
		} catch (JSONException ex) {
			Log.e(TAG, "Exception Caught " + ex.getMessage(), ex);
		}

		try {	
			// Positional arguments: class, action, user_id, token, old_id, max; fewer than six
			// throws, and the generic catch returns the placeholder.
			String _class = arg[0];
			String action = arg[1];
			String user_id = arg[2];
			String token = arg[3];
			String old_id = arg[4];
			String max = arg[5];
			
			URL url = new URL(link);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			
			conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
            conn.setDoOutput(true);
            conn.setConnectTimeout(10*1000);
            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
            
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"class\"" + end + end + _class + end);
            
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"action\"" + end + end + action + end);
            
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"user_id\"" + end + end + user_id + end);
            
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"token\"" + end + end + token + end);
            
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"old_id\"" + end + end + old_id + end);
            
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"max\"" + end + end + max + end);
            
            ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
            
			// Reading the status sends the request; only 200 leads to reading and parsing the
			// body.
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
            	// A non-200 status gets a fresh object with the same err_no and err_msg as the
            	// placeholder, so both failure kinds look the same to handleJSONResponse.
            	JSONObject failedJSON = new JSONObject();
            	failedJSON.put("err_no", "408");
            	failedJSON.put("err_msg", "Internet connection not stable"); 
            	jsonResponse = failedJSON;
            }
		}  catch (IOException ex) {
			Log.e(TAG, "IO Exception caught! " + ex.getMessage(), ex);
		} catch (Exception e) {
			// Despite its log text, this branch catches every non-IO exception, including
			// JSONException from parsing and a short argument array.
			Log.e(TAG, "JSON Exception caught! " + e.getMessage(), e);
		} 

		return jsonResponse;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		mJSONData= result;
		// handleJSONResponse runs on the UI thread right after the result is stored, so its toast
		// can be shown here.
		handleJSONResponse();
	}
	
	public void handleJSONResponse() {
		// doInBackground returns non-null on every path, so this toast appears only if
		// handleJSONResponse is called before onPostExecute.
		if (mJSONData == null) {
			Toast.makeText(context,
					"Error occurred, please try again",
					Toast.LENGTH_LONG).show();
		} else {
			try {
				// The comparison result is not used; the only visible effect is a logged
				// JSONException when err_no is absent.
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
