/*
 * Checks the two receivers that act with no activity open: the boot receiver, which starts
 * ShakeService and posts notification 1 only when the restart and notification settings are on,
 * and the widget provider, whose click kills the listed running apps. Kill-list rows come from
 * ShakeServiceTest.store and running apps from ShakeServiceTest.run, so the same fixtures decide
 * here which apps count as listed and running.
 */
package yong.Shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

import yong.db.DBOpenHelper;

@RunWith(RobolectricTestRunner.class)
public class ShakeReceiversTest {

	private Application context;
	private SharedPreferences pref;
	private NotificationManager nm;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void bootStartsTheServiceAndPostsTheNotificationWhenTicked() {
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// With neither restart nor notification set, a boot starts nothing and posts nothing.
		assertNull(shadowOf(context).getNextStartedService());
		assertNull(shadowOf(nm).getNotification(1));

		pref.edit().putBoolean("restart", true).putBoolean("notification", true).commit();
		// Even with both settings on, a delivery that is not the boot action is ignored, so the
		// receiver checks the action and not only the preferences.
		new ShakeReBootReceiver().onReceive(context, new Intent(Intent.ACTION_SCREEN_ON));
		assertNull(shadowOf(context).getNextStartedService());
		assertNull(shadowOf(nm).getNotification(1));

		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShakeService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
		assertNotNull(shadowOf(nm).getNotification(1));
	}

	/** Places the widget, then plays the launcher's click on it. */
	private void clickWidget() throws Exception {
		// FLAG_NO_CREATE returns only an existing PendingIntent with request code 0 and this
		// action, so the non-null assert shows that placing the widget made the provider register
		// its click.
		PendingIntent click = PendingIntent.getBroadcast(context, 0, new Intent("android.intent.action.widgetClick"),
				PendingIntent.FLAG_NO_CREATE);
		assertNotNull(click);
		click.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The sleep gives the kill work off the main thread time to end, and the 202 ms idle then
		// runs what it posted, which includes the 200 ms vibration.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(202));
	}

	@Test
	public void widgetClickKillsTheRunningListedApps() throws Exception {
		ShakeServiceTest.store(context, "com.example.alpha", DBOpenHelper.LIST);
		ShakeServiceTest.store(context, "com.example.beta", DBOpenHelper.LIST);
		ShakeServiceTest.store(context, "com.example.other", DBOpenHelper.UNLIST);
		ShadowActivityManager activityManager = shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		pref.edit().putBoolean("killedMessage", true).putBoolean("killedVibrator", true).commit();
		// Placing the widget runs the provider's update, which is what registers the click intent
		// that clickWidget looks for.
		shadowOf(AppWidgetManager.getInstance(context)).createWidget(ShakeWidgetProvider.class, R.layout.widget);

		ShakeServiceTest.run(activityManager, "com.example.other");
		clickWidget();
		// Only the unlisted app is running, so the toast reports 0 kills, and no vibration happens
		// although killedVibrator is set.
		assertEquals("0" + context.getString(R.string.killed), ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(vibrator).isVibrating());

		ShakeServiceTest.run(activityManager, "com.example.alpha", "com.example.beta", "com.example.other");
		clickWidget();
		assertEquals("2" + context.getString(R.string.killed), ShadowToast.getTextOfLatestToast());
		// Both listed apps are running this time, so the toast reports 2 and the phone vibrates
		// for 200 ms; the unlisted app is left alone.
		assertEquals(200, shadowOf(vibrator).getMilliseconds());
	}
}
