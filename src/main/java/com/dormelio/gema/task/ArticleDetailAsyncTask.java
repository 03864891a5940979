/*
 * Loads one article by posting class, action, user_id, token and article_id as a multipart form,
 * while a loading dialog that cannot be cancelled is shown. Unlike the other tasks here, the whole
 * body is built as one string, written in a single call, and the stream is closed before the
 * status is read. A non-200 status is shown as a toast with the server's status message. The
 * result falls back to a 408 error object whenever reading or parsing fails. onPostExecute
 * dismisses the dialog, stores the result in mJSONData and logs it.
 */
package com.dormelio.gema.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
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

public class ArticleDetailAsyncTask extends AsyncTask<String, Void, JSONObject> {
    protected static final String TAG = ArticleDetailAsyncTask.class.getSimpleName();
    private Bitmap bitmap;
    protected ProgressBar mProgressBar;
    protected TextView mLoginErrorMsg;
    protected boolean loginStatus;
    protected JSONObject mJSONData;
    String photo_name;
    private ProgressDialog progressDialog;

    //======= PREFERENCES =========//
    public SharedPreferences pref;
    String link = "https://api-host.example/service/api";

    //============== OTHER VARIABLE =============//
    protected Context context;

    //MULTIPART HTTP
    final String end = "\r\n";
    final String twoHyphens = "--";
    final String boundary = "*****++++++************++++++++++++";

    public ArticleDetailAsyncTask(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
        pref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setMessage("Loading . . . ");
        progressDialog.show();
        // Set after show(), this stops the back key from closing the dialog, so only the dismiss
        // calls in this class close it.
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
            // params must hold class, action, user_id, token and article_id in that order. A
            // shorter array throws, and the 408 default is returned.
            String className = params[0];
            String action = params[1];
            String userId = params[2];
            String token = params[3];
            String articleId = params[4];
            //Create connection
            URL url = new URL(link);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Charset", "UTF-8");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(10 * 1000);

            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            // String concatenation gives the same part layout as the streamed tasks. For example,
            // the article_id part is "--" plus the boundary, its Content-Disposition line, a blank
            // line, then articleId and CRLF.
            String data = "";
            data += twoHyphens + boundary + end;
            data += "Content-Disposition: form-data; name=\"class\"" + end + end;
            data += className + end;
            data += twoHyphens + boundary + end;
            data += "Content-Disposition: form-data; name=\"action\"" + end + end;
            data += action + end;
            data += twoHyphens + boundary + end;
            data += "Content-Disposition: form-data; name=\"user_id\"" + end + end;
            data += userId + end;
            data += twoHyphens + boundary + end;
            data += "Content-Disposition: form-data; name=\"token\"" + end + end;
            data += token + end;
            data += twoHyphens + boundary + end;
            data += "Content-Disposition: form-data; name=\"article_id\"" + end + end;
            data += articleId + end;
            data += twoHyphens + boundary + end;

            data += end;
            // writeBytes drops the high byte of each char, so the string goes out as one byte per
            // character.
            dos.writeBytes(data);
            int BUFFER_SIZE = 1024;
            // Flushing and closing the output stream finishes the body before getResponseCode
            // waits for the reply.
            dos.flush();
            dos.close();
            // A non-200 status is toasted on the main thread, as this worker thread has no looper.
            // It does not skip the read below. getInputStream then throws for 4xx/5xx, and the
            // 408 default is returned.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // The message is copied into a final local so the Runnable can still read it when
                // it later runs on the main thread.
                final String message = urlConnection.getResponseMessage();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                });
            }

            //Read received json message from server
            InputStream is = urlConnection.getInputStream();

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = -1;
            // Bytes are kept raw until the stream ends and are then decoded as UTF-8, so reads of
            // up to 1024 bytes cannot split a character.
            while ((bytesRead = is.read(buffer)) != -1) {
                response.write(buffer, 0, bytesRead);
            }

            //Convert recevied data to JSONObject
            String jsonMessage = response.toString("UTF-8");
            // If parsing throws, this assignment is skipped and the 408 default survives.
            jsonObjectData = new JSONObject(jsonMessage);

        } catch (IOException e) {
            logException(e);
            // Dismissal here happens on the worker thread. onPostExecute still runs afterwards and
            // dismisses again.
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
        mJSONData = result;
        // mJSONData cannot be null here, because doInBackground returns either the default or a
        // parsed object, so this toString call has an object to act on.
        Log.d(TAG, mJSONData.toString());
    }

    private void logException(Exception e) {
        Log.e(TAG, "Exception caught!", e);
    }
}
