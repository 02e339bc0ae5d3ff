/*
 * Draws every instance of the widget with the icon for the stored torch state and makes a tap
 * start TorchWatchDog with fromWidget. It keeps no state of its own: the icon is only as current
 * as the last onUpdate.
 */
package nep.kat.powertorch;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		boolean isLightOn = context.getSharedPreferences(TorchWatchDog.prefName, Context.MODE_PRIVATE).getBoolean(TorchWatchDog.OnOffName, false);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		remoteViews.setImageViewResource(R.id.widget_button, isLightOn ? R.drawable.wid_on : R.drawable.wid_off);

		// A tap starts TorchWatchDog with fromWidget, which toggles the torch.
		Intent intent = new Intent(context, TorchWatchDog.class);
		intent.putExtra("fromWidget", true);
		remoteViews.setOnClickPendingIntent(R.id.widget_button,
				PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		// The same RemoteViews goes to every id, so all instances show the same state.
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}
}
