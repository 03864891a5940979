/*
 * Sends the same four-field multipart request as the notification task to the fixed endpoint, but
 * silently, with no dialog, toast or post-processing. doInBackground returns the parsed server
 * reply on HTTP 200 and otherwise a prepared object with err_no 408. Callers learn the outcome
 * only from the returned JSON.
 */
package com.dormelio.gema.task;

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

import org.json.JSONObject;

public class NotificationBackgroundAsyncTask extends AsyncTask<String, Void, JSONObject> {
    protected static final String TAG = NotificationBackgroundAsyncTask.class.getSimpleName();
    protected JSONObject mJSONData;
    protected boolean loginStatus;

    String link="https://service.example/app/api";

    Context context;
    final String end = "\r\n";
    final String twoHyphens = "--";
    final String boundary = "*****++++++************++++++++++++";
    public SharedPreferences pref;

    public NotificationBackgroundAsyncTask(Context ctx) {
        this.context = ctx;
        pref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        loginStatus = false;
        // Stays null only if building the failure object below throws. After that point every path
        // returns either the failure object or the parsed reply.
        JSONObject mReturnJSON = null;
        try {
            JSONObject failed = new JSONObject();

            failed.put("err_no","408");
            failed.put("err_msg","Error Occured");
            mReturnJSON = failed;

            // With fewer than four params an exception is thrown inside the try, logged, and the
            // failure object is returned.
            String _class = params[0];
            String action = params[1];
            String user_id = params[2];
            String token = params[3];

            HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
            // Only the connection attempt is limited to 10000 ms here.
            c.setConnectTimeout(10000);
            c.setRequestProperty("Connection", "Keep-Alive");
            c.setRequestProperty("Charset", "UTF-8");
            c.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
            c.setDoOutput(true);

            // Uses the same multipart layout as the other tasks: each part opens with a boundary
            // line, and the closing line adds two trailing hyphens.
            DataOutputStream ds = new DataOutputStream(c.getOutputStream());
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"class\"" + end + end + _class + end);
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"action\"" + end + end + action + end);
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"user_id\"" + end + end + user_id + end);
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"token\"" + end + end + token + end);
            ds.writeBytes(twoHyphens + boundary + twoHyphens + end);

            // A non-200 status skips the read and falls through to return the failure object, with
            // no message shown.
            int responseCode = c.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                int bytesRead;
                byte[] buffer = new byte[1024];
                // Bytes are collected and decoded once as UTF-8, so multibyte characters split
                // across reads stay whole.
                ByteArrayOutputStream response = new ByteArrayOutputStream();

                InputStream iS = c.getInputStream();
                while ((bytesRead = iS.read(buffer)) != -1) {
                    response.write(buffer, 0, bytesRead);
                }

                String fetchedData = response.toString("UTF-8");
                // A body that is not a JSON object throws and is logged, which leaves the failure
                // object as the result.
                mReturnJSON = new JSONObject(fetchedData);
            }
        }

        catch (IOException e) {
            logException(e);
        }
        catch (Exception e) {
            logException(e);
        }

        return mReturnJSON;
    }

    @Override
    protected void onPostExecute(JSONObject s) {

    }

    private void logException(Exception e) {
        Log.e(TAG, "Exception caught!" + e.getMessage(), e);
    }
}
