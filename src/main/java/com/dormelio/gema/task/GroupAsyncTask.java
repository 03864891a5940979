/*
 * Sends only the class and action fields as a multipart POST, parses the reply as JSON, and stores
 * it in mJSONData once onPostExecute runs on the UI thread. handleJSONResponse reads that stored
 * object afterwards: err_no "0" is logged as success, and any other value shows its err_msg in a
 * toast. The request is called in order: constructor, then execute (dialog shown, request sent,
 * dialog dismissed), then handleJSONResponse.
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

public class GroupAsyncTask extends AsyncTask<String, Void, JSONObject> {
	protected static final String TAG = GroupAsyncTask.class.getSimpleName();
	private SharedPreferences pref;
	
	protected Context context;
	String link = "https://app.example/api";
	final String end = "\r\n";
	final String twoHyphens = "--";
	final String boundary = "*****++++++************++++++++++++";
	
	private ProgressDialog progressDialog;
	protected JSONObject mJSONData;
	
	public GroupAsyncTask(Context context) {
		this.context = context;
		progressDialog = new ProgressDialog(context);
        pref= context.getSharedPreferences(
        		context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		progressDialog.setMessage("Loading...");
        progressDialog.show();    
        progressDialog.setCancelable(false);
	}

	@Override
	protected JSONObject doInBackground(String... arg) {
		// Placeholder reply with err_no "408"; a failed request leaves it in place, so
		// handleJSONResponse toasts its message.
		JSONObject jsonResponse= new JSONObject();
		try{
			jsonResponse.put("err_no", "408");
			jsonResponse.put("err_msg", "Internet connection not stable"); 
		} catch (JSONException ex) {
			Log.e(TAG, "Exception Caught " + ex.getMessage(), ex);
		}

		try {	
			// Only two positional arguments are read: class, then action.
			String _class = arg[0];
			String action = arg[1];
			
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
            
            // After the two fields the body ends with a plain delimiter line and an empty line,
            // not the "--"-suffixed closing delimiter written by the other tasks.
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes(end);
            
            String result = "";
            int bufferSize = 1024;
            ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
			byte[] data = new byte[bufferSize];
			// The status is not checked; an error status makes getInputStream throw IOException
			// and the placeholder is returned.
			InputStream is = conn.getInputStream();
			for (int leng; (leng = is.read(data)) != -1;) {
				responseBody.write(data, 0, leng);
			}
			result = responseBody.toString("UTF-8");
			jsonResponse = new JSONObject(result);	
		}  catch (IOException ex) {
			logException(ex);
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
		mJSONData= result;
	}
	
	/**
	 * Must be called after onPostExecute; before that mJSONData is null and only the generic error
	 * toast appears, because doInBackground itself never returns null.
	 */
	public void handleJSONResponse() {
		if (mJSONData == null) {
			Toast.makeText(context,
					"Error occurred, please try again",
					Toast.LENGTH_LONG).show();
		} else {
			try {
				// err_no "0" means success; the placeholder's "408" takes the else branch. A
				// missing err_no or err_msg throws JSONException, which is logged without a toast.
				if(mJSONData.getString("err_no").equals("0")){

					// toString(4) pretty-prints with an indent of four spaces.
					Log.i(TAG, "json: "+mJSONData.toString(4));
					
				} else {
					String error_msg= mJSONData.getString("err_msg");
					Toast.makeText(context, error_msg, Toast.LENGTH_LONG)
							.show();
					Log.d(TAG, "error messages: " + error_msg);
				}
			} catch (JSONException ex) {
				logException(ex);
			}
		}
	}

	private void logException(Exception e) {
		Log.e(TAG, "Exception caught!", e);
	}

	
}
