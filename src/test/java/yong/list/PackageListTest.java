package yong.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import yong.Shake.R;
import yong.Shake.ShakePreference;
import yong.data.PackageData;
import yong.db.DBOpenHelper;

@RunWith(RobolectricTestRunner.class)
public class PackageListTest {

	private Context context;
	private ShadowPackageManager packageManager;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		packageManager = shadowOf(context.getPackageManager());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Installs a launcher app; a non-zero icon id gives it a bitmap icon, else Android's default. */
	static ResolveInfo install(ShadowPackageManager packageManager, String packName, String label, int icon) {
		ResolveInfo ri = new ResolveInfo();
		ri.nonLocalizedLabel = label;
		ri.icon = icon;
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = packName;
		ri.activityInfo.name = packName + ".Main";
		ri.activityInfo.applicationInfo = new ApplicationInfo();
		ri.activityInfo.applicationInfo.packageName = packName;
		if (icon != 0)
			packageManager.addDrawableResolution(packName, icon,
					new BitmapDrawable(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		packageManager.addResolveInfoForIntent(launcherIntent(), ri);
		return ri;
	}

	static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	private PackageList start() {
		ActivityController<PackageList> controller = Robolectric.buildActivity(PackageList.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private List<String> names(PackageList activity, int listViewId) {
		ListAdapter adapter = ((ListView) activity.findViewById(listViewId)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((PackageData) adapter.getItem(i)).name);
		return names;
	}

	/** Package name to CHECKS, as stored in packagelist.db. */
	private List<String> stored(int check) {
		DBOpenHelper helper = new DBOpenHelper(context);
		Cursor cursor = helper.getList(check);
		List<String> packNames = new ArrayList<String>();
		while (cursor.moveToNext())
			packNames.add(cursor.getString(cursor.getColumnIndex("PACKAGE_NAME")));
		cursor.close();
		helper.close();
		return packNames;
	}

	@Test
	public void firstRunStoresLauncherAppsOnKillList() {
		install(packageManager, "com.example.zeta", "Zeta", 0);
		install(packageManager, "com.example.alpha", "Alpha", 0);
		install(packageManager, context.getPackageName(), "Shake", 0);

		PackageList activity = start();

		List<String> killList = stored(DBOpenHelper.LIST);
		assertEquals(2, killList.size());
		assertTrue(killList.contains("com.example.zeta") && killList.contains("com.example.alpha"));
		assertEquals(List.of("Alpha", "Zeta"), names(activity, R.id.check_list_page_listview));
		assertEquals(List.of(), names(activity, R.id.uncheck_list_page_listview));
		assertTrue(activity.getLocalActivityManager().getActivity("settingsTab") instanceof ShakePreference);
		assertNotNull(activity.findViewById(R.id.admob_layout2));
	}
}
