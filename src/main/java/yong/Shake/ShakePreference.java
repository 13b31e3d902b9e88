/*
 * Settings screen for the shake feature: it loads its preferences from an XML resource, attaches
 * this activity as the click and change listener, and shows stored values in the summaries. Clicks
 * start or stop ShakeService, post or cancel a notification that cannot be cleared, open a
 * seek-bar dialog for the sensitivity threshold, or arm an accelerometer test. While armed, the
 * activity is a sensor listener, and the first reading over the threshold disarms it. setOnClick
 * must run before checkService, because checkService writes to shake_checkbox.
 */
package yong.Shake;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import yong.list.PackageList;

public class ShakePreference extends PreferenceActivity implements SensorEventListener,Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	// 변경 설정 리스트
	private ListPreference changeShake;
	// sharePref 객체
	private SharedPreferences pref;
	/**
	 * Single editor shared with the sensitivity dialog, whose OK handler writes through it and
	 * commits.
	 */
	private SharedPreferences.Editor edit;
	// 센서 사용 객체
	private SensorManager sensorManager;
	// 센서 테스트 화면 설정
	private PreferenceScreen sensorTest_prefScreen;
	private CheckBoxPreference shake_checkbox, notification_checkbox;
	/**
	 * Offset between the stored sensitivity and the seek-bar position, so the stored default of 15
	 * shows as 5.
	 */
	private static final int MINSEEKBAR = 10;
	private PreferenceScreen sensitivity_prefScreen;
	/**
	 * Notification id; ShakeReBootReceiver posts with the same id 1, so cancelling here also
	 * removes a notification posted at boot.
	 */
	private static final int MODE_NOTIFICATION = 1;
	// 종료선택 판단변수
	private boolean isFinish;
	private NotificationManager nm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// shareprefdpreference에 접근하기 위해 pref 초기화
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		edit = pref.edit();
		addPreferencesFromResource(R.xml.shake_pref_8);
		// Must follow addPreferencesFromResource, since findPreference only sees preferences once
		// the hierarchy is loaded.
		setOnClick();
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// 센서매니저 초기화.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// 변경 설정 리스트 entries , entryValues 표시
		setChangeShake();
		// shake 사용여부를 service로 확인
		checkService();
	}

	/**
	 * Sevice 동작 확인. checkbox 설정
	 */
	private void checkService() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Marks the checkbox if any running service from this package is found among the first
		// PackageList.SERVICE_NUM returned, not ShakeService specifically.
		List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(PackageList.SERVICE_NUM);
		boolean flag = false;
		for(ActivityManager.RunningServiceInfo i : list){
			if(i.service.getPackageName().equals(getPackageName())) {
				flag = true;
				break;
			}
		}
		shake_checkbox.setChecked(flag);
	}

	/**
	 * 변경 설정 표시명 설정
	 */
	private void setChangeShake() {
		changeShake = (ListPreference) findPreference("change");
		changeShake.setOnPreferenceChangeListener(this);
		// A summary is set only for the three known values; any other value leaves the summary
		// from the XML.
		String value = pref.getString("change", null);
		if (value.equals("currentAppKill"))
			changeShake.setSummary(R.string.currentAppKill);
		else if (value.equals("runningAppKill"))
			changeShake.setSummary(R.string.runningAppKill);
		else if (value.equals("home"))
			changeShake.setSummary(R.string.home);
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		isFinish = false;
		String change = (String) newValue;
		if ("currentAppKill".equals(change))
			changeShake.setSummary(R.string.currentAppKill);
		else if ("runningAppKill".equals(change))
			changeShake.setSummary(R.string.runningAppKill);
		else if ("home".equals(change))
			changeShake.setSummary(R.string.home);
		// Returning true lets the ListPreference store newValue.
		return true;
	}

	public boolean onPreferenceClick(Preference preference) {
		isFinish = false;
		if (preference.getKey().equals("sensor_test")) {
			// 센서 테스트
			setSensor(true);
			sensorTest_prefScreen.setTitle(R.string.clickTest);
			sensorTest_prefScreen.setSummary(R.string.testSummary);
		} else if (preference.getKey().equals("shake_checkbox")) {
			String key = preference.getKey();
			// The checkbox stores its toggled state before this click listener runs, so flag is
			// the new state.
			boolean flag = pref.getBoolean(key, false);
			Intent intent = new Intent(this, ShakeService.class);
			// shake 서비스 콘트롤
			if (flag) {
				startService(intent);
				// Starting the service also disarms any sensor test still running on this screen.
				sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			} else
				stopService(intent);
		} else if (preference.getKey().equals("sensitivity")) {
			View v = View.inflate(this, R.layout.sensitivity_dialog, null); // dialog
																			// 표시용.
			final SeekBar sb = (SeekBar) v.findViewById(R.id.sensitivity_dialog_SeekBar);
			final TextView tv = (TextView) v.findViewById(R.id.sensitivity_dialog_TextView);
			// For example, a stored 30 opens the bar at 20.
			int sensitivityShow = pref.getInt("sensitivity", 15) - MINSEEKBAR;
			sb.setProgress(sensitivityShow);
			tv.setText(R.string.sensorDialog);
			tv.append(" : " + sensitivityShow);
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(R.string.sensitivity);
			ad.setView(v);
			ad.setNegativeButton(R.string.no, null);
			ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int sensitivity = sb.getProgress();
					sensitivity_prefScreen.setSummary(String.valueOf(sensitivity));
					// This adds back the same MINSEEKBAR offset removed when the bar was filled, so
					// progress 20 is stored as 30.
					edit.putInt("sensitivity", sensitivity + MINSEEKBAR);
					edit.commit();
					// Re-arms the test so the new threshold can be tried at once.
					setSensor(true);
					sensorTest_prefScreen.setTitle(R.string.clickTest);
					sensorTest_prefScreen.setSummary(R.string.testSummary);
				}
			});
			ad.show();
			// Attached after show; the label then tracks the raw progress, without the offset, as
			// the bar moves.
			sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					tv.setText(R.string.sensitivity);
					tv.append(" : " + progress);
				}
			});
		// 트레이에 표시
		} else if (preference.getKey().equals("notification")) {
				String key = preference.getKey();
				boolean notiFlag = pref.getBoolean(key, false);
				if (notiFlag) {
					showNotification();
				} else {
					nm.cancel(MODE_NOTIFICATION);
				}

		}
		return true;
	}

	
	private void showNotification() {
		CharSequence text = getText(R.string.local_service_started);
		Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());
		// The notification cannot be cleared by the user; tapping it opens PackageList, and
		// SINGLE_TOP reuses that activity if it is already on top.
		notification.flags = Notification.FLAG_NO_CLEAR;
		Intent intent = new Intent(this, PackageList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notification.setLatestEventInfo(this, getText(R.string.local_service_label), text, contentIntent);
		nm.notify(MODE_NOTIFICATION, notification);

	}

	/**
	 * ui 에서 사용할 객체 설정 checkbox 설정 설정 화면으로 이동
	 */
	private void setOnClick() {
		notification_checkbox = (CheckBoxPreference)findPreference("notification");
		notification_checkbox.setOnPreferenceClickListener(this);
		sensorTest_prefScreen = (PreferenceScreen) findPreference("sensor_test");
		sensorTest_prefScreen.setOnPreferenceClickListener(this);
		shake_checkbox = (CheckBoxPreference) findPreference("shake_checkbox");
		shake_checkbox.setOnPreferenceClickListener(this);
		sensitivity_prefScreen = (PreferenceScreen) findPreference("sensitivity");
		sensitivity_prefScreen.setSummary(String.valueOf(pref.getInt("sensitivity", 15) - MINSEEKBAR));
		sensitivity_prefScreen.setOnPreferenceClickListener(this);
	}

	public void onSensorChanged(SensorEvent event) {
		synchronized (this) {
			if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
				return;
			// Only the x-axis magnitude is compared, against the stored value rather than the bar
			// value: with 15 stored, 15.1 m/s² passes and 15.0 does not.
			if (Math.abs(event.values[0]) > pref.getInt("sensitivity", 15))
			{
				sensorTest_prefScreen.setTitle(R.string.testSucces);
				// Unregistering keeps the success title until the test is armed again.
				setSensor(false);
			}
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onBackPressed() {
		if (isFinish) {
			finish();
			setSensor(false);
		} else {
			isFinish = true;
			Toast.makeText(this, R.string.back, Toast.LENGTH_SHORT).show();
		}
	}

	protected void onDestroy() {
		// Releases the accelerometer so the listener does not outlive the activity.
		setSensor(false);
		super.onDestroy();
	}
	/**
	 * true registers this activity for accelerometer events at UI rate; false unregisters it.
	 */
	private void setSensor(boolean flag) {
		if (flag) {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
			// 가속도를 체크
					SensorManager.SENSOR_DELAY_UI);
		} else {
			sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		}
	}
}
