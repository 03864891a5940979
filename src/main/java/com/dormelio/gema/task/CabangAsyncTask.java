/*
 * Requests a list from the API by posting a class and an action as a multipart form, with no
 * dialog or other feedback. doInBackground returns the parsed JSON reply only when the status is
 * 200 and the body parses. On any other status or any exception it returns null, since no default
 * error object is set. onPostExecute does nothing with the result.
 */
package com.dormelio.gema.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dormelio.gema.R;
import com.dormelio.gema.model.Cabang;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class CabangAsyncTask extends AsyncTask<String, Void, JSONObject> {
    protected static final String TAG = CabangAsyncTask.class.getSimpleName();
    protected ProgressBar mProgressBar;
    protected TextView mLoginErrorMsg;
    protected boolean loginStatus;
    ArrayList<Cabang> mCabangList;
    private ProgressDialog progressDialog;
    protected JSONObject mJSONData;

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
     * string resource.
     */
    public CabangAsyncTask(Context context) {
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
        // Starting from null, rather than from an error object as the sibling tasks do, makes null
        // the single failure signal on every path.
        JSONObject jsonObjectData = null;

        try {
            // Only class and action are read. An array shorter than two throws, and null is
            // returned.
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
            // The closing delimiter, with two extra hyphens, ends the form after the action part.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + end);

            // Reading the status sends the body and waits for the headers. Any status other than
            // 200 skips the read and leaves null.
            int status = urlConnection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                //Read received json message from server
                int BUFFER_SIZE = 1024;
                StringBuffer response = new StringBuffer();
                InputStream is = urlConnection.getInputStream();

                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead = -1;
                while ((bytesRead = is.read(buffer)) != -1) {
                    // Each chunk of up to 1024 bytes is decoded on its own with the platform
                    // default charset before it is appended.
                    response.append(new String(buffer, 0, bytesRead));
                }

                //Convert recevied data to JSONObject
                String jsonMessage = response.toString();
                // A body that is not a JSON object throws here and is logged, so the method
                // returns null.
                jsonObjectData = new JSONObject(jsonMessage);
            }
        } catch (IOException e) {
            // Both handlers only log. The method then returns whatever jsonObjectData holds, which
            // is null unless parsing succeeded.
            logException(e);
        } catch (Exception e) {
            logException(e);
        }
        return jsonObjectData;
    }

    /**
     * The result, which may be null, is dropped here.
     */
    @Override
    protected void onPostExecute(JSONObject result) {
    }

    private void logException(Exception e) {
        Log.e(TAG, "Exception caught!", e);
    }
}
