/*
 * Fetches a page of the news feed from the portal API on a background thread. doInBackground posts
 * class, action, user_id, token and max as multipart/form-data and parses the body of a 200 reply
 * into a JSONObject. onPostExecute dismisses the progress dialog opened in onPreExecute and stores
 * the result in mJSONData. Any other status, an I/O error, a parse error or too few parameters
 * produce a placeholder with err_no "408". handleJSONResponse reads mJSONData, so it only sees a
 * result after onPostExecute has run.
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

public class NewsFeedAsyncTask extends AsyncTask<String, Void, JSONObject> {
    protected static final String TAG = NewsFeedAsyncTask.class.getSimpleName();
    protected Context context;
    private SharedPreferences pref;

    /**
     * Set only in onPostExecute; it is null before the task finishes and stays null if the task is
     * cancelled.
     */
    protected JSONObject mJSONData;
    private ProgressDialog progressDialog;
    String link = "https://portal-api.example/mobile/api";
    final String end = "\r\n";
    final String twoHyphens = "--";
    final String boundary = "*****++++++************++++++++++++";


    public NewsFeedAsyncTask(Context context){
        this.context = context;

        progressDialog = new ProgressDialog(context);

        pref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog.setMessage("Loading...");
        progressDialog.show();
        // Keeps the Back key from closing the dialog while the feed loads.
        progressDialog.setCancelable(false);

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

            // Expects at least five strings in this order: class, action, user_id, token, max;
            // fewer raise ArrayIndexOutOfBoundsException, which the catch-all below turns into the
            // placeholder result.
            String _class = params[0];
            String action = params[1];
            String user_id = params[2];
            String token = params[3];
            String max = params[4];

            URL url = new URL(link);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");

            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
            // Enabling output makes the request a POST; the 10-second limit applies to connecting
            // only, not to reading the reply.
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);

            DataOutputStream request = new DataOutputStream(conn.getOutputStream());

            // Each part is a delimiter line, a Content-Disposition line naming the field, an empty
            // line and the value, each ended by CRLF; writeBytes keeps only the low byte of each
            // char.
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
            request.writeBytes("Content-Disposition: form-data; name=\"max\"" + end);
            request.writeBytes(end);
            request.writeBytes(max + end);

            // The closing delimiter carries the trailing "--"; closing the stream completes the
            // body before the status is read.
            request.writeBytes(twoHyphens + boundary + twoHyphens + end);

            request.close();

            int serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = conn.getResponseMessage();

            Log.i(TAG, "Response Code : " + serverResponseCode + " " + serverResponseMessage);

            // Only a 200 reply is parsed; any other status goes to the else branch and returns the
            // placeholder fields.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                int BUFFER_SIZE = 1024;
                int length = 0;
                ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
                InputStream is = conn.getInputStream();
                byte[] bytes = new byte[BUFFER_SIZE];
                // Reads the body in chunks of up to 1024 bytes until read returns -1, and decodes it
                // at once, so a character split between two chunks stays whole.
                while ((length = is.read(bytes)) > 0) {
                    responseBody.write(bytes, 0, length);
                }

                String line = responseBody.toString("UTF-8");

                // A body that is not a JSON object throws JSONException, caught by the second
                // handler, so the placeholder is returned.
                jsonResponse = new JSONObject(line);


            } else {
                JSONObject failedJSON = new JSONObject();
                failedJSON.put("err_no", "408");
                failedJSON.put("err_msg", "Internet connection not stable");
                return failedJSON;
            }

        } catch(IOException e){
            Log.e(TAG, "IO Exception caught! " +e.getMessage(), e);
            progressDialog.dismiss();
        }  catch(Exception e){
            Log.e(TAG, "JSON Exception caught! " +e.getMessage(), e);
            progressDialog.dismiss();
        }
        return jsonResponse;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // result is never null here, since every path of doInBackground returns an object.
        progressDialog.dismiss();
        mJSONData = result;

    }

    /**
     * Call this only after onPostExecute; before that, or after cancellation, mJSONData is null
     * and a long Toast is shown instead.
     */
    public void handleJSONResponse(){
        if(mJSONData==null){
            Toast.makeText(context,
                    "Error occurred, please try again",
                    Toast.LENGTH_LONG).show();
        }else{
            try {
                // getString throws JSONException when the reply has no err_no key; the placeholder
                // always has one.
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
