/*
 * Fetches details for one place from the Places details web service on a worker thread and returns
 * the reply as a JSONObject, while a modal progress dialog is shown. The request is a plain GET
 * with the place id in the query string. The reply is read fully into a StringBuilder and then
 * parsed in a separate step. A network failure and an unparsable body therefore both end with the
 * 408 object prepared at the start.
 */
package com.dormelio.gema.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import com.dormelio.gema.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceDetailAsyncTask extends AsyncTask<String, Void, JSONObject> {
    protected static final String TAG = PlaceDetailAsyncTask.class.getSimpleName();
    protected JSONObject mJSONData;
    protected ProgressBar mProgressBar;

    Context context;
    final String end = "\r\n";
    final String twoHyphens = "--";
    final String boundary = "*****++++++************++++++++++++";
    public SharedPreferences pref;

    private ProgressDialog progressDialog;

    public PlaceDetailAsyncTask(Context ctx) {
        this.context = ctx;
        progressDialog = new ProgressDialog(context);
        pref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        // params[0] is put into the URL as is, without encoding, so it needs to contain only
        // characters that are valid in a query string.
        String place_id = params[0];

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        JSONObject mReturnJSON = new JSONObject();
        try {

            mReturnJSON.put("err_no","408");
            mReturnJSON.put("err_msg","Internet connection not stable");

        } catch (JSONException je) {
            Log.e(TAG, "Exception Caught " + je.getMessage(), je);
        }
        try {
            URL url = new URL("https://maps.googleapis.com/maps/api/place/details/json?placeid="+place_id+"&key=YOUR_API_KEY");

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            // getInputStream performs the GET. For an error status it throws IOException, which is
            // caught below.
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
            Log.i(TAG, jsonResults.toString());
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error processing Places API URL", e);
            progressDialog.dismiss();
        } catch (IOException e) {
            Log.e(TAG, "Error connecting to Places API", e);
            progressDialog.dismiss();
        } finally {
            // Disconnecting in finally releases the connection whether the read succeeded or
            // failed.
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            // Create a JSON object hierarchy from the results
            mReturnJSON = new JSONObject(jsonResults.toString());
            // toString(4) pretty-prints with four-space indents for the log. If it throws,
            // mReturnJSON has already been replaced by the parsed reply.
            Log.i(TAG, mReturnJSON.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
            progressDialog.dismiss();
        }

        return mReturnJSON;
    }

    @Override
    protected void onPostExecute(JSONObject s) {
        progressDialog.dismiss();
    }

}
