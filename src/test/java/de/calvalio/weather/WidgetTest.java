/*
 * Drives the home-screen widget under Robolectric: each test places widgets through Host, writes a
 * widget's preferences, redraws it or fires the update alarm, and then reads the drawn views, the
 * scheduled alarms or the intents a tap would send. Preferences are kept per widget id, so a test
 * can change one widget and check that another keeps its own city and extras. The expected Berlin
 * values (2.4°, 1° - 4°, 5.7 m/s, broken clouds) are the weather served for that city, so they
 * change with that data.
 */
package de.calvalio.weather;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.DateFormat;
import java.util.Date;

import static de.calvalio.weather.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The widget, from MyWidgetProvider through UpdateWidgetService, on the stand-in server's weather. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * The application Host.start returns, used for system services, strings, resources and
     * broadcasts.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test gets the application Host.start returns for it.
        app = Host.start();
    }

    /** A widget placed with Berlin as its city, drawn in the given layout. */
    private int berlinWidget(String layout) {
        int id = Host.placeWidget();
        // commit writes synchronously, so the redraw on the next line already reads Berlin and the
        // layout.
        Host.prefs(id).edit().putString("cityId", Host.BERLIN).putString("layout", layout).commit();
        Host.redraw(id);
        return id;
    }

    private static int icon(int widgetId) {
        ImageView icon = (ImageView) Host.widget(widgetId).findViewById(R.id.weathericon);
        // Robolectric records the resource id a drawable was loaded from, so icons are compared as
        // resource ids, not pixels.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void placingAWidgetSetsTheAlarmAndShowsNoLocation() {
        int id = Host.placeWidget();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The update alarm is recognised by the action of the intent saved in its pending intent;
        // it repeats every 60000 ms, one minute.
        assertEquals("de.calvalio.weather.WIDGET_UPDATE", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(60000L, alarm.getIntervalMs());
        // With no city stored, the scroller begins with the nolocation text; startsWith allows
        // more text after it.
        assertTrue(text(Host.widget(id), R.id.scroller).startsWith(app.getString(R.string.nolocation)));
    }

    @Test
    public void theAlarmDrawsWeatherYoungerThan30MinutesFromTheCacheAndFetchesOlder() throws Exception {
        int id = berlinWidget("black");
        // 30.5 differs from the served 2.4, so the drawn temperature shows whether the cache or a
        // fetch fed it.
        Host.prefs(id).edit().putFloat("temp", 30.5f).commit();

        // The saved weather is still fresh here, so the test expects the alarm to draw the cached
        // 30.5 without fetching.
        Host.fireAlarm();
        assertEquals("30.5°", text(Host.widget(id), R.id.temp));

        // 31 minutes old is just past the 30-minute limit, so the next alarm fetches again and the
        // served 2.4 replaces 30.5.
        Host.prefs(id).edit().putLong("savetime", System.currentTimeMillis() - 31 * 60 * 1000).commit();
        Host.fireAlarm();
        assertEquals("2.4°", text(Host.widget(id), R.id.temp));
    }

    @Test
    public void showsTheCurrentWeatherOfTheStoredCity() {
        int id = berlinWidget("main2");

        View widget = Host.widget(id);
        assertEquals("Berlin, DE", text(widget, R.id.cityname));
        // Formatted here the same way, so the expected date holds in any default locale.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()), text(widget, R.id.date));
        assertEquals("2.4°", text(widget, R.id.temp));
        assertEquals("1° - 4°", text(widget, R.id.tempminmax));
        assertEquals("07:05", text(widget, R.id.static_sunrise));
        assertEquals("14:52", text(widget, R.id.sunset));
        assertEquals("broken clouds", text(widget, R.id.description));
        assertEquals("1018 hpa", text(widget, R.id.pressure));
        assertEquals("81%", text(widget, R.id.humidity));
        assertEquals("5.7 m/s", text(widget, R.id.wind));
        long now = System.currentTimeMillis() / 1000;
        // Day is decided as current Unix seconds strictly between the stored sunrise and sunset;
        // computing it here keeps the expected icon right at any hour the test runs.
        boolean day = now > Host.prefs(id).getLong("sunrise", 0) && now < Host.prefs(id).getLong("sunset", 0);
        assertEquals(day ? R.drawable.wid_clouds_day : R.drawable.wid_clouds_night, icon(id));

        // The openweather.org icon set picks the owm_ drawables, here 04d or 04n for the same
        // broken clouds.
        Host.prefs(id).edit().putString("weathericon", "openweather.org").commit();
        Host.redraw(id);
        assertEquals(day ? R.drawable.owm_04d : R.drawable.owm_04n, icon(id));
    }

    @Test
    public void offlineOrOnAServerErrorTheCachedValuesShowWithConnectionError() {
        int id = berlinWidget("main2");
        String connectionError = app.getString(R.string.connection_error);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();

        // No active network and a savetime of 0 make the cache stale while a fetch cannot happen:
        // the widget keeps the cached 2.4° and shows connection_error where the description was.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.prefs(id).edit().putLong("savetime", 0).commit();
        Host.redraw(id);
        assertEquals(connectionError, text(Host.widget(id), R.id.description));
        assertEquals("2.4°", text(Host.widget(id), R.id.temp));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The network is back but the test relies on city id 1 being unknown to the server, so the
        // request fails and the cached Berlin name stays.
        Host.prefs(id).edit().putString("cityId", "1").commit();
        Host.redraw(id);
        assertEquals(connectionError, text(Host.widget(id), R.id.description));
        assertEquals("Berlin, DE", text(Host.widget(id), R.id.cityname));
    }

    @Test
    public void removingWidgetsClearsTheirPreferencesAndTheLastCancelsTheAlarm() {
        int id = berlinWidget("black");
        int other = berlinWidget("black");
        ComponentName provider = new ComponentName(app, MyWidgetProvider.class);

        // DELETED names only this widget's id, so only its preferences are cleared and the other
        // widget keeps Berlin.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Broadcasts are delivered on the main looper; idling it runs the provider before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.prefs(id).getAll().isEmpty());
        assertEquals(Host.BERLIN, Host.prefs(other).getString("cityId", null));

        // DISABLED follows the removal of the last widget; after it no alarm may remain scheduled.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void eachLayoutValueShowsItsLayoutWithTheViewsWrittenIntoIt() {
        int id = berlinWidget("black");
        // Every value of layout_values is tried, so a layout added to that array is tested with no
        // change here.
        for (String layout : app.getResources().getStringArray(R.array.layout_values)) {
            Host.prefs(id).edit().putString("layout", layout).commit();
            Host.redraw(id);

            View widget = Host.widget(id);
            // The layout is inflated by the same name to get its declared background colour; the
            // layout name is also the assertion message.
            View expected = LayoutInflater.from(app).inflate(app.getResources().getIdentifier(layout, "layout", app.getPackageName()), null);
            assertEquals(layout, ((ColorDrawable) expected.getBackground()).getColor(), ((ColorDrawable) widget.getBackground()).getColor());
            // Some layouts have a scroller instead of description and may add text around the
            // values, hence startsWith and endsWith.
            int described = widget.findViewById(R.id.scroller) != null ? R.id.scroller : R.id.description;
            assertTrue(layout, text(widget, described).startsWith("broken clouds"));
            assertTrue(layout, text(widget, R.id.cityname).endsWith("Berlin, DE"));
        }
    }

    @Test
    public void hitZonesPutSettingsForecastAndTheAlarmAppOnTheirViewsForEachWidget() {
        // A launcher activity for the desk clock package is registered so the alarm-app tap
        // resolves to that package.
        ActivityInfo clock = new ActivityInfo();
        clock.packageName = "com.android.deskclock";
        clock.name = "com.android.deskclock.DeskClock";
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = clock;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(clock.packageName), resolveInfo);
        int id = berlinWidget("black");
        int other = berlinWidget("black");
        // The second widget shows another city, so the taps can tell whose id and city an intent
        // carries.
        Host.prefs(other).edit().putString("cityId", "2911298").commit();
        Host.redraw(other);
        // Row zone - 1 lists, for hitzones 1 to 6, the view that opens settings, the one that
        // opens the forecast and the one that starts the clock; zone 3, for example, puts settings
        // on the icon, forecast on time and the clock on temp.
        int[][] targets = {{R.id.time, R.id.weathericon, R.id.temp}, {R.id.time, R.id.temp, R.id.weathericon},
                {R.id.weathericon, R.id.time, R.id.temp}, {R.id.temp, R.id.time, R.id.weathericon},
                {R.id.weathericon, R.id.temp, R.id.time}, {R.id.temp, R.id.weathericon, R.id.time}};

        for (int zone = 1; zone <= 6; zone++) {
            // launchappontemptap is on so that the third view of each row starts the clock app.
            Host.prefs(id).edit().putString("hitzone", String.valueOf(zone)).putBoolean("launchappontemptap", true).commit();
            Host.redraw(id);
            int[] views = targets[zone - 1];

            Intent settings = Host.tap(id, views[0]);
            assertEquals(new ComponentName(app, SettingsActivity.class), settings.getComponent());
            assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
            Intent forecast = Host.tap(id, views[1]);
            assertEquals(new ComponentName(app, DialogActivity.class), forecast.getComponent());
            assertEquals(Host.BERLIN, forecast.getStringExtra("cityId"));
            assertEquals(clock.packageName, Host.tap(id, views[2]).getPackage());
        }
        // The other widget never got a hitzone; its taps match row 1 (settings on time, forecast
        // on the icon) and carry its own id and city.
        assertEquals(other, Host.tap(other, R.id.time).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals("2911298", Host.tap(other, R.id.weathericon).getStringExtra("cityId"));

        // After the loop zone 6 is set, so time is the clock target: with the app launch off it
        // yields no intent, while temp still opens settings.
        Host.prefs(id).edit().putBoolean("launchappontemptap", false).commit();
        Host.redraw(id);
        assertNull(Host.tap(id, R.id.time));
        assertNotNull(Host.tap(id, R.id.temp));
    }

    @Test
    public void unitsConvertTemperatureAndWindAndShowFeelsLike() {
        int id = berlinWidget("main2");
        // 5.7 m/s is 20.52 km/h (×3.6), about 12.75 mph (×3600/1609.344) and about 11.08 kn
        // (×3600/1852), each shown to one decimal.
        String[][] winds = {{"km/h", "20.5 km/h"}, {"mph", "12.8 mph"}, {"kn", "11.1 kn"}};
        for (String[] wind : winds) {
            Host.prefs(id).edit().putString("windspeedunit", wind[0]).commit();
            Host.redraw(id);
            assertEquals(wind[1], text(Host.widget(id), R.id.wind));
        }

        Host.prefs(id).edit().putBoolean("showwindchilltemp", true).commit();
        Host.redraw(id);
        // With feels-like on, the min-max line holds the feelslike text and the felt temperature
        // instead of 1° - 4°.
        assertEquals(app.getString(R.string.feelslike) + " -2.3°", text(Host.widget(id), R.id.tempminmax));

        Host.prefs(id).edit().putString("unit", "imperial").putBoolean("showwindchilltemp", false).commit();
        Host.redraw(id);
        // Imperial turns 2.4 °C into 2.4 × 9/5 + 32 = 36.32 °F; the number is parsed and compared
        // within 0.01.
        assertEquals(36.32f, Float.parseFloat(text(Host.widget(id), R.id.temp).replace("°", "")), 0.01f);
    }
}
