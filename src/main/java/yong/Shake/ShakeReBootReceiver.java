/*
 * Boot receiver that reads two flags from the default shared preferences. On BOOT_COMPLETED it
 * starts ShakeService if "restart" is set, and it posts the notification if "notification" is set;
 * the two flags act on their own. Intents with any other action do nothing beyond the preference
 * reads.
 */
package yong.Shake;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import yong.list.PackageList;

public class ShakeReBootReceiver extends BroadcastReceiver {
	
	private  NotificationManager nm;
	private static final int MODE_NOTIFICATION = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean flag = sp.getBoolean("restart",false);
		boolean notiFlag = sp.getBoolean("notification",false);
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			if(flag) {
				Intent i = new Intent(context, ShakeService.class);
				context.startService(i);
			}
			if(notiFlag) {
				showNotification(context);
			}
		}
	}
	/**
	 * Builds the same notification as the settings screen, with id 1, so unchecking notification
	 * there cancels one posted at boot.
	 */
	private void showNotification(Context context) {
		CharSequence text = context.getText(R.string.local_service_started);
		Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());
		notification.flags = Notification.FLAG_NO_CLEAR;
		Intent intent = new Intent(context, PackageList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notification.setLatestEventInfo(context, context.getText(R.string.local_service_label), text, contentIntent);
		nm.notify(MODE_NOTIFICATION, notification);

	}
}
