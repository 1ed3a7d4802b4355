/*
 * Builds an Attachment from the broadcast's extras and then takes one of two paths. If App reports
 * a current activity, that activity shows the attachment and nothing is posted. Otherwise a
 * notification is posted whose tap starts LoadingScreenActivity with the attachment in its extras.
 */
package com.elvovel.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvovel.model.Attachment;

/**
 * Receives a push message (extras "name", "label" and "kind") as an Attachment: the screen in
 * front shows it, or without one a notification opens the app at its loading screen with it.
 */
public class PushReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Only a kind made entirely of digits is parsed; a null, empty or other kind such as "x2"
		// or "-1" becomes 0.
		String kind = intent.getStringExtra("kind");
		Attachment attachment = new Attachment(intent.getStringExtra("name"), intent.getStringExtra("label"),
				kind != null && kind.matches("\\d+") ? Integer.parseInt(kind) : 0);

		BaseActivity current = ((App) context.getApplicationContext()).getCurrentActivity();
		if (current != null)
		{
			current.showPushNotification(attachment);
			return;
		}

		Intent open = new Intent(context, LoadingScreenActivity.class);
		open.putExtra("push_notification_bundle_key", attachment);
		// NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP reuses a
		// LoadingScreenActivity already on the stack instead of adding another.
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel whose id already exists is allowed on Android, so this runs again for
		// each message.
		manager.createNotificationChannel(new NotificationChannel("push", "Messages", NotificationManager.IMPORTANCE_DEFAULT));
		// The id is the name's hash, so a later push with the same name replaces the earlier
		// notification, and a null name uses id 0. Every PendingIntent here uses request code 0
		// with FLAG_UPDATE_CURRENT, so the newest push's extras replace those of an older
		// notification still in the tray.
		manager.notify(attachment.getName() != null ? attachment.getName().hashCode() : 0,
				new Notification.Builder(context, "push")
						.setSmallIcon(context.getApplicationInfo().icon)
						.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
						.setContentText(attachment.getLabel())
						.setAutoCancel(true)
						.setContentIntent(PendingIntent.getActivity(context, 0, open,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
						.build());
	}
}
