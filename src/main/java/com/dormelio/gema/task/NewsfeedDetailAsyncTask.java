/*
 * Loads one news feed entry from the portal API on a background thread. doInBackground posts
 * class, action, user_id, token and newsfeed_id as multipart/form-data, reads the reply as UTF-8
 * and parses it into a JSONObject. onPostExecute dismisses the dialog opened in onPreExecute,
 * stores the result in mJSONData and then calls handleJSONResponse. The status code is not
 * checked, so any failure to connect, read or parse leaves a placeholder with err_no "408" as the
 * result.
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

public class NewsfeedDetailAsyncTask extends AsyncTask<String, Void, JSONObject> {
    protected static final String TAG = NewsfeedDetailAsyncTask.class.getSimpleName();
    protected Context context;
    private SharedPreferences pref;

    /**
     * Assigned in onPostExecute just before handleJSONResponse reads it; it is null before that
     * and stays null if the task is cancelled.
     */
    protected JSONObject mJSONData;
    private ProgressDialog progressDialog;
    String link = "https://portal-api.example/mobile/api";
    final String end = "\r\n";
    final String twoHyphens = "--";
    final String boundary = "*****++++++************++++++++++++";


    public NewsfeedDetailAsyncTask(Context context){
        this.context = context;

        progressDialog = new ProgressDialog(context);

        pref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setMessage("Loading...");
        // Made non-cancelable before showing, so the Back key cannot close the dialog while
        // loading.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        // Returned as is when the request does not complete
        JSONObject jsonResponse = new JSONObject();
        try {
            jsonResponse.put("err_no", "408");
            jsonResponse.put("err_msg", "Internet connection not stable");
        } catch (JSONException e) {
            Log.e(TAG, "Exception Caught " + e.getMessage(), e);
        }

        try{
            // Needs at least five strings in this order: class, action, user_id, token,
            // newsfeed_id; fewer raise an exception that the catch-all turns into the placeholder
            // result.
            String _class = params[0];
            String action = params[1];
            String user_id = params[2];
            String token = params[3];
            String newsfeed_id = params[4];

            URL url = new URL(link);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");

            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
            // Enabling output makes the request a POST; the 10-second limit covers connecting
            // only.
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);

            DataOutputStream request = new DataOutputStream(conn.getOutputStream());

            // Each field is a delimiter line, a Content-Disposition line, an empty line and the
            // value, each followed by CRLF; writeBytes keeps only the low byte of each char.
            request.writeBytes(this.twoHyphens + this.boundary + this.end);
            request.writeBytes("Content-Disposition: form-data; name=\"class\"" + this.end);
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
            request.writeBytes("Content-Disposition: form-data; name=\"newsfeed_id\"" + end);
            request.writeBytes(end);
            request.writeBytes(newsfeed_id + end);

            // The closing delimiter with the "--" suffix marks the end of the body.
            request.writeBytes(twoHyphens + boundary + twoHyphens + end);

                int BUFFER_SIZE = 1024;
                int length = 0;
                ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
                // getInputStream sends the request and waits for the reply; for an error status
                // HttpURLConnection throws IOException here, so e.g. a 404 yields the placeholder.
                InputStream is = conn.getInputStream();
                byte[] bytes = new byte[BUFFER_SIZE];
                // Reads in chunks of up to 1024 bytes until read returns -1, and decodes the whole
                // reply at once, so a character split between two chunks stays whole.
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
        progressDialog.dismiss();
        mJSONData = result;
        // Runs on the UI thread right after the assignment, so mJSONData is non-null here because
        // doInBackground never returns null.
        handleJSONResponse();
    }

    /**
     * mJSONData is null only before onPostExecute or after cancellation, and in that case a long
     * error Toast is shown.
     */
    public void handleJSONResponse(){
        if(mJSONData==null){
            Toast.makeText(context,
                    "Error occurred, please try again",
                    Toast.LENGTH_LONG).show();
        }else{
            try {
                // getString throws JSONException when the reply lacks err_no; the placeholder
                // always has the key.
                mJSONData.getString("err_no").equals("0");
            } catch (JSONException e) {
                logException(e);
            }
        }
    }

    private void logException(Exception e) {
        Log.e(TAG, "Exception caught!", e);
    }


}
