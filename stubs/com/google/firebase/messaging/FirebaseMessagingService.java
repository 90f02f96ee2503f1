/*
 * Stands in for Firebase Cloud Messaging's service (no version is served; push comes from a remote
 * service). Each Intent the service is started with is one data message: its extras become a
 * RemoteMessage handed to onMessageReceived on the service's worker thread.
 */
package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public class FirebaseMessagingService extends IntentService {

    public FirebaseMessagingService() {
        super("FirebaseMessagingService");
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
    }
}
