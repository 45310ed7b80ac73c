package de.calvalio.weather.util;

/**
 * Unit conversions for the widget. The weather arrives in metric units: degrees Celsius and
 * metres per second.
 */
public class Units {

	public static float toFahrenheit(float celsius) {
		return celsius * 9f / 5f + 32f;
	}

	/**
	 * The standard wind-chill formula (wind speed in km/h at 10 m). It is defined only up to
	 * 10 degrees C and from 4.8 km/h on; outside that the air temperature itself is returned.
	 */
	public static float windChill(float speedMs, float celsius) {
		float kmh = msToKmh(speedMs);
		if (celsius > 10f || kmh < 4.8f)
			return celsius;
		double v = Math.pow(kmh, 0.16);
		return (float) (13.12 + 0.6215 * celsius - 11.37 * v + 0.3965 * celsius * v);
	}

	public static float msToMph(float speedMs) {
		return speedMs * 3600f / 1609.344f;
	}

	public static float msToKmh(float speedMs) {
		return speedMs * 3.6f;
	}

	public static float msToKnots(float speedMs) {
		return speedMs * 3600f / 1852f;
	}
}
