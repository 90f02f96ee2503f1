/*
 * Stands in for Firebase's token service (no version is served): starting it tells it the push
 * token was refreshed, and onTokenRefresh runs on the service's worker thread.
 */
package com.google.firebase.iid;

import android.app.IntentService;
import android.content.Intent;

public class FirebaseInstanceIdService extends IntentService {

    public FirebaseInstanceIdService() {
        super("FirebaseInstanceIdService");
    }

    public void onTokenRefresh() {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on every start; Firebase calls it only when the token changes.
        onTokenRefresh();
    }
}
