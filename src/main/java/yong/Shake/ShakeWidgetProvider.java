/*
 * Sets up the home-screen widget so that tapping its layout sends the
 * android.intent.action.widgetClick broadcast. Each update rebuilds the views and applies them to
 * every instance of this provider.
 */
package yong.Shake;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class ShakeWidgetProvider extends AppWidgetProvider {

	private RemoteViews remoteViews;
	private ComponentName watchWidget;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		Intent intent = new Intent("android.intent.action.widgetClick");
		
		// Request code 0 with flags 0 matches the same PendingIntent on every update.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);

		remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget);
		watchWidget = new ComponentName(context, ShakeWidgetProvider.class);

		remoteViews.setOnClickPendingIntent(R.id.widget_linearlayout,
				pendingIntent);

		// Updating by ComponentName covers all instances, so appWidgetIds is not needed.
		appWidgetManager.updateAppWidget(watchWidget, remoteViews);
	}

}
