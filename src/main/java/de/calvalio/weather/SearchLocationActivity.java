/*
 * Lets the user pick the city shown by one widget. onCreate reads the widget id from the intent
 * and wires a name search (keyboard search action or search icon) and a location search to the
 * weather client, whose city list callbacks refill a CityAdapter. Tapping a city saves its id,
 * name and country into that widget's preference file, named by MyWidgetProvider.getPrefsName, and
 * closes the activity. Location search first needs ACCESS_FINE_LOCATION, and request code 1338
 * links the permission request to onRequestPermissionsResult.
 */
package de.calvalio.weather;

import android.Manifest;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.LocationProviderNotFoundException;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.City;

import de.calvalio.weather.adapter.CityAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchLocationActivity extends android.app.Activity {

    private final String logTag = this.getClass().getSimpleName();


    /**
     * Read once in onCreate and used by the item click to choose the preference file; it is
     * INVALID_APPWIDGET_ID when the intent lacked it.
     */
    private int widgetId;
    private CityAdapter cityAdapter;
    private ProgressBar progressBar;
    /**
     * Application context used by the item click to open the widget's preference file.
     */
    private Context appContext;
    private WeatherClient weatherClient;

    /**
     * Öffnet einen Dialog Fensster
     *
     * @param msg anzuzeigender Text
     * @param cbk Listener für den OK-Button
     */
    private void showMessageDialog(final String msg, DialogInterface.OnClickListener cbk) {
        // The theme wrapper styles the dialog with AlertDialogCustom. Cancel has a null listener,
        // so it only dismisses, and cbk runs on OK alone.
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom)).setMessage(msg)
                .setPositiveButton("OK", cbk)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * finish() only schedules closing, so onCreate keeps running with the returned value. Extras
     * that lack the key yield INVALID_APPWIDGET_ID through the getInt default and are logged like
     * missing extras.
     */
    private int getWidgetIdFromIntent() {
        int wId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle extras = this.getIntent().getExtras();

        if (extras != null) {
            wId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (wId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                WidgetLogger.error(logTag, "Invalid widget id! Id:" + wId);
                this.finish();
            }

        } else {
            WidgetLogger.error(logTag, "Intent has no extras (for widgetID)");
            this.finish();
        }

        return wId;
    }


    private void searchCity(String cityName) {
        // Uri.encode percent-encodes the name before it goes to the client, so "New York" becomes
        // "New%20York".
        String city = Uri.encode(cityName);

        // The bar goes visible before the request, and each of the three callbacks hides it again.
        // Success replaces the adapter's list and notifyDataSetChanged redraws it, while errors
        // keep the previous results on screen.
        progressBar.setVisibility(View.VISIBLE);

        weatherClient.searchCity(city, new WeatherClient.CityEventListener() {
            @Override
            public void onCityListRetrieved(List<City> cityList) {
                WidgetLogger.debug(logTag, "onCityListRetrieved...");
                progressBar.setVisibility(View.GONE);

                cityAdapter.setCities(cityList);
                cityAdapter.notifyDataSetChanged();
            }

            @Override
            public void onWeatherError(WeatherLibException errorMsg) {
                WidgetLogger.error(logTag, "onWeatherError...");
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onConnectionError(Throwable throwableMsg) {
                WidgetLogger.error(logTag, "onConnectionError...");
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same listener logic as searchCity, but driven by the client's default location criteria.
     * When the client throws LocationProviderNotFoundException, the catch only hides the bar and
     * the user gets no message.
     */
    private void searchByLocation() {
        progressBar.setVisibility(View.VISIBLE);

        try {
            weatherClient.searchCityByLocation(WeatherClient.createDefaultCriteria(), new WeatherClient.CityEventListener() {
                @Override
                public void onCityListRetrieved(List<City> cityList) {
                    WidgetLogger.debug("imgLocationSearch", "onCityListRetrieved...");
                    progressBar.setVisibility(View.GONE);

                    cityAdapter.setCities(cityList);
                    cityAdapter.notifyDataSetChanged();
                }

                @Override
                public void onWeatherError(WeatherLibException errorMsg) {
                    WidgetLogger.error("imgLocationSearch", "onWeatherError..." + errorMsg.getLocalizedMessage());
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onConnectionError(Throwable throwableMsg) {
                    WidgetLogger.error("imgLocationSearch", "onConnectionError...");
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (LocationProviderNotFoundException locExc) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_location_activity);

        weatherClient = WeatherClientProvider.getInstance().getClient(this);
        appContext = this.getApplicationContext();
        widgetId = getWidgetIdFromIntent();

        WidgetLogger.info(logTag, "Client [" + weatherClient + "] widgetId:" + widgetId);

        ListView cityListView = (ListView) findViewById(R.id.cityList);
        progressBar = (ProgressBar) findViewById(R.id.progressBar2);

        // The list starts empty; only the search callbacks fill it.
        cityAdapter = new CityAdapter(this, new ArrayList<City>());
        cityListView.setAdapter(cityAdapter);

        ImageView searchButton = (ImageView) findViewById(R.id.imgSearch);
        final EditText cityEditText = (EditText) findViewById(R.id.cityEdtText);

        // Only IME_ACTION_SEARCH starts a search and returns true to consume the action; any other
        // action returns false and keeps the default handling.
        cityEditText.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            searchCity(v.getText().toString());
                            return true;
                        }
                        return false;
                    }
                });

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WidgetLogger.debug(logTag, "search onclick");
                // Same search as the keyboard action, reading the text straight from the field.
                searchCity(cityEditText.getEditableText().toString());
            }
        });


    /* speichert City, Country und Id in den SharedPreferences
     * dieses Widgets
     */
        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The same file name that MyWidgetProvider.onDeleted clears, so the saved city
                // goes away with the widget.
                String prefsName = MyWidgetProvider.getPrefsName(appContext, widgetId);

                SharedPreferences preferences = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                // getItemAtPosition returns the adapter's item, which must be a City for this
                // cast.
                City city = (City) adapterView.getItemAtPosition(position);
                editor.putString("cityId", city.getId());
                editor.putString("cityName", city.getName());
                editor.putString("country", city.getCountry());
                // apply writes to disk in the background, while later reads of this file see the
                // new values at once.
                editor.apply();
                WidgetLogger.debug(logTag, "cityId:" + city.getId() + " / cityName:" + city.getName() + " / country:" + city.getCountry());

                // Finishes the activity, running an exit transition where the platform supports
                // one.
                ActivityCompat.finishAfterTransition(SearchLocationActivity.this);
            }
        });

        ImageView searchLocationButton = (ImageView) findViewById(R.id.imgLocationSearch);
        searchLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Three paths. With the permission granted, the search starts right away. When the
                // platform says a rationale is due, the dialog explains first and the request
                // follows only after OK. Otherwise the request goes out directly. Both requests
                // answer in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(SearchLocationActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                    WidgetLogger.info(logTag, "no location permission");

                    if (ActivityCompat.shouldShowRequestPermissionRationale(SearchLocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        WidgetLogger.info(logTag, "show explanation");
                        showMessageDialog(getString(R.string.nopermission_location_explanation), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // request the permission! (request code 1338 is handled in onRequestPermissionsResult)
                                ActivityCompat.requestPermissions(SearchLocationActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        1338);
                            }
                        });
                    } else {
                        WidgetLogger.info(logTag, "request location permission");
                        // request the permission!
                        ActivityCompat.requestPermissions(SearchLocationActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1338);
                    }
                } else {
                    // we have the permission, so setup the city search!
                    searchByLocation();
                }
            }
        });

    }

    /**
     * Only request code 1338 is handled, and other codes fall through the switch doing nothing. A
     * cancelled request yields empty arrays and is treated like a denial, which shows the toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        WidgetLogger.info(logTag, "onRequestPermissionsResult entered....");

        switch (requestCode) {
            case 1338: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // the location permission has been granted, so now we can search the
                    // city by location
                    searchByLocation();

                } else {
                    // permission denied, inform user
                    Toast.makeText(this, R.string.nopermission_location, Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            }
        }
    }

}
