/*
 * Drives ShakeService with a fake accelerometer and checks what one shake does under each value of
 * the change setting: kill the front app if listed, kill every running listed app, or only go
 * home. It also checks the pause between shakes, the screen-off guard and answering a ringing
 * call. The kill list is written straight to the database and the running apps are fed to the
 * ActivityManager shadow, so every test starts from two listed apps and one unlisted app, all
 * running. Preferences are set before the service is created so that it reads them at start.
 */
package yong.Shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import yong.db.DBOpenHelper;

@RunWith(RobolectricTestRunner.class)
public class ShakeServiceTest {

	private Application context;
	private SharedPreferences pref;
	private ShadowSensorManager sensors;
	private Sensor sensor;
	private ShadowActivityManager activityManager;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(sensor);
		activityManager = shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		// alpha and beta are on the kill list and other is not; all three run with alpha in front,
		// so the counts below are 1 for the front app and 2 for all.
		store(context, "com.example.alpha", DBOpenHelper.LIST);
		store(context, "com.example.beta", DBOpenHelper.LIST);
		store(context, "com.example.other", DBOpenHelper.UNLIST);
		run(activityManager, "com.example.alpha", "com.example.beta", "com.example.other");
	}

	/** Runs the apps at background importance, the first one in front. */
	static void run(ShadowActivityManager activityManager, String... packNames) {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		for (String packName : packNames) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			// Each app gets one task and one background process under its own package name, the
			// two places the service can look to find running apps.
			task.baseActivity = new ComponentName(packName, packName + ".Main");
			task.numRunning = 1;
			tasks.add(task);
			ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(packName, 1, new String[] { packName });
			process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
			processes.add(process);
		}
		activityManager.setTasks(tasks);
		activityManager.setProcesses(processes);
	}

	/**
	 * Writes one row straight into the app database, skipping PackageList's load; check is
	 * DBOpenHelper.LIST for the kill list or UNLIST for the other list.
	 */
	static void store(Context context, String packName, int check) {
		ContentValues row = new ContentValues();
		row.put("APPNAME", packName);
		row.put("PACKAGE_NAME", packName);
		row.put("CHECKS", check);
		row.put("ICON", new byte[] { 0 });
		// A new helper is opened and closed for every row, so each insert is done before the
		// service reads the list.
		DBOpenHelper helper = new DBOpenHelper(context);
		helper.insert(row);
		helper.close();
	}

	private void settings(String change, boolean killedMessage, boolean killedVibrator) {
		pref.edit().putString("change", change).putBoolean("killedMessage", killedMessage)
				.putBoolean("killedVibrator", killedVibrator).commit();
	}

	/** Shakes, lets the kill threads finish, then runs what the service posted for 302 ms. */
	private void shake() throws InterruptedException {
		// One reading of 30 on x with the sensitivity left as the service finds it; every test
		// counts this as a shake.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { 30, 0, 0 }).build());
		Thread.sleep(600);
		// 302 ms covers the 200 ms vibration and the other delayed work the kill posts, so toasts
		// and vibrations are in place when shake returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(302));
	}

	private boolean wentHome() {
		// getNextStartedActivity takes the oldest started intent off the queue, so each call sees
		// one start at most and does not see it again.
		Intent intent = shadowOf(context).getNextStartedActivity();
		return intent != null && intent.hasCategory(Intent.CATEGORY_HOME);
	}

	private Vibrator vibrator() {
		return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Test
	public void currentAppKillSendsTheListedFrontAppHomeAndKillsIt() throws InterruptedException {
		settings("currentAppKill", true, true);
		Robolectric.buildService(ShakeService.class).create();

		shake();
		assertTrue(wentHome());
		// getBackgroundPackage holds the last package passed to killBackgroundProcesses, so only
		// the front app alpha was killed.
		assertEquals("com.example.alpha", activityManager.getBackgroundPackage());
		assertEquals("1" + context.getString(R.string.killed), ShadowToast.getTextOfLatestToast());
		// killedVibrator is on, so the single kill also vibrates for 200 ms.
		assertEquals(200, shadowOf(vibrator()).getMilliseconds());
	}

	@Test
	public void currentAppKillLeavesAnUnlistedFrontApp() throws InterruptedException {
		settings("currentAppKill", true, true);
		// Puts the unlisted app in front, with listed apps behind it.
		run(activityManager, "com.example.other", "com.example.alpha", "com.example.beta");
		Robolectric.buildService(ShakeService.class).create();

		shake();
		assertFalse(wentHome());
		assertNull(activityManager.getBackgroundPackage());
		// An unlisted front app stops the whole action: no home, no kill and no toast, although
		// killedMessage is on.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void runningAppKillKillsEveryRunningListedApp() throws InterruptedException {
		settings("runningAppKill", true, false);
		Robolectric.buildService(ShakeService.class).create();

		shake();
		assertTrue(wentHome());
		// Both listed running apps are killed, the unlisted one is kept; killedVibrator is off
		// here, so there is no vibration.
		assertEquals("2" + context.getString(R.string.killed), ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(vibrator()).isVibrating());
	}

	@Test
	public void homeGoesHomeButNotForASecondAndAHalfNorWhileTheScreenIsOff() throws InterruptedException {
		settings("home", false, false);
		Robolectric.buildService(ShakeService.class).create();

		shake();
		assertTrue(wentHome());
		// The home action never kills.
		assertNull(activityManager.getBackgroundPackage());
		shake();
		// This shake comes only the 302 ms idle of the last shake later, so it is ignored.
		assertFalse(wentHome());
		// After a further 1.5 s the pause is over and the next shake acts again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		shake();
		assertTrue(wentHome());

		// Clears the pause first, so the ignored shake below is put down to the screen being off
		// and not to the pause.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		shake();
		assertFalse(wentHome());
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		shake();
		assertTrue(wentHome());
	}

	/**
	 * Collects every media-button broadcast sent since the test began, so counts add up over the
	 * test and do not reset between shakes.
	 */
	private List<Intent> mediaButtons() {
		List<Intent> intents = new ArrayList<Intent>();
		for (Intent intent : shadowOf(context).getBroadcastIntents())
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
				intents.add(intent);
		return intents;
	}

	@Test
	public void shakeAnswersARingingCallThroughTheHeadsetHook() throws InterruptedException {
		settings("runningAppKill", true, false);
		pref.edit().putBoolean("phone", true).commit();
		Robolectric.buildService(ShakeService.class).create();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Makes the phone ring while the service is running.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");

		shake();
		List<Intent> buttons = mediaButtons();
		// The answer is one key-down and one key-up broadcast of the headset hook, sent in that
		// order.
		assertEquals(2, buttons.size());
		KeyEvent down = buttons.get(0).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		KeyEvent up = buttons.get(1).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, down.getKeyCode());
		assertEquals(KeyEvent.ACTION_DOWN, down.getAction());
		assertEquals(KeyEvent.ACTION_UP, up.getAction());
		// Answering takes the place of the kill; nothing is killed on this shake.
		assertNull(activityManager.getBackgroundPackage());

		// A shake during the answered call neither answers it again nor kills.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		shake();
		assertEquals(2, mediaButtons().size());
		assertNull(activityManager.getBackgroundPackage());

		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		// With the call over and the pause cleared, a shake kills again as usual and sends no more
		// key events.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		shake();
		assertEquals(2, mediaButtons().size());
		assertEquals("2" + context.getString(R.string.killed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRingingCallIsNotAnsweredWhenPhoneIsUnticked() throws InterruptedException {
		settings("runningAppKill", false, false);
		Robolectric.buildService(ShakeService.class).create();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");

		// With phone never set, a shake while ringing neither answers the call nor kills.
		shake();
		assertEquals(0, mediaButtons().size());
		assertNull(activityManager.getBackgroundPackage());
	}
}
