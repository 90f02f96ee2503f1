/*
 * Turns each incoming Firebase data message into a system notification that opens Activity_Splash
 * with the message fields as extras. It reads title, body, i, f and img_url from the data map,
 * builds a PendingIntent, creates the notification channel on Android O and later if it is
 * missing, and, when an image URL is present, downloads it for a big-picture style before posting.
 * Messages with an empty title are never posted. The builder and image URL live in fields so
 * checkImage can reach them, and each message overwrites them.
 */
package com.galvadex.cex.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galvadex.cityexplorer.Activity_Splash;
import com.galvadex.cityexplorer.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

	/**
	 * Picked anew for each message and used both as the notification id and as the PendingIntent
	 * request code.
	 */
	int notificationId;
	NotificationCompat.Builder notificationBuilder;

	String imageUrl;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

		String title = "";
		String feed_text = "";
		String item_id = "";
		String feed_id = "";

		// A missing key leaves its field as the empty string; present values are trimmed.
		if (remoteMessage.getData().containsKey("title")) {
			title = remoteMessage.getData().get("title").trim();
		}
		if (remoteMessage.getData().containsKey("body")) {
			feed_text = remoteMessage.getData().get("body").trim();
		}
		if (remoteMessage.getData().containsKey("i")) {
			item_id = remoteMessage.getData().get("i").trim();
		}
		if (remoteMessage.getData().containsKey("f")) {
			feed_id = remoteMessage.getData().get("f").trim();
		}
		if (remoteMessage.getData().containsKey("img_url")) {
			imageUrl = remoteMessage.getData().get("img_url").trim();
		} else {
			imageUrl = "";
		}

		Log.d("MyFirebaseMsgService", "Notification Data: " + item_id );

		Intent notificationIntent = new Intent(this, Activity_Splash.class);
		notificationIntent.putExtra("push_title", title);
		notificationIntent.putExtra("push_text", feed_text);
		notificationIntent.putExtra("push_item_id", item_id);
		notificationIntent.putExtra("push_feed_id", feed_id);
		notificationIntent.putExtra("push_item_img", imageUrl);
		// A random action makes each Intent differ under Intent.filterEquals. Without it, two
		// messages drawing the same request code would share one PendingIntent, and
		// FLAG_UPDATE_CURRENT would overwrite the earlier notification's extras.
		notificationIntent.setAction(Double.toString(Math.random()));
		// NEW_TASK is required to start an activity from a service context. CLEAR_TOP and
		// SINGLE_TOP reuse an existing Activity_Splash instead of stacking a new one.
		notificationIntent
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP |
						Intent.FLAG_ACTIVITY_NEW_TASK);

		// random notification id from 0 to 9
		notificationId = Double.valueOf((Math.random() * (10 - 0))).intValue();

		PendingIntent intent = PendingIntent.getActivity(this, notificationId,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// The channel is created only once, so its name is the title of the message that first
			// created it; later titles do not rename it.
			if (mNotifyMgr.getNotificationChannel(
					"com.galvadex.cex.ANDROID") == null) {
				NotificationChannel notificationChannel = new NotificationChannel(
						"com.galvadex.cex.ANDROID", title,
						NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.enableVibration(true);
				notificationChannel.setVibrationPattern(new long[] {
						100, 200, 300, 400, 500, 400, 300, 200, 400 });
				mNotifyMgr.createNotificationChannel(notificationChannel);
			}
		}

		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher);

		// The channel id must match the one created above, or the notification is not shown on
		// Android O and later.
		notificationBuilder = new NotificationCompat.Builder(this,
				"com.galvadex.cex.ANDROID")
				.setLargeIcon(largeIcon)
				.setContentTitle(title)
				.setContentText(feed_text)
				.setStyle(
						new NotificationCompat.BigTextStyle().bigText(feed_text))
				.setAutoCancel(true)
				.setTicker(getResources().getString(R.string.app_name))
				.setDefaults(Notification.DEFAULT_ALL)
				.setColor(getResources().getColor(R.color.white))
				.setContentIntent(intent);

		// setPriority only affects versions before O; from O on, the channel's IMPORTANCE_HIGH
		// governs instead.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			notificationBuilder.setSmallIcon(R.drawable.ic_stat_app_icon2);
			notificationBuilder.setPriority(Notification.PRIORITY_MAX);
		} else {
			notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		}

		// A successful download replaces the BigTextStyle set above; if it fails, the text style
		// stays.
		if (!imageUrl.equals("")) {
			checkImage();
		}

		// The image is still fetched when the title is empty, but nothing is posted. The title
		// serves as the notification tag, so only a message with the same title and the same id
		// replaces an existing notification.
		if (!title.equals("")) {

			mNotifyMgr.notify(title, notificationId, notificationBuilder.build());
		}
	}

	// downloads the image and shows it as a big picture
	private void checkImage() {
		try {

			// FirebaseMessagingService delivers messages off the main thread, so this blocking
			// download delays the notification until it finishes or fails.
			InputStream in = (InputStream) new URL(imageUrl).getContent();

			Bitmap bitmap = BitmapFactory.decodeStream(in);

			NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();

			style.bigPicture(bitmap);
			notificationBuilder.setStyle(style);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
