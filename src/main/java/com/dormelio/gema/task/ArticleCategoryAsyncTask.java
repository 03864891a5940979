/*
 * Requests the article categories by posting only a class and an action as a multipart form, while
 * a loading dialog that cannot be cancelled is shown. doInBackground starts from a 408 error
 * object and replaces it with the parsed JSON reply. onPostExecute dismisses the dialog and stores
 * the result in mJSONData. handleJSONResponse reads that field, so it gives a meaningful answer
 * only after onPostExecute has run; nothing in this class calls it.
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

public class ArticleCategoryAsyncTask extends AsyncTask<String, Void, JSONObject> {
    protected static final String TAG = ArticleCategoryAsyncTask.class.getSimpleName();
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

    public ArticleCategoryAsyncTask(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
        pref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        // Set right after show(), this stops the back key and outside touches from closing the
        // dialog. It then closes only through the dismiss calls in this class.
        progressDialog.setCancelable(false);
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
            // Only the first two params are read, class then action. Extra entries are ignored,
            // and fewer than two throw and yield the 408 default.
            String className = params[0];
            String action = params[1];


            //Create connection
            URL url = new URL(link);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Charset", "UTF-8");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(10 * 1000);

            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            // Each part is a boundary line, its Content-Disposition line, an empty line and the
            // value with CRLF. writeBytes sends only the low byte of each char.
            dos.writeBytes(twoHyphens + boundary + end);

            dos.writeBytes("Content-Disposition: form-data; name=\"class\"" + end);
            dos.writeBytes(end);
            dos.writeBytes(className + end);

            dos.writeBytes(twoHyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"action\"" + end);
            dos.writeBytes(end);
            dos.writeBytes(action + end);

            // After the action part the body ends with a boundary line and an empty line, and
            // nothing more is written before the read.
            dos.writeBytes(twoHyphens + boundary + end);
            dos.writeBytes(end);

            //Read received json message from server
            int BUFFER_SIZE = 1024;
            // A 4xx or 5xx reply makes getInputStream throw an IOException, so those statuses also
            // end in the 408 default.
            InputStream is = urlConnection.getInputStream();

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = -1;
            // Raw bytes are buffered and decoded as UTF-8 only once the stream is done, which
            // keeps characters split across reads intact.
            while ((bytesRead = is.read(buffer)) != -1) {
                response.write(buffer, 0, bytesRead);
            }

            //Convert recevied data to JSONObject
            String jsonMessage = response.toString("UTF-8");
            // Parse errors are caught below before this assignment, leaving the default object.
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
        progressDialog.dismiss();
        // result is never null here, because doInBackground always returns either the default or a
        // parsed object.
        mJSONData = result;
    }

    public void handleJSONResponse() {
        // It is safe to dismiss again here even though onPostExecute already did.
        progressDialog.dismiss();
        if (mJSONData == null) {
            Toast.makeText(context, "Error occurred, please try again", Toast.LENGTH_LONG).show();
        } else {

            try {
                // A missing err_no throws and is logged. Only "0" leads to logging the whole
                // reply, so the 408 default produces no output.
                String err_no = mJSONData.getString("err_no");
                if (err_no.equals("0"))
                    Log.i(TAG, "article category: " + mJSONData.toString());
            } catch (JSONException e) {
                logException(e);
            }
        }
    }

    private void logException(Exception e) {
        Log.e(TAG, "Exception caught!", e);
    }
}
