/*
 * Runs one kill pass each time the widget broadcast arrives, getting system services from the
 * delivered context. It kills running tasks; on FROYO and later only packages in the database
 * list, and none while this app is in front. After a short delay it reports the count by toast and
 * vibration. Kill threads raise killCount under a lock on the receiver, and the delayed runnable
 * reads it.
 */
package yong.Shake;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.List;

import yong.db.DBOpenHelper;

public class ShakeWidgetClickReceiver extends BroadcastReceiver {
	//widget에 반응
	private static final int VERSION = Build.VERSION.SDK_INT;
	/**
	 * Kill threads here poll without sleeping for up to 200 ms.
	 */
	private static final int CHECKTIME = 200;
	/**
	 * Report delay in milliseconds, just past CHECKTIME.
	 */
	private static final int CHECKTIME_TOAST = 202;
	private static final int TASK_NUM = 50;
	private SharedPreferences pref;

	private Vibrator vibrator;

	// 프로세스 감지클래스
	private ActivityManager am;
	private Context context;
	// Raised by the kill threads under a lock on the receiver.
	private volatile int killCount = 0;

	// Database 클래스
	private DBOpenHelper dbOpenHelper;

	@Override
	public void onReceive(Context con, Intent intent) {
		// Fields are filled from each delivered context before work uses them.
		context = con;
		am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		dbOpenHelper = new DBOpenHelper(context);
		work();

	}

	private void work() {
		killCount = 0;
		final boolean iskilledMessage = pref.getBoolean("killedMessage", false);
		final boolean iskilledVibrate = pref.getBoolean("killedVibrator",
				false);
		runningAppKill();
		// The Handler binds to the looper of the thread running onReceive. Unlike the service, the
		// toast shows even for a count of 0, while vibration needs at least one kill.
		new Handler().postDelayed(new Runnable() {

			public void run() {
				if (iskilledMessage)
					Toast.makeText(
							context,
							killCount + context.getString(R.string.killed), Toast.LENGTH_SHORT).show();
				if (killCount > 0 && iskilledVibrate)
					vibrator.vibrate(200);// 200ms 진동
			}
		}, CHECKTIME_TOAST);

	}

	/**
	 * Linear scan of the kill list for an exact match; the database is closed after every call.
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

	private void runningAppKill() {
		List<ActivityManager.RunningTaskInfo> runningTaskList = am.getRunningTasks(TASK_NUM);

		if (VERSION < Build.VERSION_CODES.FROYO) {
			for (int i = 0; i < runningTaskList.size(); i++) {
				String packName = runningTaskList.get(i).baseActivity.getPackageName();
				if (runningTaskList.get(i).numRunning != 0) {
					requestKillProcess(packName);
				}
			}
		} else {
			for (int i = 0; i < runningTaskList.size(); i++) {
				String packName = runningTaskList.get(i).baseActivity.getPackageName();
				// isMyApp looks at the foreground task, not task i, so nothing is killed while
				// this app is in front.
				if (!isMyApp() && (runningTaskList.get(i).numRunning != 0) && isKillListDB(packName))
					requestKillProcess(packName);
			}
		}
	}

	private boolean isMyApp() {
		String currentPackName = am.getRunningTasks(TASK_NUM).get(0).baseActivity.getPackageName();
		return currentPackName.equals(context.getPackageName());
	}

	/**
	 * Same scheme as the service version, but the loop has no sleep, so it rescans continuously
	 * for the full 200 ms if the process never becomes killable.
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
						if (System.currentTimeMillis() - currentTime > CHECKTIME)
							isRun = false;
						List<ActivityManager.RunningAppProcessInfo> list = am
								.getRunningAppProcesses();
						for (ActivityManager.RunningAppProcessInfo i : list) {
							if (i.processName.equals(killApp)) {
								if (i.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
									am.restartPackage(killApp);
									synchronized (ShakeWidgetClickReceiver.this) { killCount++; }
									isRun = false;
								}
							}
						}
					}
				}
			}, "Process Killer");
			t.start();
		}
	}

}
