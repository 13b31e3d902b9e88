/*
 * Listens to the accelerometer in the background and, when a sideways shake passes the user's
 * sensitivity setting, runs the chosen action. onSensorChanged turns the sensor off and calls
 * work. work may answer a ringing call and then, unless a call is in progress, kills the
 * foreground app, kills the running apps or returns to the home screen. On FROYO and later, kills
 * are limited to packages in the database list. Kill threads raise a shared counter that a delayed
 * runnable reports, and a second runnable turns the sensor back on if the screen is on.
 */
package yong.Shake;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.List;

import yong.db.DBOpenHelper;

public class ShakeService extends Service implements SensorEventListener {
	/**
	 * SDK level is read once. Below FROYO, kills go straight to restartPackage, skipping the
	 * database list and the background wait.
	 */
	private static final int VERSION = Build.VERSION.SDK_INT;
	/**
	 * Milliseconds a kill thread keeps polling. The elapsed check runs before each scan, so with
	 * 100 ms sleeps the scans happen at about 100, 200, 300 and 400 ms.
	 */
	private static final int CHECKTIME = 301;
	/**
	 * Delay in milliseconds before the report reads killCount, letting the kill threads run for
	 * roughly that long first.
	 */
	private static final int CHECKTIME_TOAST = 302;
	/**
	 * Upper bound on tasks fetched from getRunningTasks; element 0 is taken as the foreground
	 * task.
	 */
	private static final int TASK_NUM = 50;
	/**
	 * Milliseconds after a shake before the sensor is registered again, so one shake runs work at
	 * most once in that window.
	 */
	private static final int RESTART_TIME = 1500;

	/**
	 * Cleared when a call rings and set again only on idle. Shake actions are therefore skipped
	 * from the ring through the whole call.
	 */
	private boolean isPhoneState = true;
	// True only while the phone rings, so a call already answered is not answered again.
	private boolean isRinging = false;
	// 설정값들을 저장하기위한 클래스
	private SharedPreferences pref;

	private Vibrator vibrator;

	// 프로세스 감지클래스
	private ActivityManager am;

	// Raised by the kill threads under a lock on the service.
	private volatile int killCount = 0;
	// Posts the toast and the sensor restart; onDestroy drops what is still pending.
	private final Handler handler = new Handler();
	// Kept by the screen receiver, so the restart after a shake waits for the screen to be on.
	private boolean isScreenOn = true;

	// 센서 클래스
	private SensorManager sensorManager;
	// Database 클래스
	private DBOpenHelper dbOpenHelper;

