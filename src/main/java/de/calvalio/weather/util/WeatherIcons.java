package de.calvalio.weather.util;

import de.calvalio.weather.R;

/**
 * The widget's two icon sets: one per OpenWeatherMap icon code ("01d" ... "50n"), and one per
 * weather condition group of the weather id, by day and by night.
 */
public class WeatherIcons {

	private static final String[] ICON_CODES = {"01d", "01n", "02d", "02n", "03d", "03n", "04d", "04n",
			"09d", "09n", "10d", "10n", "11d", "11n", "13d", "13n", "50d", "50n"};
	private static final int[] ICON_CODE_RESOURCES = {R.drawable.owm_01d, R.drawable.owm_01n,
			R.drawable.owm_02d, R.drawable.owm_02n, R.drawable.owm_03d, R.drawable.owm_03n,
			R.drawable.owm_04d, R.drawable.owm_04n, R.drawable.owm_09d, R.drawable.owm_09n,
			R.drawable.owm_10d, R.drawable.owm_10n, R.drawable.owm_11d, R.drawable.owm_11n,
			R.drawable.owm_13d, R.drawable.owm_13n, R.drawable.owm_50d, R.drawable.owm_50n};

	/**
	 * An unknown or missing code gives the set's "not available" icon.
	 */
	public static int fromIconCode(String iconCode) {
		for (int i = 0; i < ICON_CODES.length; i++) {
			if (ICON_CODES[i].equals(iconCode))
				return ICON_CODE_RESOURCES[i];
		}
		return R.drawable.owm_na;
	}

	/**
	 * Groups of the weather id: 2xx thunderstorm, 3xx drizzle, 5xx rain, 6xx snow, 7xx atmosphere
	 * (mist, fog, dust ...), 800 clear sky, 80x clouds. Any other id gives the "not available" icon.
	 */
	public static int fromWeatherId(int weatherId, boolean isDay) {
		switch (weatherId / 100) {
			case 2:
				return isDay ? R.drawable.wid_thunderstorm_day : R.drawable.wid_thunderstorm_night;
			case 3:
				return isDay ? R.drawable.wid_drizzle_day : R.drawable.wid_drizzle_night;
			case 5:
				return isDay ? R.drawable.wid_rain_day : R.drawable.wid_rain_night;
			case 6:
				return isDay ? R.drawable.wid_snow_day : R.drawable.wid_snow_night;
			case 7:
				return isDay ? R.drawable.wid_atmosphere_day : R.drawable.wid_atmosphere_night;
			case 8:
				if (weatherId == 800)
					return isDay ? R.drawable.wid_clear_day : R.drawable.wid_clear_night;
				return isDay ? R.drawable.wid_clouds_day : R.drawable.wid_clouds_night;
			default:
				return R.drawable.wid_na;
		}
	}

	/**
	 * The icon of a forecast row, from the OpenWeatherMap icon code the forecast carries.
	 */
	public static int getIconResource(String iconCode) {
		return fromIconCode(iconCode);
	}
}
