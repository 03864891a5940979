/*
 * Posts a login request to the portal API on a background thread and hands back the reply as a
 * JSONObject. onPreExecute shows a progress dialog that cannot be dismissed. doInBackground sends
 * class, action, nip and password as a multipart/form-data POST and parses the body of a 200
 * reply. onPostExecute dismisses the dialog and keeps the result in mJSONData for whoever holds
 * the task. Any other status, an I/O error or a body that does not parse yields a placeholder
 * object with err_no "408" instead of a server reply.
 */
package com.dormelio.gema.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dormelio.gema.MainActivity;
import com.dormelio.gema.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAsyncTask extends AsyncTask<String, Void, JSONObject> {


    protected static final String TAG = LoginAsyncTask.class.getSimpleName();

    /**
     * Created in the constructor, so the task must be built with a context that can host a dialog;
     * it is shown in onPreExecute and dismissed when the task finishes or is cancelled.
     */
    private ProgressDialog progressDialog;
    protected Context context;

    /**
     * Set only in onPostExecute; it stays null while the task runs and if the task is cancelled,
     * because onPostExecute is then skipped.
     */
    protected JSONObject mJSONData;
    protected boolean loginStatus;
    protected TextView mLoginErrorMsg;
    protected ProgressBar mProgressBar;

    /**
     * Opened on the preference file named by R.string.preference_file_key; navigateToMainActivity
     * writes the login flag and nip into it.
     */
    public SharedPreferences pref;
    String link = "https://portal-api.example/mobile/api";
    final String end = "\r\n";
    final String twoHyphens = "--";
    /**
     * Each part starts with "--" plus this value and a CRLF, and the body ends with "--" plus this
     * value plus "--".
     */
    final String boundary = "*****++++++************++++++++++++";



    public LoginAsyncTask(Context context) {
        this.context = context;

        progressDialog = new ProgressDialog(context);

        pref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog.setMessage("Logging in...");
        progressDialog.show();
        // Keeps the Back key from closing the dialog while the request runs.
        progressDialog.setCancelable(false);

    }

    @Override
    protected JSONObject doInBackground(String... params) {

        loginStatus = false;
        // Returned as is when the request does not complete
        JSONObject jsonResponse = new JSONObject();
        try {
            jsonResponse.put("err_no", "408");
            jsonResponse.put("err_msg", "Internet connection not stable");
        } catch (JSONException e) {
            Log.e(TAG, "Exception Caught " + e.getMessage(), e);
        }

        try {

            // execute must be given at least four strings, in this order: class, action, nip,
            // password.
            String _class = params[0];
            String action = params[1];
            String nip = params[2];
            String password = params[3];

            URL url = new URL(link);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Limits only the connect phase to 10 seconds; no read timeout is set.
            conn.setConnectTimeout(10000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");

            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
            // Enabling output makes HttpURLConnection send the request as a POST carrying the body
            // written below.
            conn.setDoOutput(true);

            DataOutputStream request = new DataOutputStream(
                    conn.getOutputStream());

            // Each field is a delimiter line, a Content-Disposition line, an empty line and the
            // value, each ended by CRLF; e.g. nip "123" becomes the delimiter, the header with
            // name="nip", an empty line, then "123".
            request.writeBytes(this.twoHyphens + this.boundary + this.end);
            request.writeBytes("Content-Disposition: form-data; name=\"class\""
                    + this.end);
            request.writeBytes(this.end);
            request.writeBytes(_class + this.end);

            request.writeBytes(this.twoHyphens + this.boundary + this.end);
            request.writeBytes("Content-Disposition: form-data; name=\"action\""
                    + this.end);
            request.writeBytes(this.end);
            request.writeBytes(action + this.end);

            request.writeBytes(this.twoHyphens + this.boundary + this.end);
            request.writeBytes("Content-Disposition: form-data; name=\"nip\""
                    + this.end);
            request.writeBytes(this.end);
            request.writeBytes(nip + this.end);

            request.writeBytes(this.twoHyphens + this.boundary + this.end);
            request.writeBytes("Content-Disposition: form-data; name=\"password\""
                    + this.end);
            request.writeBytes(this.end);
            // writeBytes keeps only the low byte of each char, so only the password is written as
            // UTF-8 bytes and keeps characters beyond one byte.
            request.write((password + this.end).getBytes("UTF-8"));

            // The trailing "--" marks the last part; closing the stream completes the body before
            // the status is read.
            request.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.end);

            request.close();

            int serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = conn.getResponseMessage();

            Log.i(TAG, "Response Code : " + serverResponseCode + " " + serverResponseMessage);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                int BUFFER_SIZE = 1024;
                int length = 0;
                StringBuffer sb = new StringBuffer();
                InputStream is = conn.getInputStream();
                byte[] bytes = new byte[BUFFER_SIZE];
                while ((length = is.read(bytes)) > 0) {
                    sb.append(new String(bytes, 0, length));
                }

                String line = sb.toString();
                // A body that is not a JSON object throws JSONException, which leaves the
                // placeholder built above as the result.
                jsonResponse = new JSONObject(line);


            } else {
                // Any status other than 200, e.g. 500, returns a fresh object with the same err_no
                // and err_msg as the placeholder.
                JSONObject failedJSON = new JSONObject();
                failedJSON.put("err_no", "408");
                failedJSON.put("err_msg", "Internet connection not stable");
                return failedJSON;
            }
        } catch(IOException e){
            Log.e(TAG, "IO Exception caught! " + e.getMessage(), e);
            progressDialog.dismiss();
        } catch(JSONException e){
            Log.e(TAG, "JSON Exception caught! " + e.getMessage(), e);
            progressDialog.dismiss();
        }

        return jsonResponse;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Runs on the UI thread with the value doInBackground returned, which is never null
        // because every path returns an object.
        progressDialog.dismiss();
        mJSONData = result;

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // onPostExecute is not called for a cancelled task, so the dialog has to be closed here.
        progressDialog.dismiss();
    }

    /**
     * Marks the user as logged in and stores the nip with commit, which writes synchronously, then
     * starts MainActivity; NEW_TASK lets a context that is not an Activity start it, and
     * CLEAR_TASK removes the task's existing activities so Back does not return to the login
     * screen.
     */
    private void navigateToMainActivity(String nip) {

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("loginStatus", true);
        editor.putString("nip", nip);
        editor.commit();

        Intent navigate = new Intent(context, MainActivity.class);
        navigate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        navigate.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(navigate);
    }

    private void logException(Exception e) {
        Log.e(TAG, "Exception caught! " + e.getMessage(), e);
    }
}
