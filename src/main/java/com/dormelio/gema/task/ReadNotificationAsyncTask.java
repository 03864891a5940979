/*
 * Posts a five-field multipart form (class, action, user_id, token, message_id) to the fixed API
 * endpoint on a worker thread and returns the server's JSON reply. It shows no progress dialog; a
 * non-200 status instead posts a toast to the main thread. Any failure returns a prepared object
 * with err_no 408, so the caller can tell success from failure only by the returned JSON.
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

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadNotificationAsyncTask extends AsyncTask<String, Void, JSONObject> {
    protected static final String TAG = ReadNotificationAsyncTask.class.getSimpleName();
    ArrayList<Cabang> mCabangList;
    protected JSONObject mJSONData;
    protected ProgressBar mProgressBar;
    protected boolean loginStatus;
    protected TextView mLoginErrorMsg;

    String link="https://service.example/app/api";

    Context context;
    final String end = "\r\n";
    final String twoHyphens = "--";
    final String boundary = "*****++++++************++++++++++++";
    public SharedPreferences pref;

    private ProgressDialog progressDialog;

    /**
     * Only opens the preferences file. This task creates no dialog, and onPreExecute and
     * onPostExecute add nothing.
     */
    public ReadNotificationAsyncTask(Context ctx) {
        context = ctx;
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
        // This is the default result, replaced only by a successfully parsed reply.
        JSONObject mReturnJSON = new JSONObject();
        try {

            mReturnJSON.put("err_no","408");
            mReturnJSON.put("err_msg","Internet connection not stable");

        } catch (JSONException je) {
            Log.e(TAG, "Exception Caught " + je.getMessage(), je);
        }

        try {

            // Requires five params in this order, with message_id at params[4]. A shorter array
            // throws, the exception is logged, and the 408 default is returned.
            String _class = params[0];
            String action = params[1];
            String user_id = params[2];
            String token = params[3];
            String message_id = params[4];

            HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
            c.setRequestProperty("Connection", "Keep-Alive");
            c.setRequestProperty("Charset", "UTF-8");
            c.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
            c.setDoOutput(true);
            // Timeouts are set before the output stream is opened, which is when the connection is
            // made, so they still apply.
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);

        /* construct API request */
            DataOutputStream ds = new DataOutputStream(c.getOutputStream());
            // Each part is the boundary line, a Content-Disposition naming the field, an empty
            // line, then the value and CRLF. For message_id 42, the last part's lines are the
            // name="message_id" header, an empty line and 42.
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"class\"" + end + end + _class + end);
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"action\"" + end + end + action + end);
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"user_id\"" + end + end + user_id + end);
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"token\"" + end + end + token + end);
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"message_id\"" + end + end + message_id + end);
            // The closing delimiter with two trailing hyphens ends the body after the fifth part.
            ds.writeBytes(twoHyphens + boundary + twoHyphens + end);

            /* fetch API returning data */
            int responseCode = c.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                int bytesRead;
                byte[] buffer = new byte[1024];
                // Each 1024-byte chunk becomes its own String in the platform default charset, and
                // the pieces are then joined.
                StringBuffer response = new StringBuffer();

                InputStream iS = c.getInputStream();
                while ((bytesRead = iS.read(buffer)) != -1) {
                    response.append(new String(buffer, 0, bytesRead));
                }
                String fetchedData = response.toString();
                // A body that is not a JSON object throws JSONException, which the generic handler
                // catches, so the 408 default is returned.
                mReturnJSON = new JSONObject(fetchedData);
            } else {
                // Toasts must be shown from the main thread, so the message is posted to the main
                // looper. The 408 default is still returned.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "No network connection. Please try again!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        catch (IOException e) {
            logException(e);
        } catch (Exception e) {
            logException(e);
        }

        return mReturnJSON;
    }

    @Override
    protected void onPostExecute(JSONObject s) {

    }

    private void logException(Exception e) {
        Log.e(TAG, "Exception caught!", e);
    }

}
