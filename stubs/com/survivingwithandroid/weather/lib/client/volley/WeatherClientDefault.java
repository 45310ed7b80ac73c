package com.survivingwithandroid.weather.lib.client.volley;

import com.survivingwithandroid.weather.lib.StandardHttpClient;

/**
 * Stand-in for weatherlib's volley client, which is not served: the app's requests go through
 * weatherlib's own StandardHttpClient instead.
 */
public class WeatherClientDefault extends StandardHttpClient {
}
