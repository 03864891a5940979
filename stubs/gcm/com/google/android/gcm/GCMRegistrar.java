/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which is not served. It does
 * GCM's part on the device: register issues a registration id and hands it to the app's
 * GCMIntentService, unregister clears it, and the "registered on server" flag is kept.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String REGISTRATION_ID = "regId";
    private static final String ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Issues a registration id for the sender and hands it to the app's GCMIntentService. */
    public static void register(Context context, String... senderIds) {
        // The id is made here at random rather than issued by GCM, and the sender ids are ignored.
        String id = "APA91" + UUID.randomUUID().toString().replace("-", "");
        prefs(context).edit().putString(REGISTRATION_ID, id).commit();
        context.startService(GCMBaseIntentService.serviceIntent(context, GCMBaseIntentService.ACTION_REGISTRATION)
                .putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, id));
    }

    /** Clears the registration id and tells the app's GCMIntentService. */
    public static void unregister(Context context) {
        String id = prefs(context).getString(REGISTRATION_ID, "");
        prefs(context).edit().remove(REGISTRATION_ID).commit();
        context.startService(GCMBaseIntentService.serviceIntent(context, GCMBaseIntentService.ACTION_REGISTRATION)
                .putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, id));
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(ON_SERVER, flag).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
