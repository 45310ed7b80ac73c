/*
 * Exercises SearchLocationActivity and DialogActivity under Robolectric, against the weather
 * server that Host.start launches before each test. The first test reaches the search from a
 * SettingsActivity built for widget 4 and checks that a picked city lands only in that widget's
 * preferences. The second walks the location-permission path: a rationale dialog, a denial toast,
 * then a granted request answered from a simulated position. The third reads the forecast rows and
 * how ForecastAdapter reuses a row view. openSearch, rows and search drive the search screen
 * through its views, as a user would.
 */
package de.calvalio.weather;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.survivingwithandroid.weather.lib.model.BaseWeather;
import com.survivingwithandroid.weather.lib.model.DayForecast;
import com.survivingwithandroid.weather.lib.model.Weather;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;

import de.calvalio.weather.adapter.ForecastAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static de.calvalio.weather.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The city search from the settings' location entry and the forecast from the widget's tap. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndForecastTest {

    /**
     * Every preference lookup uses this id; WIDGET + 1 checks that nothing reaches a neighbouring
     * widget.
     */
    private static final int WIDGET = 4;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    /**
     * Opens the search directly with the widget id extra, without going through the settings
     * screen.
     */
    private static SearchLocationActivity openSearch(int widgetId) {
        Intent intent = new Intent(Host.app(), SearchLocationActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(SearchLocationActivity.class, intent).setup().get();
    }

    /**
     * Builds each row's view from the adapter and reads its city name, so a result reads like
     * "[Berlin,DE, Bern,CH]" and an empty list like "[]".
     */
    private static List<String> rows(SearchLocationActivity search) {
        ListView list = (ListView) search.findViewById(R.id.cityList);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(text(list.getAdapter().getView(i, null, list), R.id.cityName));
        return rows;
    }

    private static void search(SearchLocationActivity search, String name) {
        ((EditText) search.findViewById(R.id.cityEdtText)).setText(name);
        search.findViewById(R.id.imgSearch).performClick();
    }

    @Test
    public void searchingByNameListsTheCitiesAndAPickIsStoredForThatWidgetAndReturnsToItsSettings() {
        // The action and the widget id extra match the settings tap; the extra decides whose
        // preferences the screen edits.
        Intent tap = new Intent("de.calvalio.weather.BTNCLICK").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, tap).setup();
        WeatherSettingsFragment fragment = (WeatherSettingsFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        fragment.findPreference("location").getOnPreferenceClickListener().onPreferenceClick(fragment.findPreference("location"));
        // The settings are paused before the search runs, so the later resume can refresh the
        // location summary.
        settings.pause();
        Intent searchIntent = shadowOf(settings.get()).getNextStartedActivity();
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class, searchIntent).setup().get();
        EditText name = (EditText) search.findViewById(R.id.cityEdtText);

        // "ber" matches two cities, and the progress bar must be hidden again once they are
        // listed.
        search(search, "ber");
        assertEquals("[Berlin,DE, Bern,CH]", rows(search).toString());
        assertEquals(View.GONE, search.findViewById(R.id.progressBar2).getVisibility());
        // The keyboard's search action works like the search button. An unknown name and an empty
        // name both leave the list empty.
        name.setText("Atlantis");
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("[]", rows(search).toString());
        search(search, "");
        assertEquals("[]", rows(search).toString());
        assertEquals(View.GONE, search.findViewById(R.id.progressBar2).getVisibility());

        // The first row for "ham" is Hamburg. The pick writes cityId, cityName and country for
        // this widget only and finishes the search.
        search(search, "ham");
        ListView list = (ListView) search.findViewById(R.id.cityList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("2911298", Host.prefs(WIDGET).getString("cityId", null));
        assertEquals("Hamburg", Host.prefs(WIDGET).getString("cityName", null));
        assertEquals("DE", Host.prefs(WIDGET).getString("country", null));
        assertTrue(search.isFinishing());
        assertTrue(Host.prefs(WIDGET + 1).getAll().isEmpty());

        settings.resume();
        assertEquals("Hamburg, DE", fragment.findPreference("location").getSummary());
    }

    @Test
    public void searchingByPositionAsksForThePermissionAndListsTheNearestCitiesOnceGranted() {
        // Without the permission, a click requests it with code 1338 and shows no dialog first.
        SearchLocationActivity search = openSearch(WIDGET);
        search.findViewById(R.id.imgLocationSearch).performClick();
        assertEquals(1338, shadowOf(search).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(search).getLastRequestedPermission().requestedPermissions[0]);

        // Once the rationale flag is set, a new search shows an explanation and requests the
        // permission only after its positive button; idling the looper runs the posted request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        search = openSearch(WIDGET);
        ShadowActivity shadow = shadowOf(search);
        View locate = search.findViewById(R.id.imgLocationSearch);
        locate.performClick();
        AlertDialog explanation = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.nopermission_location_explanation), shadowOf(explanation).getMessage());
        assertNull(shadow.getLastRequestedPermission());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1338, shadow.getLastRequestedPermission().requestCode);

        // Results are delivered by calling onRequestPermissionsResult directly; a denial ends in a
        // toast.
        search.onRequestPermissionsResult(1338, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.nopermission_location), ShadowToast.getTextOfLatestToast());

        // The position near Hamburg is simulated and the permission granted before the granted
        // result arrives, so the activity can read a location at once. The cities come back
        // nearest first.
        Location nearHamburg = new Location(LocationManager.GPS_PROVIDER);
        nearHamburg.setLatitude(53.2);
        nearHamburg.setLongitude(10.3);
        nearHamburg.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(nearHamburg);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        search.onRequestPermissionsResult(1338, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[Hamburg,DE, Berlin,DE, London,GB]", rows(search).toString());

        // With the name cleared, locating again gives the same three cities and leaves the
        // progress bar hidden.
        search(search, "");
        locate.performClick();
        assertEquals("[Hamburg,DE, Berlin,DE, London,GB]", rows(search).toString());
        assertEquals(View.GONE, search.findViewById(R.id.progressBar2).getVisibility());
    }

    @Test
    public void theForecastListsTheServersFiveDaysAndEndsWithoutACity() {
        // The forecast opens with Host.BERLIN as its cityId, and the server's answer holds five
        // days.
        Intent tap = new Intent("de.calvalio.weather.FORECAST").putExtra("cityId", Host.BERLIN);
        DialogActivity forecast = Robolectric.buildActivity(DialogActivity.class, tap).setup().get();

        ListView days = (ListView) forecast.findViewById(R.id.forecastDays);
        assertEquals(5, days.getAdapter().getCount());
        assertEquals(View.GONE, forecast.findViewById(R.id.progressBar).getVisibility());
        View second = days.getAdapter().getView(1, null, days);
        // Only the length of the day name and a non-empty date are checked, so the test does not
        // depend on which day it runs.
        assertEquals(3, text(second, R.id.dayName).length());
        assertTrue(text(second, R.id.dayDate).length() > 0);
        ImageView icon = (ImageView) second.findViewById(R.id.dayIcon);
        assertEquals(R.drawable.owm_10d, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // "1\\D+" accepts a 1 followed by non-digit unit text, such as "1°C", but rejects "10°C".
        assertTrue(text(second, R.id.dayTempMin).matches("1\\D+"));
        assertTrue(text(second, R.id.dayTempMax).matches("5\\D+"));
        assertEquals("100%", text(second, R.id.dayCloud));
        assertEquals("light rain", text(second, R.id.dayDescr));
        assertTrue(text(second, R.id.dayRain).startsWith("Rain:"));

        // Two empty days, the second with a zero-length rain array. Row 1 is drawn into the view
        // made for row 0, so a reused row's rain text must be cleared to "".
        WeatherForecast rainless = new WeatherForecast();
        rainless.setUnit(new BaseWeather.WeatherUnit());
        for (int i = 0; i < 2; i++) {
            rainless.addForecast(new DayForecast());
            rainless.getForecast(i).weather = new Weather();
        }
        rainless.getForecast(1).weather.rain = new Weather.Rain[0];
        ForecastAdapter recycling = new ForecastAdapter(forecast, rainless);
        View row = recycling.getView(0, null, days);
        assertEquals("", text(recycling.getView(1, row, days), R.id.dayRain));

        // Without a cityId the activity finishes at once. An id the server does not know leaves an
        // empty list with the progress bar hidden.
        assertTrue(Robolectric.buildActivity(DialogActivity.class, new Intent()).setup().get().isFinishing());
        DialogActivity unknown = Robolectric.buildActivity(DialogActivity.class, new Intent().putExtra("cityId", "1")).setup().get();
        assertEquals(View.GONE, unknown.findViewById(R.id.progressBar).getVisibility());
        assertEquals(0, ((ListView) unknown.findViewById(R.id.forecastDays)).getCount());
    }
}
