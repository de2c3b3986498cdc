/*
 * Turns each incoming GCM message into a system notification. The "alert" value becomes the title,
 * and the "url" value is carried to MainActivity when the notification is tapped. A random int
 * serves as both the notification id and the PendingIntent request code. Because of this, each
 * message shows its own notification with its own url instead of replacing the previous one.
 */
package com.branotix;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.UUID;

public class MyGcmListenerService extends GcmListenerService {
	@Override
	public void onMessageReceived(String from, Bundle data) {
		super.onMessageReceived(from, data);
		
		// 通知ID用のランダム値を取得
		int uuid = UUID.randomUUID().hashCode();
		Context context = getApplicationContext();
		String tit = data.getString("alert");
		String tmp_url = data.getString("url");
		
		NotificationCompat.Builder notification = new NotificationCompat.Builder(MyGcmListenerService.this);
		// On API 21 and above, a separate small icon resource is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notification.setSmallIcon(R.drawable.app_icon_lollipop);
		} else {
			notification.setSmallIcon(R.drawable.app_icon);
		}
		Bitmap tempBitmap  = BitmapFactory.decodeResource( context.getResources(), R.drawable.app_icon ) ;
		notification.setLargeIcon(tempBitmap);
		notification.setContentTitle(tit);
		notification.setWhen(System.currentTimeMillis());
		// The notification uses the system default sound, vibration and lights, and tapping it
		// dismisses it.
		notification.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		notification.setAutoCancel(true);
		
		Intent[] mainHomeIntent = new Intent[1];
		Intent i = new Intent(context, MainActivity.class);
		i.putExtra("url", tmp_url);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		mainHomeIntent[0] = i;
		
		// 通知ごとに異なるリクエストコードを設定
		PendingIntent pendingIntent = PendingIntent.getActivities(this, uuid, mainHomeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setContentIntent(pendingIntent);
		NotificationManagerCompat mManager = NotificationManagerCompat.from(this);
		mManager.notify(uuid, notification.build());
	}
}
