package com.dormelio.gema;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dormelio.gema.util.DateUtil;
import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles GCM callbacks. An incoming message is shown as a notification, appended to local
 * storage, then announced by broadcast.
 */
public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String TAG = "GCMIntentService";
	
	
    public GCMIntentService() {
        // GCM sender ID
        super ("YOUR_GCM_SENDER_ID");
    }



    @Override
    protected void onRegistered(final Context context, final String registrationId) {

        Log.i(TAG, "GCM device registered");
        
        SharedPreferences sharedPreferences = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        
        
        // The registration ID is uploaded only once a user_id is stored. Registration before login
        // skips the upload here.
        final String userid = sharedPreferences.getString("user_id", "");
        if(!userid.equals("")){
	        // Thread for uploading Registration ID to REST backend
	        Thread uplodThread = new Thread(){
	        	public void run() {
	        		
	        		new TokenUploader().register(context, userid, registrationId);
	        	};
	        };

	        // Start Thread to upload Registration ID
	        uplodThread.start();
        }

    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "GCM device unregistered");

    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Log.i(TAG, "GCM received message");
		
        // Either extra may be absent and then arrives as null. The same id and message go to all
        // three steps below.
        String id = extras.getString("news_id");
        String message = extras.getString("message");
        Log.i(TAG, "Id " + id);
        Log.i(TAG, "Message " + message);

        // Generate a standard Notification
        generateNotification(id, message);

        // Update local storage
        updateLocalStorage(context, id, message);
        
        // Broadcast Notification
        broadcastNotification();

    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "GCM received deleted messages notification");


    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "GCM received error: " + errorId);

    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.i(TAG, "GCM received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);

    }

    /**
     * Create a notification to inform the user that server has sent a message.
     */
    @SuppressWarnings("deprecation")
	private void generateNotification(String id, String message) {
    	// Get NotificationManager reference
    	NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

    	// Intent to put when clicked on Notification

    	Intent notificationIntent = new Intent(getApplicationContext(),NotificationDetailActivity.class);

    	// PendingIntents with the same request code match on action but not on extras. A unique
    	// action per message keeps an older PendingIntent from being reused with stale extras.
    	notificationIntent.setAction(Long.toString(System.currentTimeMillis()));  //distinguish notif by using action

    	notificationIntent.putExtra("message_id", id);
    	// The one id is sent under two keys.
    	notificationIntent.putExtra("newsfeed_id", id);

    	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    	// Create PendingIntent object to be handled when Notification clicked
    	PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 1000, notificationIntent, 0);

    	// Get a reference to the notification builder
    	NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());

    	// Set value to NotificationBuilder
    	notificationBuilder.setContentIntent(contentIntent) // PendingIntent
    	.setSmallIcon(R.drawable.ic_launcher) // small icon for notification
    	.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher)) // large icon for notification
    	.setTicker(message) // message for status bar
    	.setWhen(System.currentTimeMillis()) // time the event occurred
    	.setAutoCancel(true) // the notification is canceled when it is clicked
    	.setContentTitle("New feed")
    	.setContentText(message);

    	// Create Notification
    	Notification notification = notificationBuilder.build();


    	// Send Notification
    	notificationManager.notify(
    		1000, // the same id replaces the previous notification
    		notification
    	);

		//play sound
    	Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    	Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
    	r.play();
    }

    /**
     * Save the message to local storage
     */
    private void updateLocalStorage(Context context, String id, String message){
        // Appends each message to the JSON array stored under "notif", with no duplicate check.
        // Unparseable stored JSON throws JSONException, and the message is then not saved.
        try {
        	SharedPreferences sp = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        	
			String notification = sp.getString("notif", "");

			JSONArray jsonArray = new JSONArray();
			
			// An empty stored value starts a new array.
			if(!notification.equals("")){
				jsonArray = (JSONArray) new JSONTokener(notification).nextValue();
			}    		

			JSONObject json = new JSONObject();
			json.put("id", id != null ? id : "");
			json.put("message", message != null ? message : "");
			// 0 marks the entry as unread.
			json.put("read", 0);
			json.put("date", DateUtil.timeMilisToString(System.currentTimeMillis()));

			jsonArray.put(json);
			
			String jsonStr = jsonArray.toString();
			
			sp.edit().putString("notif", jsonStr).commit();			
			Log.i(TAG, "Storage: " + jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Broadcast the notification to the app
     */
    private void broadcastNotification(){
    	Intent intent = new Intent();
        // Receivers must register for this exact action. The broadcast carries no extras, so
        // receivers read "notif" themselves.
        intent.setAction("com.dormelio.gema.GCM_MESSAGE");
        sendBroadcast(intent);		
    }
    
    /**
     * Check if a message exists in local storage
     */
    private  boolean exist(Context context, String id){
    	SharedPreferences sp = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        
		String notification = sp.getString("notif", "");
		if(notification.equals("")){
			return false;
		} else {
			try {				
				JSONArray jsonArray = (JSONArray) new JSONTokener(notification).nextValue();
				
				for(int i=0 ; i<jsonArray.length() ; i++){
					if(jsonArray.getJSONObject(i).getString("id").equals(id)){
						return true;
					}
				}
			} catch (Exception e) {
				
			}
		}
		
		return false;
    }

}
