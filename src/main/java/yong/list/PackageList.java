/*
 * Shows a tabbed screen with a settings tab and two lists of launcher apps, the check list and the
 * uncheck list, kept in the database's CHECKS column. On first launch, or the first time a list
 * tab opens, InsertDatabaseTask syncs the table with the installed launcher apps and then starts
 * ProgressDialogTask, which loads the rows into checkList and uncheckList. Tapping a row toggles
 * its isCheck mark and records its position in selectedList. While anything is selected, a remove
 * button and an uncheck button appear: remove moves the selected apps to the other list and
 * updates CHECKS, and uncheck only clears the marks. dataSetChanged sorts both lists by name, so
 * recorded positions stay valid only until the next sort.
 */
package yong.list;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import yong.Shake.R;
import yong.Shake.ShakePreference;
import yong.data.PackageData;
import yong.db.DBOpenHelper;

public class PackageList extends TabActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	public static final int SERVICE_NUM = 50;
	/**
	 * Values of currentPage, which tells onClick and onItemClick which list a position or button
	 * refers to.
	 */
	private static final int CHECKLIST = 0;
	private static final int UNCHECKLIST = 1;
	private static final int SETTINGS = 3;
	
	private ListView checkListView;
	private ListView uncheckListView;
	
	private ImageButton checkList_removeButton;
	private ImageButton checkList_uncheckButton;
	private ImageButton uncheckList_removeButton;
	private ImageButton uncheckList_uncheckButton;
	
	private ArrayList<PackageData> checkList;
	private ArrayList<PackageData> uncheckList;
	private PakageListAdapter checkListAdapter;
	private PakageListAdapter uncheckListAdapter;
	/**
	 * Positions of the marked rows in the list on the current page, kept in ascending order for
	 * the removal loops in onClick.
	 */
	private ArrayList<Integer> selectedList;
	
	/**
	 * Set by the first back press; any click, row tap or tab change clears it, so only two back
	 * presses in a row finish the activity.
	 */
	private boolean isFinishFlag;
	private DBOpenHelper dbOpenHelper;
	private int currentPage;
	/**
	 * True only on the launch that found no stored flag; InsertDatabaseTask then skips reading
	 * existing rows.
	 */
	private boolean isFirst;
	/**
	 * Becomes true once a sync has been started, so later tab changes do not start it again.
	 */
	private boolean isClick;
	
	private ProgressDialog progressDialog;
	private ProgressDialog insertDatabaseDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dbOpenHelper = new DBOpenHelper(this);
		setDialog();
		initTabActivity();
		// initTabActivity must run first because it inflates the main layout into the tab content;
		// the findViewById calls in initViews depend on it.
		initViews();
		
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// A missing preference counts as a first launch. The flag is written back as false at
		// once, so later launches put off the sync until a list tab is chosen.
		isFirst = pref.getBoolean("isFirst", true);
		
		if(isFirst){
			editor.putBoolean("isFirst", false);
			editor.commit();
			new InsertDatabaseTask().execute();
			isClick = true;
		}
	}

	private void initViews() {
		selectedList = new ArrayList<Integer>();

		checkListView = (ListView)findViewById(R.id.check_list_page_listview);
		uncheckListView = (ListView)findViewById(R.id.uncheck_list_page_listview);
		
		checkList_removeButton = (ImageButton)findViewById(R.id.check_list_page_removebutton);
		checkList_uncheckButton = (ImageButton)findViewById(R.id.check_list_page_uncheckbutton);
		uncheckList_removeButton = (ImageButton)findViewById(R.id.uncheck_list_page_removebutton);
		uncheckList_uncheckButton = (ImageButton)findViewById(R.id.uncheck_list_page_uncheckbutton);
		
		checkList = new ArrayList<PackageData>();
		uncheckList = new ArrayList<PackageData>();
		
		checkListAdapter = new PakageListAdapter(this, R.layout.package_list_row, checkList);
		uncheckListAdapter = new PakageListAdapter(this, R.layout.package_list_row, uncheckList);
		checkListView.setAdapter(checkListAdapter);
		uncheckListView.setAdapter(uncheckListAdapter);
		checkListView.setOnItemClickListener(this);
		uncheckListView.setOnItemClickListener(this);
		
		checkList_removeButton.setOnClickListener(this);
		checkList_uncheckButton.setOnClickListener(this);
		uncheckList_removeButton.setOnClickListener(this);
		uncheckList_uncheckButton.setOnClickListener(this);
		
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID"); // admob pub id here
		LinearLayout layout = (LinearLayout) findViewById(R.id.admob_layout2);
		layout.addView(adView);
		adView.loadAd(new AdRequest());

	}

	private void initTabActivity() {
		TabHost tabHost = getTabHost();
		// Inflating the layout into the tab content view provides check_list_page and
		// uncheck_list_page, which the two list tabs use as their content.
		LayoutInflater.from(this).inflate(R.layout.main, tabHost.getTabContentView(), true);
		
		TabHost.TabSpec settingsTab = tabHost.newTabSpec("settingsTab");
		settingsTab.setIndicator(getText(R.string.setting), getResources().getDrawable(R.drawable.settings));
		settingsTab.setContent(new Intent(this, ShakePreference.class));
		tabHost.addTab(settingsTab);
		
		TabHost.TabSpec checkListTab = tabHost.newTabSpec("checkListTab");
		checkListTab.setIndicator(getText(R.string.killList), getResources().getDrawable(R.drawable.checklist));
		checkListTab.setContent(R.id.check_list_page);
		tabHost.addTab(checkListTab);
		
		TabHost.TabSpec uncheckListTab = tabHost.newTabSpec("uncheckListTab");
		uncheckListTab.setIndicator(getText(R.string.ignore), getResources().getDrawable(R.drawable.unchecklist));
		uncheckListTab.setContent(R.id.uncheck_list_page);
		tabHost.addTab(uncheckListTab);
		
		// The settings tab opens first, so list data is loaded only when a list tab is chosen,
		// except on first launch.
		tabHost.setCurrentTabByTag("settingsTab");
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				
				isFinishFlag = false;
				if(tabId.equals("checkListTab")) {
					currentPage = CHECKLIST;
					if(!isClick)
						new InsertDatabaseTask().execute();
					isClick = true;
				}
				else if(tabId.equals("uncheckListTab")) {
					currentPage = UNCHECKLIST;
					if(!isClick)
						new InsertDatabaseTask().execute();
					isClick = true;
				} else{
					currentPage = SETTINGS;
				}
				
				// Clears the marks and hides the buttons on the page being opened, and empties
				// selectedList, because its positions belonged to the page just left.
				if(currentPage == CHECKLIST) {
					for(int i=0; i<checkList.size(); i++)
						checkList.get(i).isCheck = false;
					checkList_removeButton.setVisibility(View.INVISIBLE);
					checkList_uncheckButton.setVisibility(View.INVISIBLE);
				}
				else if(currentPage == UNCHECKLIST) {
					for(int i=0; i<uncheckList.size(); i++)
						uncheckList.get(i).isCheck = false;
					uncheckList_removeButton.setVisibility(View.INVISIBLE);
					uncheckList_uncheckButton.setVisibility(View.INVISIBLE);
				}
				dataSetChanged();
				selectedList.clear();
			}
		});
		
	}
	
	// database or arraylist task
	protected class ProgressDialogTask extends AsyncTask<Void, Integer, Void> {
        
        /**
         * Reads every stored row into checkData or uncheckData, which onPostExecute appends to
         * checkList or uncheckList on the main thread. Nothing clears the lists first.
         */
        private ArrayList<PackageData> arrData;
        private ArrayList<PackageData> checkData = new ArrayList<PackageData>(), uncheckData = new ArrayList<PackageData>();
        private Cursor cursor;

		@Override
        protected void onPreExecute() {
			super.onPreExecute();
			// The cursor is opened in onPreExecute so its row count can set the dialog's maximum
			// before rows are read. Progress then runs from 1 up to that count.
			cursor = dbOpenHelper.getList();
            arrData = new ArrayList<PackageData>();
            if (!progressDialog.isShowing()) {
            	progressDialog.show();
            	progressDialog.setMax(cursor.getCount());
			}
       }

		@Override
		protected Void doInBackground(Void... params) {
			
			int cnt = 0;
			if (cursor.moveToFirst()) {
				do {
					PackageData packageData = new PackageData();
					packageData.id = cursor.getString(cursor.getColumnIndex("_ID"));
					packageData.name = cursor.getString(cursor.getColumnIndex("APPNAME"));
					byte[] imgArr = cursor.getBlob(cursor.getColumnIndex("ICON"));
					// Decodes the PNG bytes that InsertDatabaseTask stored back into a bitmap for
					// the list row.
					Bitmap bm = BitmapFactory.decodeByteArray(imgArr, 0, imgArr.length);
					packageData.icon = new BitmapDrawable(bm);
					packageData.packName = cursor.getString(cursor.getColumnIndex("PACKAGE_NAME"));
					arrData.add(packageData);
					int check = cursor.getInt(cursor.getColumnIndex("CHECKS"));
					// A row whose CHECKS is neither LIST nor UNLIST goes into neither list, though
					// it is still counted and kept in arrData.
					if(check == DBOpenHelper.LIST)
						checkData.add(packageData);
					else if(check == DBOpenHelper.UNLIST)
						uncheckData.add(packageData);
					publishProgress(++cnt);
				} while (cursor.moveToNext());
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The cursor is closed before the helper because it reads through the helper's open
			// handle.
			cursor.close();
			dbOpenHelper.close();
			// The lists are changed only here on the main thread, and dataSetChanged sorts them
			// before the adapters redraw.
			checkList.addAll(checkData);
			uncheckList.addAll(uncheckData);
			dataSetChanged();
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

	}
	
	// syncs installed launcher apps into the database
	protected class InsertDatabaseTask extends AsyncTask<Void, Integer, Void> {
		
		private List<ResolveInfo> appsList;
		private Intent mainIntent;
		private PackageManager manager;
		private ArrayList<String> addedList;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			manager = getPackageManager();
			mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);	
			// Lists the activities that appear in the launcher. The dialog maximum is the number
			// of these activities.
			appsList = manager.queryIntentActivities(mainIntent, PackageManager.GET_INTENT_FILTERS);  
			if (!insertDatabaseDialog.isShowing()) {
				insertDatabaseDialog.show();
				insertDatabaseDialog.setMax(appsList.size());
			}
			addedList = new ArrayList<String>();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			int cnt = 0;
			
			// On first launch the table is treated as empty, so no package names are read from it.
			if (!isFirst) {
				Cursor cursor = dbOpenHelper.getList();
				// get package name in DB
				if (cursor.moveToFirst()) {
					do {
						addedList.add(cursor.getString(cursor.getColumnIndex("PACKAGE_NAME")));
					} while (cursor.moveToNext());
				}
				cursor.close();
				dbOpenHelper.close();
			}
			// except self
			for (ResolveInfo ri : appsList) {
				
				String packName = ri.activityInfo.packageName;
				
				if (!packName.equals(getPackageName())) {
					
					// add to DB if not
					if (!addedList.remove(packName)) {
						
						Drawable icon = ri.loadIcon(manager);
						// Any other drawable type, such as an adaptive icon, is drawn into a bitmap.
						Bitmap bm;
						if (icon instanceof BitmapDrawable) {
							bm = ((BitmapDrawable) icon).getBitmap();
						} else {
							// Bitmap.createBitmap uses the drawable's intrinsic width and height,
							// and the icon is stretched to fill the whole bitmap.
							bm = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(bm);
							icon.setBounds(0, 0, bm.getWidth(), bm.getHeight());
							icon.draw(canvas);
						}
						
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// PNG is lossless, so the quality argument of 80 has no effect.
						bm.compress(Bitmap.CompressFormat.PNG, 80, bos);
						ContentValues row = new ContentValues();
						row.put("APPNAME", ri.loadLabel(manager).toString());
						row.put("ICON", bos.toByteArray());
						// Newly found apps always start in the check list.
						row.put("CHECKS", DBOpenHelper.LIST);
						row.put("PACKAGE_NAME", packName);
						dbOpenHelper.insert(row);
						// The helper is closed after each insert; the next insert opens the
						// database again.
						dbOpenHelper.close();
					}
					publishProgress(++cnt);
				}
			}

			// remove uninstall app's data from db
			if(addedList.size() > 0) {
				for(int j=0; j<addedList.size(); j++) {
					dbOpenHelper.delete(addedList.get(j));
					// Deletions do not advance cnt, so the bar stays where the inserts left it.
					publishProgress(cnt);
				}
			}
 			
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			insertDatabaseDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dbOpenHelper.close();
			if(insertDatabaseDialog.isShowing())
				insertDatabaseDialog.dismiss();
			// Loading starts only after the sync finishes, so it reads the updated table.
			new ProgressDialogTask().execute();
		}

	}
	
	@Override
	public void onClick(View view) {
		isFinishFlag = false;
		if(view.getId() == R.id.check_list_page_removebutton) {
			ContentValues values = new ContentValues();
			values.put("CHECKS", DBOpenHelper.UNLIST);
			
			// Walks the ascending selectedList from the largest position down. Removing index i
			// then never shifts a smaller index still waiting. With [1,3], index 3 is removed
			// first, then 1; going the other way, 3 would point at the old index 4.
			for(int j=selectedList.size()-1; j>=0; j--) {
				int i = selectedList.get(j);
				dbOpenHelper.update(values, checkList.get(i).id);
				// The moved item is added at the end of the other list; dataSetChanged sorts it
				// into place.
				uncheckList.add(checkList.get(i));
				checkList.remove(i);
			}

			dbOpenHelper.close();
		}
		else if(view.getId() == R.id.uncheck_list_page_removebutton) {
			ContentValues values = new ContentValues();
			values.put("CHECKS", DBOpenHelper.LIST);
			for(int j=selectedList.size()-1; j>=0; j--) {
				int i = selectedList.get(j);
				dbOpenHelper.update(values, uncheckList.get(i).id);
				checkList.add(uncheckList.get(i));
				uncheckList.remove(i);
			}
			dbOpenHelper.close();
		}
		else if(view.getId() == R.id.uncheck_list_page_uncheckbutton) {
			// The uncheck buttons only clear the marks and leave the database unchanged.
			for(int i=0; i<uncheckList.size(); i++) {
				uncheckList.get(i).isCheck = false;
			}
		}
		else if(view.getId() == R.id.check_list_page_uncheckbutton) {
			for(int i=0; i<checkList.size(); i++) {
				checkList.get(i).isCheck = false;
			}
		}
		// The selection is cleared in every branch, and the buttons of the current page are
		// hidden; any page other than CHECKLIST falls to the uncheck page's buttons.
		selectedList.clear();
				
		if(currentPage == CHECKLIST) {
			checkList_removeButton.setVisibility(View.INVISIBLE);
			checkList_uncheckButton.setVisibility(View.INVISIBLE);
		}
		else {
			uncheckList_removeButton.setVisibility(View.INVISIBLE);
			uncheckList_uncheckButton.setVisibility(View.INVISIBLE);
		}
		
		dataSetChanged();
	}
	
	private void dataSetChanged() {
		Collections.sort(checkList);
		Collections.sort(uncheckList);
		checkListAdapter.notifyDataSetChanged();
		uncheckListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		isFinishFlag = false;
		if(currentPage == CHECKLIST) {
			if(checkList.get(position).isCheck) {
				checkList.get(position).isCheck = false;
				// selectedList.remove(int) removes by index, so indexOf first turns the position
				// value into its index in selectedList.
				selectedList.remove(selectedList.indexOf(position));
			}
			else {
				checkList.get(position).isCheck = true;
				selectedList.add(position);
			}
			
			if(selectedList.size() > 0) {
				checkList_removeButton.setVisibility(View.VISIBLE);
				checkList_uncheckButton.setVisibility(View.VISIBLE);
			}
			else {
				checkList_removeButton.setVisibility(View.INVISIBLE);
				checkList_uncheckButton.setVisibility(View.INVISIBLE);
			}
			// Only the adapter is notified, without sorting, so the positions stored in
			// selectedList still match the list.
			checkListAdapter.notifyDataSetChanged();
		}
		else {
			if(uncheckList.get(position).isCheck) {
				uncheckList.get(position).isCheck = false;
				selectedList.remove(selectedList.indexOf(position));
			}
			else {
				uncheckList.get(position).isCheck = true;
				selectedList.add(position);
			}
			if(selectedList.size() > 0) {
				uncheckList_removeButton.setVisibility(View.VISIBLE);
				uncheckList_uncheckButton.setVisibility(View.VISIBLE);
			}
			else {
				uncheckList_removeButton.setVisibility(View.INVISIBLE);
				uncheckList_uncheckButton.setVisibility(View.INVISIBLE);
			}
			uncheckListAdapter.notifyDataSetChanged();
		}
		// Keeps selectedList ascending, which the descending removal loops in onClick rely on.
		Collections.sort(selectedList);
	}

	private void setDialog() {
		
		// this dialog uses, when get data from database
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getText(R.string.loading));
		progressDialog.setCanceledOnTouchOutside(false);
		// Both dialogs cannot be cancelled, so they stay up until their task dismisses them.
		progressDialog.setCancelable(false);
		
		// this dialog uses, when first start or update package
		insertDatabaseDialog = new ProgressDialog(this);
		insertDatabaseDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		insertDatabaseDialog.setMessage(getText(R.string.wait));
		insertDatabaseDialog.setCanceledOnTouchOutside(false);
		insertDatabaseDialog.setCancelable(false);
	}
	
	@Override
	public void onBackPressed() {
		// Finishes only if the previous action was also a back press; otherwise a toast shows and
		// the flag is armed.
		if(isFinishFlag)
			finish();
		else {
			isFinishFlag = true;
			Toast.makeText(this, R.string.back, Toast.LENGTH_SHORT).show();
		}
	}
	
}
