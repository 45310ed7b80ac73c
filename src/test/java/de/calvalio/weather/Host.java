package de.calvalio.weather;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.TimeZone;

import openweathermap.WeatherServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part, for the tests and the start: Robolectric plays the home screen, the alarm and
 * the host that starts services; the stand-in server answers the OpenWeatherMap calls.
 */
final class Host {

    static final String BERLIN = "2950159";

    private Host() {
    }

    /**
     * Starts the weather server, grants the install-time permissions and drops the shared client
     * of an earlier test's application.
     */
    static Application start() throws IOException {
        WeatherServer.start();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ReflectionHelpers.setStaticField(WeatherClientProvider.class, "instance", null);
        PremiumStore.answerPaid(false);
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        return app();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The home screen adds a widget: the enable and update broadcasts, then the services asked for. */
    static int placeWidget() {
        int id = shadowOf(AppWidgetManager.getInstance(app())).createWidget(MyWidgetProvider.class, R.layout.black);
        runStartedServices();
        return id;
    }

    /** Runs each UpdateWidgetService start the app asked for, in order. */
    static void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(UpdateWidgetService.class.getName()))
                Robolectric.buildService(UpdateWidgetService.class, intent).create().startCommand(0, 1);
        }
    }

    /** The alarm goes off: its broadcast reaches the receiver, then the services run. */
    static void fireAlarm() throws Exception {
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
        runStartedServices();
    }

    /** Redraws one widget as the settings ask for it. */
    static void redraw(int widgetId) {
        MyWidgetProvider.requestWidgetUpdate(app(), widgetId);
        runStartedServices();
    }

    static View widget(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
    }

    static String text(View root, int viewId) {
        return ((TextView) root.findViewById(viewId)).getText().toString();
    }

    /** Taps a view of the widget; the activity intent it sent, or null. */
    static Intent tap(int widgetId, int viewId) {
        widget(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    static SharedPreferences prefs(int widgetId) {
        return app().getSharedPreferences(MyWidgetProvider.getPrefsName(app(), widgetId), Context.MODE_PRIVATE);
    }
}
