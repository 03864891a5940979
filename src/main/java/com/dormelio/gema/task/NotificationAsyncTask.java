/*
 * Posts a four-field multipart form (class, action, user_id, token) to a fixed API endpoint on a
 * worker thread and returns the server's JSON reply, while a modal progress dialog blocks the
 * screen. The constructor builds the dialog, onPreExecute shows it, doInBackground makes the
 * request, and onPostExecute dismisses it. A short params array, a network error, a non-200 status
 * or a body that is not a JSON object each leaves the caller with a prepared object whose err_no
 * is 408. A non-200 status also shows a toast.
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

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAsyncTask extends AsyncTask<String, Void, JSONObject> {
    protected static final String TAG = NotificationAsyncTask.class.getSimpleName();
    ArrayList<Cabang> mCabangList;
    protected JSONObject mJSONData;
    protected ProgressBar mProgressBar;
    protected boolean loginStatus;
    protected TextView mLoginErrorMsg;

    /**
     * All requests go to this one URL and differ only in the form fields written below.
     */
    String link="https://service.example/app/api";

    Context context;
    final String end = "\r\n";
    final String twoHyphens = "--";
    /**
     * Marks the edges of each form part. It must match the boundary named in the Content-Type
     * header and must not appear in any field value.
     */
    final String boundary = "*****++++++************++++++++++++";
    public SharedPreferences pref;

    private ProgressDialog progressDialog;

    /**
     * The context must be able to show windows, such as an Activity, because the dialog built here
     * is shown in onPreExecute.
     */
    public NotificationAsyncTask(Context ctx) {
        context = ctx;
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
        mCabangList = new ArrayList<>();
        loginStatus = false;
        // This is the default result, returned whenever the request below does not replace it.
        JSONObject mReturnJSON = new JSONObject();
        try {

            mReturnJSON.put("err_no","408");
            mReturnJSON.put("err_msg","Internet connection not stable");

        } catch (JSONException je) {
            Log.e(TAG, "Exception Caught " + je.getMessage(), je);
        }

        try {

            // Needs at least four params in this order. With fewer, an index exception is thrown,
            // the generic catch logs it, and the 408 default is returned.
            String _class = params[0];
            String action = params[1];
            String user_id = params[2];
            String token = params[3];

            HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
            // 10000 ms limits establishing the connection, and again each wait for the reply.
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Connection", "Keep-Alive");
            c.setRequestProperty("Charset", "UTF-8");
            c.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
            c.setDoOutput(true);

            // Because setDoOutput is true, opening the output stream makes this a POST. Each part
            // is the boundary line, a Content-Disposition line, an empty line, then the value and
            // CRLF. writeBytes keeps only the low byte of each char.
            DataOutputStream ds = new DataOutputStream(c.getOutputStream());
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"class\"" + end + end + _class + end);
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"action\"" + end + end + action + end);
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"user_id\"" + end + end + user_id + end);
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"token\"" + end + end + token + end);
            // The closing delimiter adds two hyphens after the boundary so the server can tell
            // that the last part has ended.
            ds.writeBytes(twoHyphens + boundary + twoHyphens + end);

            // getResponseCode finishes sending the body and waits for the status line.
            int responseCode = c.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                int bytesRead;
                byte[] buffer = new byte[1024];
                // Bytes are collected first and decoded once, so a UTF-8 character split across
                // two 1024-byte reads still decodes whole.
                ByteArrayOutputStream response = new ByteArrayOutputStream();

                InputStream iS = c.getInputStream();
                while ((bytesRead = iS.read(buffer)) != -1) {
                    response.write(buffer, 0, bytesRead);
                }
                String fetchedData = response.toString("UTF-8");
                // This throws JSONException if the body is not a JSON object; the generic catch
                // then leaves the 408 default in place.
                mReturnJSON = new JSONObject(fetchedData);
            } else {
                // doInBackground runs off the main thread, so the toast is posted to the main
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
            progressDialog.dismiss();
        } catch (Exception e) {
            logException(e);
            progressDialog.dismiss();
        }

        return mReturnJSON;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Runs on the main thread after doInBackground returns. The result itself is not used
        // here.
        progressDialog.dismiss();
    }

    private void logException(Exception e) {
        Log.e(TAG, "Exception caught!", e);
    }
}
