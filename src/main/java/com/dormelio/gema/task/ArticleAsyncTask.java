/*
 * Fetches a page of articles by posting seven string parameters as a multipart form, and logs the
 * JSON reply when it reports success. onPreExecute shows a cancelable loading dialog whose cancel
 * stops the task. doInBackground starts from a 408 error object and replaces it with the parsed
 * reply. onPostExecute stores the result in mJSONData and hands it to handleJSONResponse, which
 * checks err_no. The dialog is dismissed on the error paths, in onPostExecute and again in
 * handleJSONResponse.
 */
package com.dormelio.gema.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class ArticleAsyncTask extends AsyncTask<String, Void, JSONObject> {
    protected static final String TAG = ArticleAsyncTask.class.getSimpleName();
    protected JSONObject mJSONData;
    protected Context context;
    private ProgressDialog progressDialog;

    //======= PREFERENCES =========//
    private SharedPreferences pref;

    String link = "https://api-host.example/service/api";

    //MULTIPART HTTP
    final String end = "\r\n";
    final String twoHyphens = "--";
    final String boundary = "*****++++++************++++++++++++";

    public ArticleAsyncTask(Context context) {
        this.context = context;
        // The dialog is created once here, before execution, so onPreExecute, the error paths and
        // onPostExecute all act on this one instance.
        progressDialog = new ProgressDialog(context);
        pref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        // Cancelling the dialog calls cancel(true), which interrupts the worker. AsyncTask then
        // calls onCancelled instead of onPostExecute, so handleJSONResponse does not run.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ArticleAsyncTask.this.cancel(true);
            }
        });
    }

    @Override
    protected JSONObject doInBackground(String... params) {

        JSONObject jsonObjectData = new JSONObject();

        try {
            //Put error_no into jsonobject as default
            jsonObjectData.put("err_no", "408");
            jsonObjectData.put("err_msg", "Internet connection not stable");
        } catch (JSONException ex) {
            Log.e(TAG, "Exception Caught " + ex.getMessage(), ex);
        }
        try {
            //Return buffer string
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // params must be ordered class, action, user_id, token, category, start, end. A
            // shorter array throws here, and the 408 default is returned.
            String className = params[0];
            String action = params[1];
            String userId = params[2];
            String token = params[3];
            String category = params[4];
            String start = params[5];
            // The seventh value is sent under the form name end. The local is called pageEnd so it
            // does not clash with the end field that holds the line break.
            String pageEnd = params[6];


            //Create connection
            URL url = new URL(link);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Charset", "UTF-8");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(10 * 1000);

            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            // Each part is a boundary line, a Content-Disposition line, an empty line and the
            // value with CRLF. writeBytes sends only the low byte of each char.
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
            dos.writeBytes(userId + end);

            dos.writeBytes(twoHyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"token\"" + end);
            dos.writeBytes(end);
            dos.writeBytes(token + end);

            dos.writeBytes(twoHyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"category\"" + end);
            dos.writeBytes(end);
            dos.writeBytes(category + end);

            dos.writeBytes(twoHyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"start\"" + end);
            dos.writeBytes(end);
            dos.writeBytes(start + end);

            dos.writeBytes(twoHyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"end\"" + end);
            dos.writeBytes(end);
            dos.writeBytes(pageEnd + end);
            dos.writeBytes(twoHyphens + boundary + end);

            dos.writeBytes(end);

            //Read received json message from server
            int BUFFER_SIZE = 1024;
            // No status check comes before this read. HttpURLConnection throws an IOException from
            // getInputStream for 4xx and 5xx replies, and the handler below turns that into the
            // 408 default.
            InputStream is = urlConnection.getInputStream();

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = -1;
            // Bytes are collected whole and decoded as UTF-8 only after the stream ends, so
            // multi-byte characters split across 1024-byte reads stay intact.
            while ((bytesRead = is.read(buffer)) != -1) {
                response.write(buffer, 0, bytesRead);
            }

            //Convert recevied data to JSONObject
            String jsonMessage = response.toString("UTF-8");
            // A parse failure leaves the 408 default, since the assignment only happens after the
            // constructor returns.
            jsonObjectData = new JSONObject(jsonMessage);

        } catch (IOException e) {
            logException(e);
            progressDialog.dismiss();
        } catch (Exception e) {
            logException(e);
            progressDialog.dismiss();
        }
        return jsonObjectData;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Runs on the main thread with whatever doInBackground returned. That value is never null,
        // because both the default and the parsed reply are objects.
        progressDialog.dismiss();
        mJSONData = result;
        handleJSONResponse();
    }

    /**
     * mJSONData is null only when this public method runs before onPostExecute has stored a
     * result; the toast covers that case.
     */
    public void handleJSONResponse() {
        progressDialog.dismiss();
        if (mJSONData == null) {
            Toast.makeText(context, "Error occurred, please try again", Toast.LENGTH_LONG).show();
        } else {

            try {
                // getString throws when err_no is missing, and the exception is logged. The
                // default's "408" fails the "0" check, so a failed request logs nothing. For
                // example, a reply whose err_no is "0" is logged in full under the article label.
                String err_no = mJSONData.getString("err_no");
                if (err_no.equals("0"))
                    Log.i(TAG, "article: " + mJSONData.toString());
            } catch (JSONException e) {
                logException(e);
            }
        }
    }

    private void logException(Exception e) {
        Log.e(TAG, "Exception caught!", e);
    }
}
