/*
 * Redraws home-screen weather widgets on request. onStartCommand reads the intent action and calls
 * refreshWidget for each widget id it is given. refreshWidget draws cached weather from the
 * widget's preferences when it was saved less than 30 minutes ago; otherwise it calls
 * fetchWeatherInfo, which asks WeatherClient for current conditions and hears back through a
 * listener. Fetched data goes through saveWeatherPrefs and then updateWidget, which builds the
 * RemoteViews. The fields context and prefs are shared: context must be set by onStartCommand
 * before any other method runs, and each method re-points prefs at the file for the widget id it
 * handles.
 */
package de.calvalio.weather;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;
import com.survivingwithandroid.weather.lib.model.Weather;
import com.survivingwithandroid.weather.lib.request.WeatherRequest;

import de.calvalio.weather.util.Units;
import de.calvalio.weather.util.WeatherIcons;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UpdateWidgetService extends Service {

    /**
     * Log tag passed to every WidgetLogger call; WidgetLogger.error also passes it to
     * Log.isLoggable.
     */
    private final String tag = getClass().getSimpleName();
    /**
     * Application context, set on every start command. updateWidget and saveWeatherPrefs return
     * early while it is null, but refreshWidget and loadWeatherFromPrefs use it directly, so
     * onStartCommand must have run first.
     */
    private Context context;
    /**
     * Per-widget preferences. Each method reassigns this field from MyWidgetProvider.getPrefsName
     * for its own id, and the fetch callbacks reassign it too, so its value is only meaningful
     * right after such an assignment.
     */
    private SharedPreferences prefs;

    /**
     * The service cannot be bound because onBind returns null; it is driven only through start
     * intents.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        WidgetLogger.debug(tag, "onStartCommand... startId: " + startId + " - intent: " + intent);
        // Assigned before the intent check so that every later helper call, including those from
        // asynchronous weather callbacks, finds a context.
        context = getApplicationContext();
        // A sticky restart can deliver a null intent; the service then stops itself and returns
        // START_NOT_STICKY for this start.
        if (intent == null) {
            WidgetLogger.error(tag, "onStartCommand - intent is null!");
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        final String action = intent.getAction();

        // A missing or empty action is only logged; the method still falls through and returns
        // START_STICKY.
        if (action == null || action.length() == 0) {
            WidgetLogger.info(tag, "action is null/empty!");
        } else if (action.equals("INIT_SERVICE")) {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // The ids to refresh come from the intent extra; the ids the manager reports for
            // MyWidgetProvider are only logged in the second loop.
            final int[] widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

            final ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
            final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            WidgetLogger.info(tag, "INIT_SERVICE allWidgetIds length:" + widgetIds.length + " ids2:" + allWidgetIds.length);
            for (final int widgetId : widgetIds) {
                WidgetLogger.verbose(tag, "" + widgetId);
                // INVALID_APPWIDGET_ID entries are skipped so that no preference file or view is
                // built for them.
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    refreshWidget(widgetId);
                }
            }

            for (final int widgetId : allWidgetIds) {
                WidgetLogger.verbose(tag, "" + widgetId);
            }

        } else if (action.equals("UPDATE_WEATHER")) {
            // A missing extra yields INVALID_APPWIDGET_ID, which the check below rejects.
            final int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            WidgetLogger.info(tag, "UPDATE_WEATHER widgetId:" + widgetId);

            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                WidgetLogger.error(tag, "widgetId is invalid!");
            } else {
                refreshWidget(widgetId);
            }
        } else {
            WidgetLogger.error(tag, "unhandled action: " + action);
        }
        // Every path except the null-intent case returns START_STICKY, so the system may recreate
        // the service after it is killed.
        return Service.START_STICKY;
    }

    //fetch weather from internet
    private void fetchWeatherInfo(final int id) {
        WidgetLogger.debug(tag, "fetchWeatherInfo id: " + id);
        final WeatherClient client = WeatherClientProvider.getInstance().getClient(context);
        if (client == null) {
            WidgetLogger.error(tag, "client is null!");
            return;
        }

        final String prefsKey = MyWidgetProvider.getPrefsName(context, id);
        prefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        // Defaults to "en"; the value "system" is replaced by the device locale's language code,
        // and any other value is passed to the client unchanged.
        String language = prefs.getString("language", "en");

        final WeatherConfig config = new WeatherConfig();
        // get System Language
        if (language.equals("system"))
            config.lang = Locale.getDefault().getLanguage();
        else config.lang = language;

        // The provider is matched by substring, and the API key comes from string resources; a
        // provider matching neither name gets an empty key.
        if (prefs.getString("weatherprovider", "en").contains("weatherunderground"))
            config.ApiKey = getString(R.string.apikey_wunderground);
        else if (prefs.getString("weatherprovider", "en").contains("openweathermap"))
            config.ApiKey = getString(R.string.apikey);
        else config.ApiKey = "";
        WidgetLogger.warning(tag, "key:" + config.ApiKey);

        // Data is always requested in metric units; updateWidget converts to Fahrenheit or another
        // wind unit only for display, so the cached values stay metric.
        config.unitSystem = WeatherConfig.UNIT_SYSTEM.M;//metric
        config.maxResult = 5;
        config.numDays = 5;

        client.updateWeatherConfig(config);

        final String cityId = prefs.getString("cityId", null);
        WidgetLogger.debug(tag, "cityId:" + cityId);
        // Without a stored cityId nothing is fetched: a blank Weather carries the "no location"
        // text as its description, so the widget still gets drawn.
        if (cityId == null) {
            final Weather noLocation = new Weather();
            noLocation.currentCondition.setDescr(getString(R.string.nolocation));//set error-msg to description
            updateWidget(id, noLocation);
            return;
        }

        // check for connection
        if (!isNetworkAvailable()) {
            WidgetLogger.info(tag, "No network available!");
            //weather from prefs
            final Weather weather_prefs = loadWeatherFromPrefs(id);
            weather_prefs.currentCondition.setDescr(getString(R.string.connection_error));//set error-msg to description
            updateWidget(id, weather_prefs);
            return;
        }

        // fetch data from the internet
        client.getCurrentCondition(new WeatherRequest(cityId), new WeatherClient.WeatherEventListener() {
            @Override
            public void onWeatherRetrieved(final CurrentWeather cw) {
                WidgetLogger.info(tag, "onWeatherRetrieved..." + cw);
                // A null result draws the cached data without the error text and saves nothing, so
                // savetime stays old and the next refresh fetches again.
                if (cw == null) {
                    final Weather weather_prefs = loadWeatherFromPrefs(id);
                    updateWidget(id, weather_prefs);
                    return;
                }
                final Weather currentweather = cw.weather;
                // Saving before drawing resets savetime, so refreshes within the next 30 minutes
                // read this data from preferences rather than fetching.
                saveWeatherPrefs(currentweather, id);
                updateWidget(id, currentweather);
            }

            @Override
            public void onWeatherError(final WeatherLibException e) {
                WidgetLogger.error(tag, "onWeatherError...");
                //if there is an error show "Connection Error"
                final Weather weather_prefs = loadWeatherFromPrefs(id);
                weather_prefs.currentCondition.setDescr(getString(R.string.connection_error));//set error-msg to description
                updateWidget(id, weather_prefs);
            }

            @Override
            public void onConnectionError(final Throwable e) {
                WidgetLogger.error(tag, "onConnectionError...");
                //if there is an error show "Connection Error"
                final Weather weather_prefs = loadWeatherFromPrefs(id);
                weather_prefs.currentCondition.setDescr(getString(R.string.connection_error));//set error-msg to description
                updateWidget(id, weather_prefs);
            }
        });
    }

    /**
     * Draws one widget from the given Weather. The "layout" preference chooses the layout and four
     * flags decide which views get filled. Unit, icon and click-zone preferences shape the text
     * and handlers, and the finished RemoteViews replace the widget's views.
     */
    private void updateWidget(final int id, final Weather weather) {
        WidgetLogger.debug(tag, "updateWidget... id:" + id);

        if (context == null) {
            WidgetLogger.error(tag, "mContext is null!");
            return;
        }
        if (weather == null) {
            WidgetLogger.error(tag, "weather is null!");
            return;
        }
        final String prefsKey = MyWidgetProvider.getPrefsName(context, id);
        prefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);

        final Calendar calendar = Calendar.getInstance();

        final SimpleDateFormat sdf_hours = new SimpleDateFormat("HH:mm", Locale.US);
        sdf_hours.setTimeZone(calendar.getTimeZone());
        // Sunrise and sunset are stored in seconds and multiplied by 1000 for Date; for example,
        // 3600 becomes 3,600,000 ms and is formatted in the device time zone.
        final String sunRise = sdf_hours.format(new Date(weather.location.getSunrise() * 1000));
        final String sunSet = sdf_hours.format(new Date(weather.location.getSunset() * 1000));
        final int weatherId = weather.currentCondition.getWeatherId();
        final boolean isDay;
        WidgetLogger.verbose(tag, "sunRise " + sunRise + " sunSet:" + sunSet + " wId:" + weatherId);
        // Day means strictly after sunrise and strictly before sunset. When cached data has no sun
        // times, both default to 0, so isDay is false and the night icon variant is used.
        isDay = calendar.getTime().after(new Date(weather.location.getSunrise() * 1000)) &&
                calendar.getTime().before(new Date(weather.location.getSunset() * 1000));
        final int hours = calendar.get(Calendar.HOUR_OF_DAY);
        final int minutes = calendar.get(Calendar.MINUTE);
        final RemoteViews views;
        String layout_color = "";
        final boolean showDateInLocation, showDescription, showCompassNotMinMax, showSunriseSunsetCombined;
        // A "layout" value stored with a non-string type throws ClassCastException, and the widget
        // then falls back to the black layout.
        try {
            layout_color = prefs.getString("layout", "black");
        } catch (final ClassCastException e) {
            WidgetLogger.error(tag, "ClassCastException while reading preferences for widget:" + id);
            e.printStackTrace();
            layout_color = "black";
        }

        // The flags per layout work as follows. showDateInLocation prefixes the date to the city
        // text instead of writing R.id.date. showDescription fills R.id.description.
        // showCompassNotMinMax puts wind, pressure and humidity into one scroller text.
        // showSunriseSunsetCombined puts both times into R.id.static_sunrise. An unknown value
        // gets the black layout with all flags false, unlike the "black" case.
        switch (layout_color) {
            case "black":
                views = new RemoteViews(context.getPackageName(), R.layout.black);
                showDateInLocation = true;
                showDescription = false;
                showCompassNotMinMax = true;
                showSunriseSunsetCombined = true;
                break;
            case "chrome":
                views = new RemoteViews(context.getPackageName(), R.layout.chrome);
                showDateInLocation = true;
                showDescription = true;
                showCompassNotMinMax = false;
                showSunriseSunsetCombined = true;
                break;
            case "flat":
                views = new RemoteViews(context.getPackageName(), R.layout.flat);
                showDateInLocation = true;
                showDescription = true;
                showCompassNotMinMax = false;
                showSunriseSunsetCombined = true;
                break;
            case "flat_mini":
                views = new RemoteViews(context.getPackageName(), R.layout.flat_mini);
                showDateInLocation = true;
                showDescription = true;
                showCompassNotMinMax = false;
                showSunriseSunsetCombined = true;
                break;
            case "silver":
                views = new RemoteViews(context.getPackageName(), R.layout.silver);
                showDateInLocation = true;
                showDescription = false;
                showCompassNotMinMax = true;
                showSunriseSunsetCombined = true;
                break;
            case "silverblack":
                views = new RemoteViews(context.getPackageName(), R.layout.silverblack);
                showDateInLocation = true;
                showDescription = false;
                showCompassNotMinMax = true;
                showSunriseSunsetCombined = true;
                break;
            case "blacksteal":
                views = new RemoteViews(context.getPackageName(), R.layout.blacksteal);
                showDateInLocation = true;
                showDescription = false;
                showCompassNotMinMax = true;
                showSunriseSunsetCombined = true;
                break;
            case "blackstealbig":
                views = new RemoteViews(context.getPackageName(), R.layout.blackstealbig);
                showDateInLocation = true;
                showDescription = false;
                showCompassNotMinMax = true;
                showSunriseSunsetCombined = true;
                break;
            case "blackstealbig_lord":
                views = new RemoteViews(context.getPackageName(), R.layout.blackstealbig_lord);
                showDateInLocation = true;
                showDescription = false;
                showCompassNotMinMax = true;
                showSunriseSunsetCombined = true;
                break;
            case "ballz_revolution":
                views = new RemoteViews(context.getPackageName(), R.layout.ballz_revolution);
                showDateInLocation = false;
                showDescription = false;
                showCompassNotMinMax = true;
                showSunriseSunsetCombined = true;
                break;
            case "main2":
                views = new RemoteViews(context.getPackageName(), R.layout.main2);
                showDateInLocation = false;
                showDescription = true;
                showCompassNotMinMax = false;
                showSunriseSunsetCombined = false;
                break;
            default:
                views = new RemoteViews(context.getPackageName(), R.layout.black);
                showDateInLocation = false;
                showDescription = false;
                showCompassNotMinMax = false;
                showSunriseSunsetCombined = false;
                break;
        }

        String locationText = "";
        // Both city and country must be present; otherwise the fixed "Location unset!" text is
        // shown.
        if (weather.location.getCity() != null && weather.location.getCountry() != null)
            locationText = weather.location.getCity() + ", " + weather.location.getCountry();
        else locationText = "Location unset!";

        final String dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(calendar.getTime());
        // With the flag set, the text becomes "<medium date> - City, Country"; otherwise the date
        // goes into its own view.
        if (showDateInLocation)
            locationText = dateStr + " - " + locationText;
        else views.setTextViewText(R.id.date, dateStr);

        //icons
        if (prefs.getString("weathericon", "").equals("openweather.org")) {
            views.setImageViewResource(R.id.weathericon, WeatherIcons.fromIconCode(weather.currentCondition.getIcon()));
        } else {
            views.setImageViewResource(R.id.weathericon, WeatherIcons.fromWeatherId(weatherId, isDay));
        }

        //time
        views.setTextViewText(R.id.time, "" + (hours < 10 ? "0" + hours : hours) + ":" + (minutes < 10 ? "0" + minutes : minutes));
        //location
        views.setTextViewText(R.id.cityname, "" + locationText);

        if (showDescription) {//get weather description
            views.setTextViewText(R.id.description, "" + weather.currentCondition.getDescr());
        }

        //Current Temp
        final boolean metric = prefs.getString("unit", "metric").equals("metric");
        // Metric is shown with one decimal and a dot separator (Locale.US), so 21.46 becomes
        // "21.5°"; Fahrenheit shows whatever Units.toFahrenheit returns.
        views.setTextViewText(R.id.temp, "" +
                (metric ? String.format(Locale.US, "%.1f", weather.temperature.getTemp()) : Units.toFahrenheit(weather.temperature.getTemp())) + "°");

        //Min and Max Temp
        final String min;
        final String max;
        if (metric) {
            // Metric min and max are rounded to whole degrees, so 3.5 becomes "4".
            min = "" + Math.round(weather.temperature.getMinTemp());
            max = "" + Math.round(weather.temperature.getMaxTemp());
        } else {
            min = "" + Units.toFahrenheit(weather.temperature.getMinTemp());
            max = "" + Units.toFahrenheit(weather.temperature.getMaxTemp());
        }

        final boolean windchill = prefs.getBoolean("showwindchilltemp", false);
        // Computed from the unconverted wind speed and temperature, so it does not depend on the
        // display units chosen later.
        final float wc = Units.windChill(weather.wind.getSpeed(), weather.temperature.getTemp());
        // With the wind-chill option on, the min–max text is replaced by a "feels like" value with
        // one decimal.
        if (windchill) {
            views.setTextViewText(R.id.tempminmax, "" + this.getString(R.string.feelslike) + " " +
                    String.format(Locale.US, "%.1f",
                            (metric ? wc : Units.toFahrenheit(wc))) + "°");
        } else {
            views.setTextViewText(R.id.tempminmax, "" + min + "° - " + max + "°");
        }

        //sunrise & sunset
        if (showSunriseSunsetCombined) {
            // Combined layouts show both times in one view, for example "06:12 - 20:45".
            views.setTextViewText(R.id.static_sunrise, "" + sunRise + " - " + sunSet);
        } else {
            views.setTextViewText(R.id.static_sunrise, "" + sunRise);
            views.setTextViewText(R.id.sunset, "" + sunSet);
        }

        //set wind and pressure and humidity text after widget
        final String windunit = prefs.getString("windspeedunit", this.getString(R.string.windspeedunitdefault));
        final float windspeed;
        //implement wind unit
        switch (windunit) {
            case "mph":
                windspeed = Units.msToMph(weather.wind.getSpeed());
                break;
            case "km/h":
                windspeed = Units.msToKmh(weather.wind.getSpeed());
                break;
            case "kn":
                windspeed = Units.msToKnots(weather.wind.getSpeed());
                break;
            default:
                windspeed = weather.wind.getSpeed();
                break;
        }

        if (!showCompassNotMinMax) {
            // The int casts truncate, so a pressure of 1013.7 is shown as "1013 hpa".
            views.setTextViewText(R.id.pressure, (int) weather.currentCondition.getPressure() + " hpa");
            views.setTextViewText(R.id.humidity, "" + (int) weather.currentCondition.getHumidity() + "%");
            views.setTextViewText(R.id.wind, String.format(Locale.US, "%.1f", windspeed) + " " + windunit);
        } else {
            // output for scroller
            final SimpleDateFormat tmp_sdf = new SimpleDateFormat("HH:mm", Locale.US);
            tmp_sdf.setTimeZone(calendar.getTimeZone());
            views.setTextViewText(R.id.scroller, "" + weather.currentCondition.getDescr() + " - " +
                    (windchill ? "" : "" + this.getString(R.string.feelslike) + ": " +
                            String.format(Locale.US, "%.1f", (metric ? wc : Units.toFahrenheit(wc)))
                            + "° - ") +
                    this.getString(R.string.wind) + ": " + String.format(Locale.US, "%.1f", windspeed) + " " + windunit + " - " +
                    this.getString(R.string.pressure) + ":" + (int) weather.currentCondition.getPressure() +
                    " hpa - " + this.getString(R.string.humidity) + ":" + (int) weather.currentCondition.getHumidity() +
                    "% - " + this.getString(R.string.data_calculation_time) + ": " +
                    tmp_sdf.format(new Date(prefs.getLong("dt", 0) * 1000)));
        }

        // Hit zone values "1" to "6" each spread the three actions (settings, forecast, alarm app)
        // over the time, icon and temperature views. For example, "1" puts settings on the time,
        // forecast on the icon and the alarm app on the temperature. Any other value attaches none
        // of them.
        final String clickaction = prefs.getString("hitzone", this.getString(R.string.hitzoneunitdefault));
        //set OnclickPendingIntent to null
        views.setOnClickPendingIntent(R.id.time, null);
        views.setOnClickPendingIntent(R.id.weathericon, null);
        views.setOnClickPendingIntent(R.id.temp, null);

        // Register the BTNCLICK intent on the view chosen by the hit zone
        final Intent tapintent = new Intent(context, SettingsActivity.class);
        tapintent.setAction("de.calvalio.weather.BTNCLICK");
        tapintent.putExtra("appWidgetId", id);
        // Using the widget id as request code keeps each widget's PendingIntent distinct, so
        // FLAG_UPDATE_CURRENT does not replace another widget's appWidgetId extra.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, id, tapintent, PendingIntent.FLAG_UPDATE_CURRENT);


        switch (clickaction) {
            case "1":
            case "2":
                views.setOnClickPendingIntent(R.id.time, pendingIntent);
                break;
            case "3":
            case "5":
                views.setOnClickPendingIntent(R.id.weathericon, pendingIntent);
                break;
            case "4":
            case "6":
                views.setOnClickPendingIntent(R.id.temp, pendingIntent);
                break;
        }

// Register the FORECAST intent on the view chosen by the hit zone
        final Intent forecastintent = new Intent(context, DialogActivity.class);
        forecastintent.setAction("de.calvalio.weather.FORECAST");
        // Falls back to "0" when no city has been chosen.
        forecastintent.putExtra("cityId", prefs.getString("cityId", "0"));
        final PendingIntent forecastpendingIntent = PendingIntent.getActivity(context, id, forecastintent, PendingIntent.FLAG_UPDATE_CURRENT);

        switch (clickaction) {
            case "1":
            case "6":
                views.setOnClickPendingIntent(R.id.weathericon, forecastpendingIntent);
                break;
            case "3":
            case "4":
                views.setOnClickPendingIntent(R.id.time, forecastpendingIntent);
                break;
            case "2":
            case "5":
                views.setOnClickPendingIntent(R.id.temp, forecastpendingIntent);
                break;
        }

        // search predefined alarmclock package
        if (prefs.getBoolean("launchappontemptap", false)) {
            final String[] alarmclocks = {"com.google.android.deskclock",
                    "com.android.deskclock",
                    "com.cyanogenmod.lockclock",
                    "com.oneplus.deskclock"};
            final PackageManager pm = context.getPackageManager();
            for (final String packagename : alarmclocks) {
                final Intent intent = pm.getLaunchIntentForPackage(packagename);
                if (intent == null) {
                    WidgetLogger.verbose(tag, "" + packagename + " package not found!");
                    continue;
                }

                intent.setAction("de.calvalio.weather.ALARMAPP");
                final PendingIntent alarmAppPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                switch (clickaction) {
                    case "2":
                    case "4":
                        views.setOnClickPendingIntent(R.id.weathericon, alarmAppPendingIntent);
                        break;
                    case "5":
                    case "6":
                        views.setOnClickPendingIntent(R.id.time, alarmAppPendingIntent);
                        break;
                    case "1":
                    case "3":
                        views.setOnClickPendingIntent(R.id.temp, alarmAppPendingIntent);
                        break;
                }
                WidgetLogger.verbose(tag, "" + packagename + " package found... set as pendingintent");
                break;
            }
        }


        //Send remoteviews
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // updateAppWidget replaces the widget's whole view with these RemoteViews, so anything not
        // set here is not carried over.
        appWidgetManager.updateAppWidget(id, views);
    }

    /**
     * Caches one widget's weather under the keys that loadWeatherFromPrefs reads back. It also
     * writes "savetime" in milliseconds for refreshWidget's age check and "dt" in seconds for the
     * scroller's data time. commit writes synchronously, and its result is only logged.
     */
    private void saveWeatherPrefs(final Weather weather, final int id) {
        if (weather == null) {
            WidgetLogger.error(tag, "weather is null!");
            return;
        }

        if (context == null) {
            WidgetLogger.error(tag, "mContext is null!");
            return;
        }

        final String prefsKey = MyWidgetProvider.getPrefsName(context, id);
        prefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);

        WidgetLogger.debug(tag, "try to save prefs: " + prefsKey);

        // Opened by the same name and mode as prefs, so it edits the same file.
        final SharedPreferences savew = getSharedPreferences(prefsKey, MODE_PRIVATE);
        final boolean saved = savew.edit()
                .putString("city", weather.location.getCity())
                .putString("country", weather.location.getCountry())
                .putString("desc", weather.currentCondition.getDescr())
                .putFloat("temp", weather.temperature.getTemp())
                .putFloat("tempmin", weather.temperature.getMinTemp())
                .putFloat("tempmax", weather.temperature.getMaxTemp())
                .putLong("sunrise", weather.location.getSunrise())
                .putLong("sunset", weather.location.getSunset())
                .putFloat("pressure", weather.currentCondition.getPressure())
                .putFloat("humidity", weather.currentCondition.getHumidity())
                .putFloat("wind", weather.wind.getSpeed())
                .putFloat("deg", weather.wind.getDeg())
                .putInt("clouds", weather.clouds.getPerc())
                .putInt("weatherId", weather.currentCondition.getWeatherId())
                .putString("icon", weather.currentCondition.getIcon())
                .putLong("savetime", new Date().getTime())
                // weatherlib 1.6.0 keeps no data time in Weather: the fetch time stands for it
                .putLong("dt", new Date().getTime() / 1000)
                .putFloat("visibility", weather.currentCondition.getVisibility())
                .commit();
        if (saved)
            WidgetLogger.debug(tag, "prefs saved!");
    }

    /**
     * Chooses between cache and network for one widget by the age of its saved data.
     */
    private void refreshWidget(final int id) {
        long savetime = 0;
        // check savetime of weather prefs
        final String prefsKey = MyWidgetProvider.getPrefsName(context, id);
        prefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        try {
            // A missing or wrongly typed "savetime" leaves 0, so the data counts as stale and a
            // fetch follows.
            savetime = prefs.getLong("savetime", 0);
        } catch (final ClassCastException e) {
            WidgetLogger.error(tag, "ClassCastException while reading savetime preferences for widget:" + id);
            e.printStackTrace();
        }
        // current weather is max 30min old
        if (new Date(savetime + (1000 * 60 * 30)).after(new Date())) {
            WidgetLogger.debug(tag, "pulling weatherdata from prefs for widget:" + id + " savetime:" + new Date(savetime + (1000 * 60 * 30)).toGMTString());
            final Weather weather_prefs = loadWeatherFromPrefs(id);
            updateWidget(id, weather_prefs);
        } else {//older than 30min - fetch new data
            fetchWeatherInfo(id);
        }
    }

    /**
     * Missing keys fall back to defaults: temperatures 273.0, and sunrise and sunset 0. A
     * ClassCastException partway through leaves the remaining fields at Weather's own values.
     */
    private Weather loadWeatherFromPrefs(final int id) {
        final String prefsKey = MyWidgetProvider.getPrefsName(context, id);
        prefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        // City is read in its own try, so a wrongly typed city value still lets the remaining
        // fields load, with the city left as "".
        String city = "";
        try {
            city = prefs.getString("city", "");
        } catch (final ClassCastException e) {
            WidgetLogger.error(tag, "ClassCastException while reading city preferences for widget:" + id);
            e.printStackTrace();
        }
        // A new Weather is built on every call and never null, so callers can safely overwrite its
        // description before drawing.
        final Weather weather = new Weather();
        try {
            weather.location.setCountry(prefs.getString("country", ""));
            weather.location.setCity(city);
            weather.currentCondition.setDescr(prefs.getString("desc", ""));
            weather.temperature.setTemp(prefs.getFloat("temp", 273.0f));
            weather.temperature.setMinTemp(prefs.getFloat("tempmin", 273.0f));
            weather.temperature.setMaxTemp(prefs.getFloat("tempmax", 273.0f));
            weather.location.setSunrise(prefs.getLong("sunrise", 0));
            weather.location.setSunset(prefs.getLong("sunset", 0));
            weather.currentCondition.setPressure(prefs.getFloat("pressure", 0.0f));
            weather.currentCondition.setHumidity(prefs.getFloat("humidity", 0.0f));
            weather.wind.setSpeed(prefs.getFloat("wind", 0.0f));
            weather.wind.setDeg(prefs.getFloat("deg", 0.0f));
            weather.clouds.setPerc(prefs.getInt("clouds", 0));
            weather.currentCondition.setIcon(prefs.getString("icon", ""));
            weather.currentCondition.setWeatherId(prefs.getInt("weatherId", 0));
            weather.currentCondition.setVisibility(prefs.getFloat("visibility", 0.0f));
        } catch (final ClassCastException e) {
            WidgetLogger.error(tag, "ClassCastException while reading preferences for widget:" + id);
            e.printStackTrace();
        }
        return weather;
    }

    /**
     * Check the network connection
     *
     * @return true if an active network is available
     */
    boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no default network exists, which counts as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

}
