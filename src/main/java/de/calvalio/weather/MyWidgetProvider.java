/*
 * Widget provider that drives weather refreshes through UpdateWidgetService. Enabling the first
 * widget schedules a repeating alarm broadcast; onReceive answers it by starting the service once
 * per widget with action UPDATE_WEATHER. onUpdate instead starts the service once with every
 * widget id and action INIT_SERVICE. Deleting widgets clears their per-widget preference files,
 * and disabling the last one cancels the alarm.
 */
package de.calvalio.weather;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import java.util.Calendar;

public class MyWidgetProvider extends AppWidgetProvider {

    private final String logTag = this.getClass().getSimpleName();

    /**
     * Per-widget preference file. For example package "de.calvalio.weather" and widget 42 give
     * "de.calvalio.weather_preferences_42". SearchLocationActivity writes to this name and onDeleted
     * clears it.
     */
    static String getPrefsName(Context context, int widgetId) {
        return context.getPackageName() + "_preferences_" + widgetId;
    }

    private void scheduleUpdates(Context context){
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            WidgetLogger.error(logTag, "No Alarm Service found!");
        } else {
            // Start zur vollen Stunde, danach jede Minute
            Calendar cal = Calendar.getInstance();
            // The first trigger is the start of the current hour, already past, so the alarm fires
            // right away and then every 60000 ms; at 14:37 the start becomes 14:00 of the same
            // day. RTC alarms do not wake the device; ones due while it sleeps go off when it
            // wakes.
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), 60000L,createUpdateIntent(context));
            WidgetLogger.warning(logTag, "Alarm set!");
        }
    }

    /**
     * onDisabled can cancel the alarm only because this builds an equal PendingIntent with the
     * same action and request code 0; changing either here breaks that match. FLAG_UPDATE_CURRENT
     * reuses a matching pending intent instead of creating a second one.
     */
    private PendingIntent createUpdateIntent(Context context) {
        Intent intent = new Intent("de.calvalio.weather.WIDGET_UPDATE");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Called from onReceive for each widget, so the service gets one start per widget id.
     */
    protected static void requestWidgetUpdate(Context context, int widgetId) {
        Intent intent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setAction("UPDATE_WEATHER");

        context.startService(intent);
    }

    private static SharedPreferences getWidgetPrefs(Context context, int widgetId) {
        return context.getSharedPreferences(getPrefsName(context, widgetId), Context.MODE_PRIVATE);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onAppWidgetOptionsChanged (Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // getInt returns 0 for a missing key; the sizes are only logged.
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        WidgetLogger.verbose(logTag, "onAppWidgetOptionsChanged called - minWidth:" + minWidth  + " maxWidth:" + maxWidth  + " minHeight:" + minHeight  + " maxHeight:" + maxHeight);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        int numDeletedWidgets = appWidgetIds.length;

        WidgetLogger.warning(logTag, "onDeleted called - num of deleted Widgets: " + numDeletedWidgets);

        for (int widgetId : appWidgetIds) {
            SharedPreferences prefs = getWidgetPrefs(context, widgetId);
            SharedPreferences.Editor editor = prefs.edit();
            // commit writes synchronously and reports success, so the log line appears only for
            // files actually cleared and a failure goes unlogged.
            if (editor.clear().commit()) {
                WidgetLogger.info(logTag, "prefs deleted for widget:" + widgetId);
            }
        }
    }

    @Override
    public void onDisabled(Context context) {
        WidgetLogger.warning(logTag, "onDisabled called");
        super.onDisabled(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createUpdateIntent(context));
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        WidgetLogger.warning(logTag, "onEnabled called - Widget Provider enabled!");

        scheduleUpdates(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive still dispatches the standard widget broadcasts to onUpdate, onDeleted
        // and the other callbacks before the custom alarm action is checked.
        super.onReceive(context, intent);

        WidgetLogger.verbose(logTag, "onReceive called - " + intent);
        String action = intent.getAction();

        if (action != null && "de.calvalio.weather.WIDGET_UPDATE".equals(action)) {

            // refresh all Widgets
            ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Ids come from the manager rather than the intent, since the alarm broadcast carries
            // none; with no widgets the loop does nothing.
            int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);

            for (int id : ids) {
                requestWidgetUpdate(context, id);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        int numWidgets = appWidgetIds.length;
        WidgetLogger.verbose(logTag, "onUpdate method called - num Widgets for this provider: " + numWidgets);

        // get all ids
        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class) );

        // Build the intent to call the service
        Intent intent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
        // The array holds every id this provider has, not only the ones passed in, because
        // appWidgetIds was reassigned above.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        intent.setAction("INIT_SERVICE");

        // starte Service
        context.startService(intent);
    }
}
