/*
 * Sends a push registration id to the app server as a multipart form, and flags it as registered
 * with GCM only on success. register calls doUpload up to five times with a growing delay between
 * tries. doUpload throws on any transport, HTTP or server-side error, and that exception is how
 * register tells a failed try from a good one. Both methods block on the network and on sleep, so
 * they must run off the main thread.
 */
package com.dormelio.gema;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;

public class TokenUploader {
	private static final Random random = new Random();
	 
	final String TAG = "TokenUploader";
	final String end = "\r\n";
	final String twoHyphens = "--";
	final String boundary = "*****++++++************++++++++++++";
	String link = "https://mobile.example/app/api/upd_token";

	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	// Register this account/device pair within the server.
	public void register(final Context context, String userId, final String regId) {

		Log.i(TAG, "GCM registering regid to app server...");
		// Jitter of 0 to 999 ms is added once, and the delay doubles after each failure. For
		// example, a start of 2500 gives waits of 2500, 5000, 10000 and 20000 ms before attempts
		// two to five.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.i(TAG, "GCM attempt #" + i);
			try {
				doUpload(context, userId, regId);
				// Once GCM returns a registration id, we need to flag it as
	        	// registered with our server;
	        	GCMRegistrar.setRegisteredOnServer(context, true);
				Log.i(TAG, "GCM regid registered on app server");
				return;
			} catch (Exception e) {
				// Here we are simplifying and retrying on any error;

				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Log.i(TAG, "GCM sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException ie) {
					Log.i(TAG, "GCM thread interrupted: abort remaining retries!");
					// Catching the interruption cleared the flag, so this sets it again for code
					// further up the stack to see.
					Thread.currentThread().interrupt();
				}
				// increase backoff exponentially
				backoff *= 2;
				Log.i(TAG, "ERROR "+e.getMessage());
			}
		}
	}
	
	public void doUpload(Context c, String userId, String token) throws Exception {
		try {
			URL url = new URL(link);
			HttpURLConnection httpcon = (HttpURLConnection)url.openConnection();
			httpcon.setRequestProperty("Connection", "Keep-Alive");
			httpcon.setRequestProperty("Charset", "UTF-8");
			httpcon.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			httpcon.setDoOutput(true);
			httpcon.setConnectTimeout(10000);//set connection timeout
			
			Log.i(TAG, link+" "+userId);
			
			DataOutputStream ds = new DataOutputStream(httpcon.getOutputStream());
			// Each field is a part: "--" and the boundary with CRLF, a header, an empty line, then
			// the value. The final boundary adds a trailing "--" to close the body.
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; name=\"push_token\"" + end
						+ end
						+ token + end);
			
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; name=\"device_type\"" + end
						+ end
						+ "2" + end);
			
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; name=\"user_id\"" + end
						+ end
						+ userId + end);
			
			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
			ds.close();
			
			Log.i(TAG, "Response Code : "+ httpcon.getResponseCode()+" " + httpcon.getResponseMessage());

			// Any status other than 200 becomes an exception, which register counts as a failed
			// attempt.
			if (httpcon.getResponseCode() != HttpURLConnection.HTTP_OK) 
				throw new Exception("HTTP "+httpcon.getResponseCode()+" "+httpcon.getResponseMessage());
			
			int bufsiz = 1024;
			int leng;
			StringBuffer b = new StringBuffer();
			InputStream is = httpcon.getInputStream();
			byte[] data = new byte[bufsiz];
			while ((leng=is.read(data)) > 0) {
				b.append(new String(data, 0, leng));
			}
			
			String result = b.toString();
			Log.i(TAG, "Response : "+result);
			
			JSONObject json = new JSONObject(result);
			// The reply must be a JSON object whose err_no is the string "0". A missing err_no
			// throws JSONException, which also counts as a failure.
			String err_no = json.getString("err_no");
			if (!err_no.equals("0"))
				throw new Exception("Err no "+err_no);
			
		} catch (Exception e) {
			// The exception is rethrown after logging, so the retry loop in register still sees
			// every failure.
			Log.e(TAG, "JSON Exception caught! "+e.getMessage(), e);
			throw e;
		}
	}
}
