/*
 * Runs PackageList against a faked package manager and checks the app database and the two list
 * tabs. install sets up launcher apps, start builds and drains the activity, and stored and names
 * read back the database and the adapters. The tests follow the first load, the resync on a later
 * start, ticking rows and moving them between lists, clearing ticks and the back press. AsyncTasks
 * run inline unless a test collects them to run by hand.
 */
package yong.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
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
import org.robolectric.shadows.ShadowToast;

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
		// Runs AsyncTasks at once on the caller; laterStartResyncsOnFirstListTabVisit swaps this
		// for a queue it runs by hand.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Installs a launcher app; a non-zero icon id gives it a bitmap icon, else Android's default. */
	public static ResolveInfo install(ShadowPackageManager packageManager, String packName, String label, int icon) {
		ResolveInfo ri = new ResolveInfo();
		ri.nonLocalizedLabel = label;
		ri.icon = icon;
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = packName;
		ri.activityInfo.name = packName + ".Main";
		ri.activityInfo.applicationInfo = new ApplicationInfo();
		ri.activityInfo.applicationInfo.packageName = packName;
		// A zero id registers no drawable, so loading the icon falls back to the package manager's
		// default.
		if (icon != 0)
			packageManager.addDrawableResolution(packName, icon,
					new BitmapDrawable(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		// Each app is found only by a query for the main launcher intent, which is what the list
		// load asks for.
		packageManager.addResolveInfoForIntent(launcherIntent(), ri);
		return ri;
	}

	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	private PackageList start() {
		// setup() takes the activity through create, start, resume and visible; the idle then runs
		// the main-thread work this posted.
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

	/** Package names stored in packagelist.db with the given CHECKS. */
	private List<String> stored(int check) {
		DBOpenHelper helper = new DBOpenHelper(context);
		// Rows come back in the order getList gives them, which the asserts below take to be
		// alphabetical by package name.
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
		install(packageManager, "com.example.zetas", "Zetas", 0);
		install(packageManager, "com.example.zeta", "Zeta", 1);
		install(packageManager, "com.example.alpha", "Alpha", 0);
		// Also installs this app itself, which the load must leave out.
		install(packageManager, context.getPackageName(), "Shake", 0);

		PackageList activity = start();

		List<String> killList = stored(DBOpenHelper.LIST);
		// Four launcher apps are installed and three stored, so the load drops the app's own
		// package.
		assertEquals(3, killList.size());
		assertTrue(killList.contains("com.example.zeta") && killList.contains("com.example.alpha"));
		DBOpenHelper helper = new DBOpenHelper(context);
		Cursor cursor = helper.getList();
		while (cursor.moveToNext()) {
			byte[] icon = cursor.getBlob(cursor.getColumnIndex("ICON"));
			// Every stored icon decodes as a bitmap, including the two default icons, so icons are
			// stored as image bytes whatever drawable they came from.
			assertNotNull(BitmapFactory.decodeByteArray(icon, 0, icon.length));
		}
		cursor.close();
		helper.close();

		// The names come out sorted by label, Alpha, Zeta, Zetas, not in the order of install, and
		// the first load puts them all on the kill list.
		assertEquals(List.of("Alpha", "Zeta", "Zetas"), names(activity, R.id.check_list_page_listview));
		assertEquals(List.of(), names(activity, R.id.uncheck_list_page_listview));
		ListView listView = (ListView) activity.findViewById(R.id.check_list_page_listview);
		// Position 1 is Zeta, the app with its own bitmap icon.
		View row = listView.getAdapter().getView(1, null, listView);
		assertEquals("Zeta", ((TextView) row.findViewById(R.id.textview)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.imageview)).getDrawable());
		assertTrue(activity.getLocalActivityManager().getActivity("settingsTab") instanceof ShakePreference);
	}

	@Test
	public void laterStartResyncsOnFirstListTabVisit() {
		install(packageManager, "com.example.alpha", "Alpha", 0);
		install(packageManager, "com.example.beta", "Beta", 0);
		// The first start stores alpha and beta; the package changes after it are what the later
		// start has to find.
		start();
		packageManager.removeResolveInfosForIntent(launcherIntent(), "com.example.beta");
		install(packageManager, "com.example.gamma", "Gamma", 0);

		PackageList activity = start();
		// On a later start the lists stay empty until a list tab is first shown.
		assertEquals(List.of(), names(activity, R.id.check_list_page_listview));
		List<Runnable> background = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		activity.getTabHost().setCurrentTabByTag("uncheckListTab");
		// Runs the first queued background task, then drains the main thread so whatever it posted
		// is done before the second runs.
		background.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		// The lists shown change only on the main thread, once the load is done.
		background.remove(0).run();
		assertEquals(List.of(), names(activity, R.id.check_list_page_listview));
		shadowOf(Looper.getMainLooper()).idle();

		// The resync dropped the uninstalled beta and added the new gamma to the kill list.
		assertEquals(List.of("com.example.alpha", "com.example.gamma"), stored(DBOpenHelper.LIST));
		assertEquals(List.of("Alpha", "Gamma"), names(activity, R.id.check_list_page_listview));
	}

	private void tap(PackageList activity, int listViewId, int position) {
		ListView listView = (ListView) activity.findViewById(listViewId);
		// A click toggles the row's tick, so clicking the same position twice leaves it unticked.
		listView.performItemClick(null, position, position);
	}

	private int rowColour(PackageList activity, int listViewId, int position) {
		ListView listView = (ListView) activity.findViewById(listViewId);
		View row = listView.getAdapter().getView(position, null, listView);
		// Each call makes a new row, so the background reflects the item's current tick and not a
		// recycled row; comparing one pixel tells the two shades apart.
		return ((BitmapDrawable) row.getBackground()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void removeButtonMovesTickedAppsToTheOtherList() {
		install(packageManager, "com.example.alpha", "Alpha", 0);
		install(packageManager, "com.example.beta", "Beta", 0);
		install(packageManager, "com.example.gamma", "Gamma", 0);
		PackageList activity = start();
		activity.getTabHost().setCurrentTabByTag("checkListTab");
		View removeButton = activity.findViewById(R.id.check_list_page_removebutton);

		// Ticked from the bottom up: the move must still take the right rows.
		tap(activity, R.id.check_list_page_listview, 2);
		tap(activity, R.id.check_list_page_listview, 1);
		tap(activity, R.id.check_list_page_listview, 0);
		// Taps 2, 1, 0 and 1 again leave Gamma and Alpha ticked and Beta unticked.
		tap(activity, R.id.check_list_page_listview, 1);
		assertEquals(View.VISIBLE, removeButton.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.check_list_page_uncheckbutton).getVisibility());
		assertNotEquals(rowColour(activity, R.id.check_list_page_listview, 0),
				rowColour(activity, R.id.check_list_page_listview, 1));
		removeButton.performClick();

		assertEquals(List.of("Beta"), names(activity, R.id.check_list_page_listview));
		assertEquals(List.of("Alpha", "Gamma"), names(activity, R.id.uncheck_list_page_listview));
		// The moved apps are stored as UNLIST, and the remove button hides once nothing is ticked.
		assertEquals(List.of("com.example.alpha", "com.example.gamma"), stored(DBOpenHelper.UNLIST));
		assertEquals(View.INVISIBLE, removeButton.getVisibility());

		activity.getTabHost().setCurrentTabByTag("uncheckListTab");
		tap(activity, R.id.uncheck_list_page_listview, 1);
		activity.findViewById(R.id.uncheck_list_page_removebutton).performClick();
		// Row 1 of the other list is Gamma; moving it back gives the kill list Beta, Gamma in
		// sorted order.
		assertEquals(List.of("Beta", "Gamma"), names(activity, R.id.check_list_page_listview));
		assertEquals(List.of("com.example.alpha"), stored(DBOpenHelper.UNLIST));
	}

	private boolean anyTicked(PackageList activity, int listViewId) {
		ListAdapter adapter = ((ListView) activity.findViewById(listViewId)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (((PackageData) adapter.getItem(i)).isCheck)
				return true;
		return false;
	}

	@Test
	public void uncheckButtonAndTabChangeDropTheTicks() {
		install(packageManager, "com.example.alpha", "Alpha", 0);
		install(packageManager, "com.example.beta", "Beta", 0);
		PackageList activity = start();
		activity.getTabHost().setCurrentTabByTag("checkListTab");

		tap(activity, R.id.check_list_page_listview, 0);
		tap(activity, R.id.check_list_page_listview, 1);
		// The uncheck button clears every tick and hides both buttons.
		activity.findViewById(R.id.check_list_page_uncheckbutton).performClick();
		assertFalse(anyTicked(activity, R.id.check_list_page_listview));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.check_list_page_removebutton).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.check_list_page_uncheckbutton).getVisibility());

		tap(activity, R.id.check_list_page_listview, 0);
		activity.getTabHost().setCurrentTabByTag("settingsTab");
		// Leaving the tab and coming back also drops the tick set on row 0.
		activity.getTabHost().setCurrentTabByTag("checkListTab");
		assertFalse(anyTicked(activity, R.id.check_list_page_listview));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.check_list_page_removebutton).getVisibility());
		// The emptied selection must not move the untouched row.
		tap(activity, R.id.check_list_page_listview, 1);
		activity.findViewById(R.id.check_list_page_removebutton).performClick();
		// Only Beta moves, so Alpha's tick was cleared from the selection used by remove and not
		// just from the item flag.
		assertEquals(List.of("Alpha"), names(activity, R.id.check_list_page_listview));
	}

	@Test
	public void secondBackPressInARowCloses() {
		install(packageManager, "com.example.alpha", "Alpha", 0);
		PackageList activity = start();

		activity.onBackPressed();
		assertEquals(context.getString(R.string.back), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		// As in the settings tab, a second press straight after the message finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
