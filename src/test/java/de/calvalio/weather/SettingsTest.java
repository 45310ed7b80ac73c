/*
 * Tests SettingsActivity for widget 7 under Robolectric. Before each test, Host.start resets the
 * server, the shared weather client and the store's answer. open builds the activity from the
 * widget's tap intent and drops the services started during setup, so each later
 * drainStartedServices call reports only what a change asked for. tap and pick go through the
 * preference screen's adapter and the latest list dialog the way touches would, then idle the main
 * looper so posted work runs. The tests cover summaries and redraws, premium gating, provider
 * switching, the ad banner's size and position, and analytics hits read from the log.
 */
package de.calvalio.weather;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.provider.IWeatherProvider;
import com.survivingwithandroid.weather.lib.provider.openweathermap.OpenweathermapProvider;
import com.survivingwithandroid.weather.lib.provider.wunderground.WeatherUndergroundProvider;
import com.survivingwithandroid.weather.lib.provider.yahooweather.YahooWeatherProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static de.calvalio.weather.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SettingsActivity as the widget's tap opens it, with its fragment, dialogs, ad and analytics. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Host.prefs(WIDGET) reads the preferences file that this widget's settings write to.
     */
    private static final int WIDGET = 7;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    /**
     * The intent names the activity and carries the widget id extra, like the widget's own tap.
     */
    private ActivityController<SettingsActivity> open() {
        Intent tap = new Intent("de.calvalio.weather.BTNCLICK").setComponent(new ComponentName(app, SettingsActivity.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, tap).setup();
        // Services started while the screen is set up are dropped here, so a test's first drain
        // sees only its own changes.
        drainStartedServices();
        return controller;
    }

    private static WeatherSettingsFragment fragment(ActivityController<SettingsActivity> controller) {
        return (WeatherSettingsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The actions of the UpdateWidgetService starts asked for since the last call, "action:widget" each. */
    private String drainStartedServices() {
        // Each start is taken off the shadow's queue, and starts of other services are dropped.
        // With widget 7 the result reads "UPDATE_WEATHER:7", entries separated by spaces, and ""
        // when there are none.
        StringBuilder actions = new StringBuilder();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(UpdateWidgetService.class.getName()))
                actions.append(intent.getAction()).append(':').append(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)).append(' ');
        }
        return actions.toString().trim();
    }

    /** A tap on the entry, as the preference list passes it on. */
    private static void tap(PreferenceScreen screen, String key) {
        // The root adapter lists the entries in screen order, and onItemClick at the matching
        // position reaches the same handler a touch would. An unknown key clicks nothing.
        ListAdapter entries = screen.getRootAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (key.equals(((Preference) entries.getItem(i)).getKey()))
                screen.onItemClick(null, null, i, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Picks a row of the open list dialog. */
    private static void pick(int row) {
        // The row view is built by the adapter and passed in with its position; idle then runs
        // what the pick posted.
        ListView list = latestDialog().getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSettingsOfOneWidgetShowSummariesAndEachChangeRedrawsThatWidget() {
        ActivityController<SettingsActivity> controller = open();
        WeatherSettingsFragment settings = fragment(controller);

        // The defaults with nothing stored: Celsius, Black and the no-location text.
        assertEquals("Celsius", settings.findPreference("unit").getSummary());
        assertEquals("Black", settings.findPreference("layout").getSummary());
        assertEquals(app.getString(R.string.nolocation), settings.findPreference("location").getSummary());

        ((ListPreference) settings.findPreference("windspeedunit")).setValue("km/h");
        assertEquals("km/h", Host.prefs(WIDGET).getString("windspeedunit", null));
        assertEquals("km/h", settings.findPreference("windspeedunit").getSummary());
        assertEquals("UPDATE_WEATHER:" + WIDGET, drainStartedServices());

        tap(settings.getPreferenceScreen(), "location");
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchLocationActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(WIDGET, search.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // The city is written straight to the preferences while the screen is paused; resume must
        // reread it as "Berlin, DE" and ask for a redraw.
        controller.pause();
        Host.prefs(WIDGET).edit().putString("cityId", Host.BERLIN).putString("cityName", "Berlin").putString("country", "DE").commit();
        controller.resume();
        assertEquals("Berlin, DE", settings.findPreference("location").getSummary());
        assertEquals("UPDATE_WEATHER:" + WIDGET, drainStartedServices());
    }

    @Test
    public void layoutsOtherThanTheDefaultAreRevertedWithoutPremiumAndKeptWithIt() {
        WeatherSettingsFragment settings = fragment(open());
        tap(settings.getPreferenceScreen(), "layout");
        // Row 1 is the chrome layout. Without premium a dialog explains why, and the stored value
        // stays "black".
        pick(1);
        assertEquals(app.getString(R.string.requirespremium), shadowOf(latestDialog()).getMessage());
        assertEquals("black", Host.prefs(WIDGET).getString("layout", null));

        // With a paid answer, a new settings screen keeps the same pick.
        PremiumStore.answerPaid(true);
        settings = fragment(open());
        tap(settings.getPreferenceScreen(), "layout");
        pick(1);
        assertEquals("chrome", Host.prefs(WIDGET).getString("layout", null));
        assertEquals("Chrome", settings.findPreference("layout").getSummary());
    }

    @Test
    public void anotherProviderSwitchesTheSharedClientAndClearsTheCity() {
        WeatherSettingsFragment settings = fragment(open());
        // A stored city and a nonzero save time let the test see that the switch clears both.
        Host.prefs(WIDGET).edit().putString("cityId", Host.BERLIN).putLong("savetime", 1L).commit();
        ListPreference provider = (ListPreference) settings.findPreference("weatherprovider");

        // The shared client from WeatherClientProvider is checked by reflection: its provider
        // field must now be YahooWeatherProvider, and the city and save time must be reset.
        provider.setValue("yahooweather");
        Object client = WeatherClientProvider.getInstance().getClient(app);
        assertTrue(ReflectionHelpers.getField(client, "provider") instanceof YahooWeatherProvider);
        assertEquals("", Host.prefs(WIDGET).getString("cityId", null));
        assertEquals(0L, Host.prefs(WIDGET).getLong("savetime", -1));
        assertEquals("Yahoo Weather", provider.getSummary());
        assertEquals("UPDATE_WEATHER:" + WIDGET, drainStartedServices());

        // Each keyed provider must be built with its own API key string resource. openweathermap
        // comes last, so the client ends up on OpenweathermapProvider.
        String[][] keyed = {{"weatherunderground", app.getString(R.string.apikey_wunderground)}, {"openweathermap", app.getString(R.string.apikey)}};
        for (String[] providerKey : keyed) {
            provider.setValue(providerKey[0]);
            IWeatherProvider current = ReflectionHelpers.getField(client, "provider");
            WeatherConfig config = ReflectionHelpers.getField(current, "config");
            assertEquals(providerKey[1], config.ApiKey);
        }
        assertTrue(ReflectionHelpers.getField(client, "provider") instanceof OpenweathermapProvider);
    }

    @Test
    public void theIconListShowsEachEntryWithItsPreviewTheCurrentOneCheckedAndThePremiumNote() {
        WeatherSettingsFragment settings = fragment(open());
        tap(settings.getPreferenceScreen(), "layout");
        ListView layouts = latestDialog().getListView();
        // Eleven layouts, and each row's preview must come from a real resource, not id 0.
        assertEquals(11, layouts.getAdapter().getCount());
        for (int row = 0; row < 11; row++) {
            ImageView preview = (ImageView) layouts.getAdapter().getView(row, null, layouts).findViewById(R.id.icon);
            assertNotEquals(0, shadowOf(preview.getDrawable()).getCreatedFromResId());
        }
        latestDialog().dismiss();

        // The icon dialog checks the stored set, the first row here, and notes premium under the
        // second row only.
        tap(settings.getPreferenceScreen(), "weathericon");
        ListView icons = latestDialog().getListView();
        View first = icons.getAdapter().getView(0, null, icons);
        View second = icons.getAdapter().getView(1, null, icons);
        assertEquals(R.drawable.owm_01d, shadowOf(((ImageView) first.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        assertEquals("OpenWeatherMap", ((CheckedTextView) first.findViewById(R.id.check)).getText().toString());
        assertTrue(((CheckedTextView) first.findViewById(R.id.check)).isChecked());
        assertFalse(((CheckedTextView) second.findViewById(R.id.check)).isChecked());
        assertEquals("", text(first, R.id.secondLine));
        assertEquals(app.getString(R.string.requirespremium), text(second, R.id.secondLine));

        // Unlike the layout, the second icon set is kept without premium; the summary follows it
        // and the widget is redrawn.
        pick(1);
        assertEquals("conditions", Host.prefs(WIDGET).getString("weathericon", null));
        assertEquals("Conditions", settings.findPreference("weathericon").getSummary());
        assertEquals("UPDATE_WEATHER:" + WIDGET, drainStartedServices());
    }

    @Test
    public void premiumIsBoughtFromTheStoreAndOnlyAPaidAnswerRemovesTheAdAndThePremiumEntries() {
        WeatherSettingsFragment settings = fragment(open());
        PreferenceScreen screen = settings.getPreferenceScreen();

        // Without a paid answer, the purchase dialog's positive button changes nothing: the ad and
        // premium entries stay.
        tap(screen, "premiumlink");
        assertEquals(app.getString(R.string.buypremium), shadowOf(latestDialog()).getTitle());
        assertEquals(app.getString(R.string.purchaseinfo), shadowOf(latestDialog()).getMessage());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.findPreference("ad"));
        assertNotNull(screen.findPreference("premium"));

        // A paid answer removes the ad, premium and premiumlink entries from the same screen.
        PremiumStore.answerPaid(true);
        tap(screen, "premiumlink");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.findPreference("ad"));
        assertNull(screen.findPreference("premium"));
        assertNull(screen.findPreference("premiumlink"));

        // A second removeAdBanner leaves the count unchanged, so removing entries that are already
        // gone must be harmless.
        int entries = screen.getPreferenceCount();
        settings.removeAdBanner();
        assertEquals(entries, screen.getPreferenceCount());
    }

    @Test
    public void theAdBannerSitsCentredBelowTheEntryAndTakesItsAdSizeWithoutAChild() {
        WeatherSettingsFragment settings = fragment(open());
        // The ad entry's view is built against the fragment's list, measured exactly 1000 px wide
        // with its height unspecified, then laid out at that size.
        ViewGroup list = (ViewGroup) settings.getView().findViewById(android.R.id.list);
        LinearLayout entry = (LinearLayout) settings.findPreference("ad").getView(null, list);
        View title = entry.findViewById(android.R.id.title);
        AdView banner = (AdView) entry.getChildAt(entry.getChildCount() - 1);
        entry.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        entry.layout(0, 0, 1000, entry.getMeasuredHeight());

        // The child takes the BANNER size and is centred by BaseAdView.onLayout as (banner width −
        // child width) / 2; for example, a 1000 px banner with a 320 px child gives left 340.
        View ad = banner.getChildAt(0);
        int width = AdSize.BANNER.getWidthInPixels(app);
        assertEquals(width, ad.getWidth());
        assertEquals(AdSize.BANNER.getHeightInPixels(app), ad.getHeight());
        assertEquals((banner.getWidth() - width) / 2, ad.getLeft());
        assertTrue(banner.getTop() >= title.getBottom());

        // With no child, onMeasure falls back to the ad size, and unspecified specs let
        // resolveSize return it unchanged.
        AdView empty = new AdView(app);
        empty.setAdSize(AdSize.BANNER);
        empty.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(width, empty.getMeasuredWidth());
        assertEquals(AdSize.BANNER.getHeightInPixels(app), empty.getMeasuredHeight());
    }

    @Test
    public void analyticsGiveOneTrackerPerTypeAndTheSettingsSendTheirScreenAndEvents() throws Exception {
        // The application must be AnalyticsSampleApp. The same tracker type returns the same
        // tracker, and another type returns a different one.
        AnalyticsSampleApp analytics = (AnalyticsSampleApp) app;
        assertSame(analytics.getTracker(AnalyticsSampleApp.TrackerType.APP_TRACKER), analytics.getTracker(AnalyticsSampleApp.TrackerType.APP_TRACKER));
        assertNotSame(analytics.getTracker(AnalyticsSampleApp.TrackerType.APP_TRACKER), analytics.getTracker(AnalyticsSampleApp.TrackerType.GLOBAL_TRACKER));
        // Verbose logging for the GAv4 tag makes the hit deliveries appear in ShadowLog.
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);

        WeatherSettingsFragment settings = fragment(open());
        tap(settings.getPreferenceScreen(), "weathericon");
        pick(1);

        // The Layout hit carries the default "Black" even though the layout was never changed; the
        // icon hit comes from the pick.
        String[] hits = {"cd=WeatherSettingsFragment", "t=screenview", "ea=Layout, ec=Preferences, el=Black", "ea=Icon-Design, ec=Preferences, el=Conditions"};
        for (String hit : hits)
            assertTrue(hit, waitForHit(hit));
    }

    /** Analytics hands its hits on from a thread of its own: waits up to 10 s for one holding the text. */
    private static boolean waitForHit(String text) throws InterruptedException {
        // 100 polls 100 ms apart give the 10 s limit; the result is false if no matching delivery
        // is logged by then.
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                if (item.msg.startsWith("Hit delivery requested") && item.msg.contains(text))
                    return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
