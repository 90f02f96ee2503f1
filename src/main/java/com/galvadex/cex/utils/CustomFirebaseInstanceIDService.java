/*
 * When Firebase issues a new instance token, stores it in SettingsStore and subscribes the device
 * to the GlobalAndroid topic, recording that topic as the push channel.
 */
package com.galvadex.cex.utils;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class CustomFirebaseInstanceIDService extends FirebaseInstanceIdService {

	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);

		saveTokenAndSubscribe(refreshedToken);
		
	}
	
	/**
	 * Runs on every refresh, so the topic subscription and the stored channel are written again
	 * each time the token changes.
	 */
	private void saveTokenAndSubscribe(String token) {
		SettingsStore.setPushToken(this, token);
        FirebaseMessaging.getInstance().subscribeToTopic("GlobalAndroid");
        SettingsStore.setPushChannel(this, "GlobalAndroid");
	}
	
}
