/*
 * Drives the settings tab of a real PackageList through its preference list and checks what each
 * setting writes to the default shared preferences or starts in the system. Every test builds a
 * fresh PackageList and takes its settings activity from the LocalActivityManager. AsyncTasks run
 * inline, and the main looper is drained after each click, so that dialogs, summaries and service
 * calls are in place before the asserts. One launcher app is installed so that the activity has an
 * app list to load.
 */
package yong.Shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import yong.list.PackageList;
import yong.list.PackageListTest;

@RunWith(RobolectricTestRunner.class)
public class ShakePreferenceTest {

	private Application context;
	private SharedPreferences pref;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Makes every AsyncTask run on the calling thread, so the app list loads inside setup()
		// and not on a pool thread the test would have to wait for.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PackageListTest.install(shadowOf(context.getPackageManager()), "com.example.alpha", "Alpha", 0);
	}

	/** The settings tab of a started PackageList. */
	private ShakePreference settings() {
		PackageList packageList = Robolectric.buildActivity(PackageList.class).setup().get();
		// Drains whatever setup posted to the main thread, such as the end of the list load and
		// the tab activity's start, before the tab is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// The cast holds only while the tab registered under settingsTab is a ShakePreference; the
		// real tab code has to run for that activity to exist at all.
		return (ShakePreference) packageList.getLocalActivityManager().getActivity("settingsTab");
	}

	/**
	 * Finds the row whose preference key matches and clicks it through the ListView, as a user tap
	 * would; a key not on the screen clicks nothing and fails later at the assert.
	 */
	private void click(ShakePreference settings, String key) {
		ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (key.equals(((Preference) adapter.getItem(i)).getKey()))
				settings.getListView().performItemClick(null, i, i);
		// Dialogs and preference callbacks posted by the click are handled here, so callers can
		// read the latest dialog straight away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void secondBackPressInARowCloses() {
		ShakePreference settings = settings();

		settings.onBackPressed();
		// The first press only shows the back message and leaves the activity open; the second,
		// straight after, finishes it.
		assertEquals(context.getString(R.string.back), ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void changeSummaryShowsTheChosenAction() {
		ShakePreference settings = settings();
		Preference change = settings.findPreference("change");
		// With nothing stored for change, the summary already names the current-app kill action.
		assertEquals(context.getString(R.string.currentAppKill), change.getSummary());

		for (String value : new String[] { "runningAppKill", "home" }) {
			click(settings, "change");
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			// The dialog lists entries in the order of the system_value array, so a value's index
			// there is the row to click; for example home at index i means clicking row i.
			int index = List.of(context.getResources().getStringArray(R.array.system_value)).indexOf(value);
			dialog.getListView().performItemClick(null, index, index);
			shadowOf(Looper.getMainLooper()).idle();
			// Each pick is written under the change key at once, before the next dialog opens.
			assertEquals(value, pref.getString("change", null));
		}
		// After the loop the last pick was home, so the summary must show the home label and not
		// the stored value itself.
		assertEquals(context.getString(R.string.home), change.getSummary());
	}

	@Test
	public void shakeCheckboxStartsAndStopsTheService() {
		ShakePreference settings = settings();
		CheckBoxPreference box = (CheckBoxPreference) settings.findPreference("shake_checkbox");
		// No ShakeService is reported as running, so the box starts unticked.
		assertFalse(box.isChecked());

		click(settings, "shake_checkbox");
		assertEquals(ShakeService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
		click(settings, "shake_checkbox");
		// The two clicks start and then stop the service; the shadow queues each call, and each
		// getNext call takes the oldest one off.
		assertEquals(ShakeService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(context, ShakeService.class);
		// Reports ShakeService as a running service to the ActivityManager.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
		box = (CheckBoxPreference) settings().findPreference("shake_checkbox");
		// A freshly built settings tab now shows the box ticked even though the last click
		// unticked it, so the ticked state comes from the running services when the tab starts.
		assertTrue(box.isChecked());
	}

	@Test
	public void sensorTestSucceedsAboveTheThreshold() {
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(sensor);
		// The sensor test reads its threshold from sensitivity, here 20.
		pref.edit().putInt("sensitivity", 20).commit();
		ShakePreference settings = settings();

		click(settings, "sensor_test");
		Preference sensorTest = settings.findPreference("sensor_test");
		// A reading of -18 on x leaves the title at the click prompt; -21 then turns it to the
		// success text, so with sensitivity 20 only the stronger reading counts, whatever its
		// sign.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { -18, 0, 0 }).build());
		assertEquals(context.getString(R.string.clickTest), sensorTest.getTitle());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { -21, 0, 0 }).build());
		assertEquals(context.getString(R.string.testSucces), sensorTest.getTitle());
	}

	@Test
	public void sensitivityDialogStoresTheBarPlusTen() {
		pref.edit().putInt("sensitivity", 25).commit();
		ShakePreference settings = settings();

		click(settings, "sensitivity");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.sensitivity_dialog_SeekBar);
		// The stored 25 opens the bar at 15, so the bar shows the stored value minus ten.
		assertEquals(15, bar.getProgress());
		bar.setProgress(20);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Moving the bar to 20 and pressing OK stores 20 + 10 = 30, while the summary shows the
		// bar's 20.
		assertEquals(30, pref.getInt("sensitivity", 0));
		assertEquals("20", settings.findPreference("sensitivity").getSummary());

		click(settings, "sensitivity");
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.sensitivity_dialog_SeekBar)).setProgress(3);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel drops the bar's move to 3, so the stored value stays 30.
		assertEquals(30, pref.getInt("sensitivity", 0));
	}

	@Test
	public void notificationCheckboxPostsAndCancelsTheNotification() {
		ShakePreference settings = settings();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		click(settings, "notification");
		// The notification is posted under id 1, cannot be swiped away and opens PackageList when
		// tapped.
		Notification notification = shadowOf(nm).getNotification(1);
		assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
		assertEquals(PackageList.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		click(settings, "notification");
		// A second click cancels notification 1.
		assertNull(shadowOf(nm).getNotification(1));
	}
}
