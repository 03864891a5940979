/*
 * Posts six string parameters as a multipart form to one API endpoint on a background thread and
 * returns the server's JSON reply. doInBackground first builds a default error object. It then
 * writes each parameter as its own form part, and replaces the default only when the status is 200
 * and the body parses as JSON. A non-200 status posts a toast to the main looper and leaves the
 * default in place. onPostExecute does nothing with the result.
 */
package com.dormelio.gema.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelio.gema.R;
import com.dormelio.gema.model.Cabang;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllTrafficAsyncTask extends AsyncTask<String, Void, JSONObject> {
    protected static final String TAG = AllTrafficAsyncTask.class.getSimpleName();
    protected ProgressBar mProgressBar;
    protected TextView mLoginErrorMsg;
    protected boolean loginStatus;
    ArrayList<Cabang> mCabangList;
    protected JSONObject mJSONData;
    private ProgressDialog progressDialog;

    //======= PREFERENCES =========//
    public SharedPreferences pref;
    String link = "https://api-host.example/service/api";

    //============== OTHER VARIABLE =============//
    Context context;

    //MULTIPART HTTP
    final String end = "\r\n";
    final String twoHyphens = "--";
    final String boundary = "*****++++++************++++++++++++";

    /**
     * Opens the app's private preferences file, whose name comes from the preference_file_key
     * string resource. The context is kept for the toast shown when the status is not 200.
     */
    public AllTrafficAsyncTask(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        mCabangList = new ArrayList<>();
        loginStatus = false;
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObjectData = new JSONObject();

        // This default is what the method returns whenever the request, the status check or
        // parsing fails, so the caller always gets an object. On failure that object carries
        // err_no "408" and a message.
        try {
            //Put error_no into jsonobject as default
            jsonObjectData.put("err_no", "408");
            jsonObjectData.put("err_msg", "Internet connection not stable");
        } catch (JSONException ex) {
            Log.e(TAG, "Exception Caught " + ex.getMessage(), ex);
        }
        try {
            //Return buffer, decoded once it is whole
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // params must be ordered class, action, user_id, token, date, max. A shorter array
            // throws inside this try, and the 408 default is returned.
            String className = params[0];
            String action = params[1];
            String user_id = params[2];
            String token = params[3];
            String latestDate = params[4];
            String max = params[5];


            //Create connection
            URL url = new URL(link);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Charset", "UTF-8");
            // The boundary in this header and the boundary in the body both come from the same
            // field, so they stay in step. Its text must not occur inside any posted value.
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
            urlConnection.setDoOutput(true);
            // This limits only connection setup, to 10,000 ms; reading the reply is not covered by
            // it.
            urlConnection.setConnectTimeout(10 * 1000);

            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            // Each part is written as a boundary line, a Content-Disposition line naming the
            // field, an empty line, then the value followed by CRLF. writeBytes keeps only the low
            // eight bits of each char, so every character goes out as a single byte.
            dos.writeBytes(twoHyphens + boundary + end);

            dos.writeBytes("Content-Disposition: form-data; name=\"class\"" + end);
            dos.writeBytes(end);
            dos.writeBytes(className + end);

            dos.writeBytes(twoHyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"action\"" + end);
            dos.writeBytes(end);
            dos.writeBytes(action + end);

            dos.writeBytes(twoHyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"user_id\"" + end);
            dos.writeBytes(end);
            dos.writeBytes(user_id + end);

            dos.writeBytes(twoHyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"token\"" + end);
            dos.writeBytes(end);
            dos.writeBytes(token + end);

            dos.writeBytes(twoHyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"date\"" + end);
            dos.writeBytes(end);
            dos.writeBytes(latestDate + end);

            dos.writeBytes(twoHyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"max\"" + end);
            dos.writeBytes(end);
            dos.writeBytes(max + end);
            // The closing delimiter adds two hyphens after the boundary, which ends the form after
            // the max part.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + end);

            // Asking for the status sends the written body and waits for the reply headers.
            int status = urlConnection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                //Read received json message from server
                int BUFFER_SIZE = 1024;
                InputStream is = urlConnection.getInputStream();

                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead = -1;
                // Chunks of up to 1024 bytes are gathered as raw bytes and decoded only once the
                // stream ends, so a UTF-8 character split across two reads stays whole.
                while ((bytesRead = is.read(buffer)) != -1) {
                    response.write(buffer, 0, bytesRead);
                }

                //Convert recevied data to JSONObject
                String jsonMessage = response.toString("UTF-8");
                // If parsing throws, this assignment never happens and the 408 default is
                // returned. A valid reply replaces the default whole, so err_no then comes from
                // the server or is absent.
                jsonObjectData = new JSONObject(jsonMessage);

            } else
                // A toast can only be shown from the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "No network connection. Please try again!",
                                Toast.LENGTH_SHORT).show();
                    }
                });

        } catch (IOException e) {
            // Both handlers only log. Control then falls through to return whatever jsonObjectData
            // holds at that point.
            logException(e);
        } catch (Exception e) {
            logException(e);
        }
        return jsonObjectData;
    }

    /**
     * The result is dropped here, so nothing on the main thread acts on it in this class.
     */
    @Override
    protected void onPostExecute(JSONObject result) {
    }

    private void logException(Exception e) {
        Log.e(TAG, "Exception caught!", e);
    }
}
