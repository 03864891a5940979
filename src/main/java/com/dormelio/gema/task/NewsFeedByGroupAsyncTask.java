/*
 * Downloads the feed of one group from the portal API on a background thread. doInBackground posts
 * class, action, user_id, token and group_id as multipart/form-data, reads the whole reply as
 * UTF-8 and parses it into a JSONObject. onPreExecute shows a progress dialog, and onPostExecute
 * dismisses it and stores the result in mJSONData. The status code is not checked, so a reply that
 * cannot be read or parsed, or any exception, leaves a placeholder with err_no "408" as the
 * result.
 */
package com.dormelio.gema.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.dormelio.gema.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedByGroupAsyncTask extends AsyncTask<String, Void, JSONObject> {
    protected static final String TAG = NewsFeedByGroupAsyncTask.class.getSimpleName();
    protected Context context;
    private SharedPreferences pref;

    /**
     * Set in onPostExecute; it is null until then and stays null after cancellation.
     */
    protected JSONObject mJSONData;
    private ProgressDialog progressDialog;
    String link = "https://portal-api.example/mobile/api";
    final String end = "\r\n";
    final String twoHyphens = "--";
    final String boundary = "*****++++++************++++++++++++";


    public NewsFeedByGroupAsyncTask(Context context){
        this.context = context;

        progressDialog = new ProgressDialog(context);

        pref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog.setMessage("Downloading your data...");
        progressDialog.show();
        // Stops the Back key from closing the dialog during the download.
        progressDialog.setCancelable(false);

    }

    @Override
    protected JSONObject doInBackground(String... params) {
        // Returned as is when the request does not complete
        JSONObject jsonResponse = new JSONObject();

        try{
            jsonResponse.put("err_no", "408");
            jsonResponse.put("err_msg", "Internet connection not stable");

        } catch (JSONException e) {
            Log.e(TAG, "Exception Caught " + e.getMessage(), e);
        }

        try{

            // Needs at least five strings in this order: class, action, user_id, token, group_id;
            // fewer end in the catch-all with the placeholder result.
            String _class = params[0];
            String action = params[1];
            String user_id = params[2];
            String token = params[3];
            String group_id = params[4];

            URL url = new URL(link);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");

            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
            conn.setDoOutput(true);
            // Enabling output makes the request a POST; only connecting is limited to 10 seconds.
            conn.setConnectTimeout(10000);

            DataOutputStream request = new DataOutputStream(
                    conn.getOutputStream());

            // Every field uses the same layout: a delimiter line, a Content-Disposition line, an
            // empty line and the value, each closed with CRLF.
            request.writeBytes(this.twoHyphens + this.boundary + this.end);
            request.writeBytes("Content-Disposition: form-data; name=\"class\""
                    + this.end);
            request.writeBytes(this.end);
            request.writeBytes(_class + end);

            request.writeBytes(twoHyphens + boundary + end);
            request.writeBytes("Content-Disposition: form-data; name=\"action\"" + end);
            request.writeBytes(end);
            request.writeBytes(action + end);

            request.writeBytes(twoHyphens + boundary + end);
            request.writeBytes("Content-Disposition: form-data; name=\"user_id\"" + end);
            request.writeBytes(end);
            request.writeBytes(user_id + end);

            request.writeBytes(twoHyphens + boundary + end);
            request.writeBytes("Content-Disposition: form-data; name=\"token\"" + end);
            request.writeBytes(end);
            request.writeBytes(token + end);

            request.writeBytes(twoHyphens + boundary + end);
            request.writeBytes("Content-Disposition: form-data; name=\"group_id\"" + end);
            request.writeBytes(end);
            request.writeBytes(group_id + end);

            // After the last value the body gets one more delimiter line and an empty line.
            request.writeBytes(twoHyphens + boundary + end);

            request.writeBytes(end);

                int BUFFER_SIZE = 1024;
                int length = 0;
                ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
                // getInputStream sends what has been written and waits for the reply;
                // HttpURLConnection throws IOException here for error statuses such as 404, which
                // ends in the placeholder result.
                InputStream is = conn.getInputStream();
                byte[] bytes = new byte[BUFFER_SIZE];
                // read returns -1 once the reply ends, stopping the loop; the bytes are collected
                // first and decoded once as UTF-8, so a character split between two 1024-byte
                // chunks stays whole.
                while ((length = is.read(bytes)) > 0) {
                    responseBody.write(bytes, 0, length);
                }

                String line = responseBody.toString("UTF-8");

                // A body that is not a JSON object throws JSONException, caught by the catch-all
                // below.
                jsonResponse = new JSONObject(line);

        } catch(IOException e){
            logException(e);
            progressDialog.dismiss();
        }  catch(Exception e){
            logException(e);
            progressDialog.dismiss();
        }
        return jsonResponse;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // result is never null, since doInBackground always returns an object.
        progressDialog.dismiss();
        mJSONData = result;

    }

    private void logException(Exception e) {
        Log.e(TAG, "Exception caught!", e);
    }
}
