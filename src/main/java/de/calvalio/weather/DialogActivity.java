/*
 * Shows a five-day forecast for the city id passed in the intent. onCreate sets the weather client
 * to the device language, the API key from resources and metric units, and looks up the list and
 * progress bar. It then reads the city id and calls refreshForecast only if reading it did not
 * finish the activity. The forecast listener fills the list through a ForecastAdapter and hides
 * the progress bar on success or on either error.
 */
package de.calvalio.weather;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;
import com.survivingwithandroid.weather.lib.request.WeatherRequest;

import de.calvalio.weather.adapter.ForecastAdapter;

import java.util.Locale;

public class DialogActivity extends Activity {

    /**
     * Simple class name, used as the tag for every log line of this activity.
     */
    private final String logTag = this.getClass().getSimpleName();

    private WeatherClient weatherClient;

    private ListView forecastList;
    private ProgressBar progressBar;

    /**
     * finish() only schedules closing and does not stop this method, so onCreate asks isFinishing()
     * before it requests. Without extras it returns "", and without the key it returns null.
     */
    private String getCityId() {
        Bundle extras = getIntent().getExtras();
        String cityId = "";

        if (extras != null) {
            cityId = extras.getString("cityId");
            if (cityId == null || cityId.isEmpty()) {
                WidgetLogger.error(logTag, "Invalid cityId!");
                finish();
            }
        } else {
            WidgetLogger.error(logTag, "Intent has no extras (for cityId)");
            finish();
        }
        return cityId;
    }

    /**
     * Must run after onCreate has found the views, since the bar is shown here and the callbacks
     * use both fields.
     */
    private void refreshForecast(String cityId) {
        WidgetLogger.info(logTag, "refreshForecast cityId:" + cityId);

        progressBar.setVisibility(View.VISIBLE);
        weatherClient.getForecastWeather(new WeatherRequest(cityId), new WeatherClient.ForecastWeatherEventListener() {

            @Override
            public void onWeatherRetrieved(final WeatherForecast weatherForecast) {
                WidgetLogger.info(logTag, "onWeatherRetrieved! forecast size:" + weatherForecast.getForecast().size());
                // A new adapter replaces any earlier one; on the error paths the list keeps
                // whatever it showed before.
                final ForecastAdapter forecastAdapter = new ForecastAdapter(DialogActivity.this, weatherForecast);

                forecastList.setAdapter(forecastAdapter);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onWeatherError(WeatherLibException e) {
                WidgetLogger.error(logTag, "onWeatherError!");
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onConnectionError(Throwable throwable) {
                WidgetLogger.error(logTag, "onConnectionError!");
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        weatherClient = WeatherClientProvider.getInstance().getClient(this);
        WeatherConfig weatherConfig = new WeatherConfig();
        // Language code of the default locale, for example "de" on a German device.
        weatherConfig.lang = Locale.getDefault().getLanguage();
        weatherConfig.ApiKey = getString(R.string.apikey);
        weatherConfig.unitSystem = WeatherConfig.UNIT_SYSTEM.M;
        // Caps both the result count and the number of days at five.
        weatherConfig.maxResult = 5;
        weatherConfig.numDays = 5;

        weatherClient.updateWeatherConfig(weatherConfig);

        forecastList = (ListView) findViewById(R.id.forecastDays);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        String cityId = getCityId();
        if (!isFinishing())
            refreshForecast(cityId);
    }
}
