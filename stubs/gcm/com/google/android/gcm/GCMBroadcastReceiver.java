/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which is not served. GCM
 * delivers registrations and push messages to this receiver, which hands them on to the app's
 * GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = GCMBaseIntentService.serviceIntent(context, intent.getAction());
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        // Starts the service without the wake lock the GCM library holds while the service runs.
        context.startService(service);
    }
}
