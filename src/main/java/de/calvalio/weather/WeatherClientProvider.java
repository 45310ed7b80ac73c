/*
 * Lazily builds one OpenWeatherMap-backed WeatherClient and hands the same instance to every later
 * caller through a static singleton. The first successful getClient call fixes the attached
 * context and the API key, and later calls ignore their context argument.
 */
package de.calvalio.weather;

import android.content.Context;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.client.volley.WeatherClientDefault;
import com.survivingwithandroid.weather.lib.exception.WeatherProviderInstantiationException;
import com.survivingwithandroid.weather.lib.provider.openweathermap.OpenweathermapProviderType;

class WeatherClientProvider {
    private static WeatherClientProvider instance = null;

    private WeatherClient client;

    private WeatherClientProvider() {
    }

    static WeatherClientProvider getInstance() {
        if (instance == null)
            instance = new WeatherClientProvider();
        return instance;
    }

    WeatherClient getClient(Context context) {
        if (client != null)
            return client;

        WeatherConfig config = new WeatherConfig();
        config.ApiKey = context.getResources().getString(R.string.apikey);

        // Create an instance of WeatherClient
        try {
            client = new WeatherClient.ClientBuilder()
                    .attach(context)
                    .config(config)
                    .provider(new OpenweathermapProviderType()) // OpenWeatherMap
                    .httpClient(WeatherClientDefault.class)
                    .build();
        } catch (WeatherProviderInstantiationException e) {
            // If building fails, the exception is only printed and null is returned, but client
            // stays null, so the next call tries again.
            e.printStackTrace();
        }
        return client;
    }
}