	@Override
	public void onCreate() {
		// vibrator클래스
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// 설정값들을 저장할 클래스
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Database 클래스
		dbOpenHelper = new DBOpenHelper(this);
		// 센서 클래스
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Listening starts here; after that the screen receiver turns it off and on with the
		// display.
		setSensor(true);
		// 프로세스 감지 클래스
		am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		IntentFilter mFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		mFilter.addAction(Intent.ACTION_SCREEN_OFF);

		// Only screen on and off broadcasts are received; they drive isScreenOn and the sensor.
		registerReceiver(receiver, mFilter);
		// 전화걸려오는클래스
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// LISTEN_CALL_STATE feeds isPhoneState and isRinging; onDestroy unregisters with
		// LISTEN_NONE.
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// 폰이 대기상태일때
				isPhoneState = true;
				isRinging = false;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				// 폰이 울리는 상태
				isPhoneState = false;
				isRinging = true;
				break;
			// After a ring, offhook leaves isPhoneState false until idle. A call dialed from idle
			// leaves it true.
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// 폰이 통화상태이거나 다이얼링상태
				isRinging = false;
				break;
			}
		}
	};
	/**
	 * Simulates a press and release of the headset hook button as two ordered media-button
	 * broadcasts. Only receivers holding CALL_PRIVILEGED get them.
	 */
	private void answerPhoneHeadsethook() {
		Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonDown.putExtra(
				Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_HEADSETHOOK));
		sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

		Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonUp.putExtra(
				Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_HEADSETHOOK));
		sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
	}
	
	
	/**
	 * Uses reflection to reach the hidden getITelephony method of the runtime TelephonyManager
	 * class, then silences the ringer and answers. getDeclaredMethod searches only that exact
	 * class, so if the method is not declared there it throws and work falls back.
	 */
	private void answerPhoneAidl() throws Exception {
		// Set up communication with the telephony service
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		Class c = Class.forName(tm.getClass().getName());
		Method m = c.getDeclaredMethod("getITelephony");
		m.setAccessible(true);
		ITelephony telephonyService = (ITelephony) m.invoke(tm);
	
		// Silence the ringer and answer the call!
		telephonyService.silenceRinger();
		telephonyService.answerRingingCall();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// START_STICKY asks the system to recreate the service after it is killed. All setup is in
		// onCreate, so the start intent is ignored.
		return START_STICKY;
	}

	/**
	 * Runs with the sensor already off. Preferences are read on each shake, so setting changes
	 * apply at once. Order: answer a ringing call, run the chosen action, then schedule the report
	 * and the sensor restart.
	 */
	private void work() {
		killCount = 0;
		// Null when no action was chosen, which skips the action step; unknown values also do
		// nothing.
		final String change = pref.getString("change", null);
		final boolean isPhoneCall = pref.getBoolean("phone", false);
		final boolean iskilledMessage = pref.getBoolean("killedMessage", false);
		final boolean iskilledVibrate = pref.getBoolean("killedVibrator",
				false);
		if (isRinging && isPhoneCall) {//전화가 걸려왔고 받게끔 설정되어 있을때
			
			// The reflected ITelephony call is tried first. Any exception, or a telephony
			// interface that lacks these methods, falls back to the headset-hook broadcasts.
			try {
				answerPhoneAidl();
			} catch (Exception | LinkageError e1) {
				answerPhoneHeadsethook();
			}
			
			
		}
		if (change != null && isPhoneState) {
			if (change.equals("currentAppKill"))
				currentAppKill();
			else if (change.equals("runningAppKill"))
				runningAppKill();
			else if (change.equals("home"))
				goHome();
		}
		// Reports only if at least one kill was counted by 302 ms. The text is the count followed
		// by the killed string, e.g. 2 then that text.
		handler.postDelayed(new Runnable() {

			public void run() {
				if (killCount > 0) {
					if (iskilledMessage)
						Toast.makeText(
								ShakeService.this,
								killCount + getString(R.string.killed), Toast.LENGTH_SHORT).show();
					if (iskilledVibrate)
						vibrator.vibrate(200);// 200ms 진동
				}
			}
		}, CHECKTIME_TOAST);

		// If the screen went off meanwhile, the sensor stays off and the screen-on broadcast turns
		// it back on instead.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isScreenOn)
					setSensor(true);
			}
		}, RESTART_TIME);
	}

	/**
	 * Scans every row of DBOpenHelper.LIST for an exact PACKAGE_NAME match; an empty table gives
	 * false. The cursor and helper are closed on every call, so callers in loops reopen the
	 * database for each package.
	 */
	private boolean isKillListDB(String packName) {
		boolean isResult = false;
		Cursor cursor = dbOpenHelper.getList(DBOpenHelper.LIST);
		if (cursor.moveToFirst()) {
			do {
				String name = cursor.getString(cursor.getColumnIndex("PACKAGE_NAME"));
				if (name.equals(packName)) {
					isResult = true;
					break;
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbOpenHelper.close();
		return isResult;
	}

	// 현재창 죽이기
	private void currentAppKill() {
		// The base activity of the foreground task supplies the package to kill.
		String packName = am.getRunningTasks(TASK_NUM).get(0).baseActivity.getPackageName();

		if (VERSION < Build.VERSION_CODES.FROYO) {
			requestKillProcess(packName);
		} else {

			// Sending a listed foreground app home first lowers its importance, which the kill
			// thread waits for before restarting the package.
			if (isGoHome(packName))
				goHome();

			if (isKillListDB(packName))
				requestKillProcess(packName);
		}
	}

	/**
	 * True only when the foreground package is not a launcher, not this app, and is on the kill
	 * list.
	 */
	private boolean isGoHome(String packName) {
		if (!isHome() && !isMyApp() && isKillListDB(packName))
			return true;
		else
			return false;
	}

	private void runningAppKill() {
		List<ActivityManager.RunningTaskInfo> runningTaskList = am.getRunningTasks(TASK_NUM);
		String currentTaskName = runningTaskList.get(0).baseActivity.getPackageName();

		if (VERSION < Build.VERSION_CODES.FROYO) {
			for (int i = 0; i < runningTaskList.size(); i++) {
				String packName = runningTaskList.get(i).baseActivity.getPackageName();
				// Tasks with no running activities are skipped.
				if (runningTaskList.get(i).numRunning != 0) {
					requestKillProcess(packName);
				}
			}
		} else {

			if (isGoHome(currentTaskName))
				goHome();

			for (int i = 0; i < runningTaskList.size(); i++) {
				String packName = runningTaskList.get(i).baseActivity.getPackageName();
				// isMyApp checks the foreground task, not task i, so no listed package is killed
				// while this app is in front.
				if (!isMyApp() && (runningTaskList.get(i).numRunning != 0) && isKillListDB(packName))
					requestKillProcess(packName);
			}
		}
	}

	/**
	 * Compares the foreground package with every activity that resolves the HOME intent, so any
	 * installed launcher counts, not only the default one.
	 */
	private boolean isHome() {
		List<ActivityManager.RunningTaskInfo> runningTaskList = am.getRunningTasks(TASK_NUM);
		String currentPackName = runningTaskList.get(0).baseActivity.getPackageName();

		boolean flag = false;
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		PackageManager pm = getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo ri : list) {
			String homeLauncher = ri.activityInfo.packageName;
			if (currentPackName.equals(homeLauncher)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	private boolean isMyApp() {
		String currentPackName = am.getRunningTasks(TASK_NUM).get(0).baseActivity
				.getPackageName();
		return currentPackName.equals(getPackageName());
	}

	//센서값 변화
	public void onSensorChanged(SensorEvent event) {
		// Locks on the service, the same monitor the kill threads use for killCount.
		synchronized (this) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Only the x axis is tested, by magnitude. With the default 15, a reading of -16
				// triggers and 15 does not.
				if (Math.abs(event.values[0]) > pref.getInt("sensitivity", 15)) {
					// Unregistering before work stops later readings from the same shake from
					// running work again before the restart.
					setSensor(false);
					work();
				}
			}
		}
	}
	
	//홈버튼 호출
	private void goHome() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK is needed because startActivity is called from a service context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	
	/**
	 * On FROYO and later the kill runs in a thread. It polls running processes until killApp shows
	 * an importance value at or above IMPORTANCE_SERVICE, then restarts the package once and
	 * counts it; otherwise it gives up after CHECKTIME.
	 */
	public void requestKillProcess(final String killApp) {
		if (VERSION < Build.VERSION_CODES.FROYO) {
			killCount++;
			am.restartPackage(killApp);
		} else {
			Thread t = new Thread(new Runnable() {
				boolean isRun = true;

				public void run() {
					long currentTime = System.currentTimeMillis();
					while (isRun) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (System.currentTimeMillis() - currentTime > CHECKTIME)
							isRun = false;
						List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
						for (ActivityManager.RunningAppProcessInfo i : list) {
							if (i.processName.equals(killApp)) {
								// Foreground and visible processes are left alone and polled
								// again, which is why listed foreground apps are sent home first.
								if (i.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
									am.restartPackage(killApp);
									synchronized (ShakeService.this) { killCount++; }
									isRun = false;
								} else {
									Thread.yield();
								}
							}
						}
					}
				}
			}, "Process Killer");
			t.start();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	
	/**
	 * Stop listening before the receiver registered in onCreate is removed, then drop the
	 * call-state listener and the pending toast and sensor restart.
	 */
	public void onDestroy() {
		setSensor(false);
		unregisterReceiver(receiver);
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Each assignment updates isScreenOn and passes the same value to setSensor, keeping the
	 * display state and the listener in step.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
				setSensor(isScreenOn = true);

		
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
				setSensor(isScreenOn = false);
		}
	};

	// 센서클래스on/off
	private void setSensor(boolean flag) {
		if (flag) {
			// SENSOR_DELAY_UI sets the sampling rate the shake threshold is applied to.
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_UI);
		} else {
			sensorManager.unregisterListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		}
	}
}
