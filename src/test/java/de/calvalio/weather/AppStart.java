/*
 * Runs the app end to end under Robolectric and prints what a user would see instead of asserting
 * anything. Host plays the home screen and starts the services. The settings screen is built from
 * the intent the widget's tap sent, and its location entry leads to the search activity. After a
 * city is picked, the settings are paused and resumed and the started services are run, so the
 * widget is redrawn before it is printed again.
 */
package de.calvalio.weather;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the app as a phone runs it. It places a widget on the home screen and prints
 * what it shows, opens that widget's settings by its tap and prints each entry, then picks Berlin
 * in the city search and prints the widget again. Not one of the tests: the test command skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Host.start must come first: it starts the weather server and resets the shared client
        // and the store's answer that the later steps use.
        Host.start();
        int widgetId = Host.placeWidget();
        printWidget("The widget placed on the home screen", widgetId);

        Intent tap = Host.tap(widgetId, R.id.time);
        // The settings are built from the intent sent by the widget's time view, so they carry
        // that widget's id.
        ActivityController<SettingsActivity> settingsScreen = Robolectric.buildActivity(SettingsActivity.class, tap).setup();
        WeatherSettingsFragment settings = (WeatherSettingsFragment) settingsScreen.get().getFragmentManager().findFragmentById(android.R.id.content);
        System.out.println("\nIts settings:");
        printPreferences(settings.getPreferenceScreen());

        Preference location = settings.findPreference("location");
        // The entry's listener is called directly; the search intent it starts is then read from
        // the settings activity's shadow.
        location.getOnPreferenceClickListener().onPreferenceClick(location);
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class,
                shadowOf(settingsScreen.get()).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.cityEdtText)).setText("Berlin");
        search.findViewById(R.id.imgSearch).performClick();
        ListView cities = (ListView) search.findViewById(R.id.cityList);
        // The first row stores the city. Pausing and resuming lets the settings reread it, and the
        // started services redraw the widget.
        cities.performItemClick(cities.getAdapter().getView(0, null, cities), 0, 0);
        settingsScreen.pause().resume();
        Host.runStartedServices();
        System.out.println("\nLocation: " + location.getSummary());
        printWidget("The widget with its city", widgetId);
    }

    private static void printWidget(String title, int widgetId) {
        System.out.println("\n" + title + ":");
        printViews(Host.widget(widgetId));
    }

    /**
     * Walks the tree depth first and prints only leaf TextViews and ImageViews that have a
     * drawable, each under its resource entry name, so every printed view needs an id.
     */
    private static void printViews(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printViews(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof TextView) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // Robolectric records which resource a drawable was created from; the icon is printed
            // by that resource's entry name.
            int icon = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + view.getResources().getResourceEntryName(icon));
        }
    }

    private static void printPreferences(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            System.out.println("  " + preference.getTitle() + (preference.getSummary() == null ? "" : ": " + preference.getSummary()));
            // A group's own title is printed before its children, so a category line comes before
            // its entries.
            if (preference instanceof PreferenceGroup)
                printPreferences((PreferenceGroup) preference);
        }
    }
}
