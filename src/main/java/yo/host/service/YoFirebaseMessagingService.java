/*
 * Receives Firebase Cloud Messaging pushes and shows those with a notification payload as a local
 * notification. onMessageReceived drops messages without one and posts a MessageDispatchTask to
 * the main thread controller. That task reposts a ShowNotificationTask on the host launch
 * listener, which calls dispatchNotification and so showNotification. The notification opens
 * MainActivity, carrying the message data as extras. New tokens are logged only when a debug flag
 * is set.
 */
package yo.host.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import util.PendingIntentFactory;

import app.common.DebugFlags;

import app.common.AppContext;
import app.common.App;
import app.log.Logger;

import yo.activity.MainActivity;
import yo.app.R;

import app.locale.Localizer;

public class YoFirebaseMessagingService extends FirebaseMessagingService {
	/**
	 * Kept after the first creation so the channel is registered only once per service instance.
	 */
	private NotificationChannel channel;

	private void showNotification(RemoteMessage message) {
		String title = message.getNotification().getTitle();
		String body = message.getNotification().getBody();
		String sound = message.getNotification().getSound();
		Map<String,String> data = message.getData();
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.putExtra(app.debug.NotificationKeys.ORIGIN_KEY, app.debug.NotificationKeys.FIREBASE_NOTIFICATION);
		// Every data pair becomes a string extra, so MainActivity sees the push data next to the
		// origin marker.
		for (Map.Entry<String, String> pair : data.entrySet()) {
			intent.putExtra(pair.getKey(), pair.getValue());
		}
		// FLAG_ONE_SHOT lets the pending intent be sent only once.
		PendingIntent pendingIntent = PendingIntentFactory.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_yowindow_transparent)
				.setLargeIcon(icon)
				.setContentTitle(title)
				.setContentText(body)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

		if (sound != null) {
			int resourceId = getResources().getIdentifier(sound, "raw", getPackageName());
			// An unknown sound name falls back to the chimes_notification raw resource; if that is
			// missing too, no custom sound is set.
			if (resourceId == 0) resourceId = getResources().getIdentifier("chimes_notification", "raw", getPackageName());
			if (resourceId != 0) {
				notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + resourceId));
			}
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist from Android O on; earlier versions rely on the builder's
		// defaults alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final String channelId = "firebase";
			if (channel == null) {
				String channelName = Localizer.get("News and discounts");
				channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(channel);
			}
			notificationBuilder.setChannelId(channelId);
		}

		// The fixed id makes each new push replace the previous one if it is still shown.
		notificationManager.notify(20, notificationBuilder.build());
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Logger.log("YoFirebaseMessagingService.onMessageReceived()");
		// Data-only messages are skipped because showNotification reads the title, body and sound
		// from the notification payload.
		if (message == null || message.getNotification() == null) {
			return;
		}
		App.getMainThreadController().post(new MessageDispatchTask(this, message));
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		if (DebugFlags.logFirebaseToken) {
			Logger.log("Firebase token or androidAppInstanceId=" + token);
		}
	}

	static void dispatchNotification(YoFirebaseMessagingService service, RemoteMessage message) {
		service.showNotification(message);
	}
}
