/*
 * Settings screen for a single home-screen widget. It binds a preference hierarchy to that
 * widget's own preferences file, keeps each entry's summary in step with its stored value, and
 * asks MyWidgetProvider to redraw the widget after relevant changes. onAttach captures the host
 * activity and its PurchaseListener. onCreate reads the widget id, sets up the analytics tracker
 * and loads the preferences, and onResume and onPause register and unregister the change listener.
 * hasPremium, set by removeAdBanner, gates the layout choice and the purchase dialog.
 */
package de.calvalio.weather;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.ContextThemeWrapper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.provider.forecastio.ForecastIOWeatherProvider;
import com.survivingwithandroid.weather.lib.provider.openweathermap.OpenweathermapProvider;
import com.survivingwithandroid.weather.lib.provider.wunderground.WeatherUndergroundProvider;
import com.survivingwithandroid.weather.lib.provider.yahooweather.YahooWeatherProvider;

import java.util.Locale;

@TargetApi(11)
public class WeatherSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	private final String logTag = getClass().getSimpleName();
	/**
	 * The widget's preferences file. loadPrefs sets it, the weatherprovider case replaces it, and
	 * onResume reads it.
	 */
	private SharedPreferences prefs;
	/**
	 * Id of the widget being configured, read from the launching intent in onCreate; it may be
	 * INVALID_APPWIDGET_ID.
	 */
	private int appWidgetId;
	private Activity activity;
	/**
	 * Stays false until removeAdBanner runs. While false, non-default layouts are rejected and the
	 * premium link opens the purchase dialog.
	 */
	private boolean hasPremium = false;
	/**
	 * The host activity, set in onAttach; it receives the OK click of the purchase dialog.
	 */
	PurchaseListener purchaseListener;
	private Tracker tracker;
	public interface PurchaseListener {
		void onBuyPremium();
	}

	/**
	 * Binds the preference screen to the widget's own preferences file
	 * and fills in the summaries of the entries.
	 */
	@SuppressWarnings("deprecation")
	private SharedPreferences loadPrefs(int widgetId) {
		Context context = getActivity();
		if (context == null) {
			WidgetLogger.error(logTag, "getPrefsById: getActivity returned null!");
		}
		String prefsFileName = MyWidgetProvider.getPrefsName(context, widgetId);

		// The file name must be set before the XML is inflated, otherwise the entries would read
		// and write the default shared preferences instead of this widget's file.
		getPreferenceManager().setSharedPreferencesName(prefsFileName);
		addPreferencesFromResource(R.xml.preferences);
		WidgetLogger.debug(logTag, "getPrefsById - try to read prefs: " + prefsFileName);
		if (context != null) {
			prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
		} else {
			prefs = null;
		}

		final PreferenceScreen preferenceScreen = getPreferenceScreen();

		if (preferenceScreen == null) {
			WidgetLogger.error(logTag, "preferenceScreen is null!");
			return prefs;
		}

		ListPreference listPreference = (ListPreference) preferenceScreen.findPreference("layout");

		if (listPreference != null) {
			// A layout that was never chosen gets the first entry value, and only this filled-in
			// default is reported as a Layout event.
			if (listPreference.getValue() == null) {
				// to ensure we don't get a null value
				// set first value by default
				listPreference.setValue((String) listPreference.getEntryValues()[0]);
				WidgetLogger.verbose(logTag, "layout default set!");
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("Preferences").setAction("Layout")
						.setLabel((String) listPreference.getEntries()[0])
						.build());
			}
			// The summary shows the human-readable entry label, not the stored value.
			listPreference.setSummary(listPreference.getEntry());
		} else {
			WidgetLogger.error(logTag, "listPreference 'layout' is null");
		}

		listPreference = (ListPreference) preferenceScreen.findPreference("weathericon");
		if (listPreference != null) {
			if (listPreference.getValue() == null) {
				// to ensure we don't get a null value
				// set first value by default
				listPreference.setValue((String) listPreference.getEntryValues()[0]);
				WidgetLogger.verbose(logTag, "weathericon default set!");
			}
			CharSequence prefDesign = listPreference.getEntry();
			listPreference.setSummary(prefDesign);
			// Unlike the layout event, this Icon-Design event is sent on every load, not only when
			// the default was filled in. The tracker must already be assigned, which onCreate
			// ensures.
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Preferences").setAction("Icon-Design")
					.setLabel(prefDesign.toString())
					.build());
		}

		listPreference = (ListPreference) preferenceScreen.findPreference("language");
		if (listPreference != null) {
			// The language entry is defaulted when its value is empty, not when it is null.
			if (listPreference.getValue().length() == 0) {
				// set first value by default
				listPreference.setValue((String) listPreference.getEntryValues()[0]);
				WidgetLogger.verbose(logTag, "listPreference default set!");
			}
			listPreference.setSummary(listPreference.getEntry());
		} else {
			WidgetLogger.error(logTag, "listPreference is null");
		}

		Preference prefLocation = preferenceScreen.findPreference("location");
		if (prefLocation != null) {
			String cityName = prefs.getString("cityName", "");
			String countryName = prefs.getString("country", "");
			// Both parts must be non-empty here. City Berlin with an empty country yields the
			// no-location text, whereas onResume would show just Berlin.
			String location = (cityName.length() > 0 && countryName.length() > 0) ? cityName + ", " + countryName : "";
			if (location.length() > 0)
				prefLocation.setSummary(location);
			else
				prefLocation.setSummary(R.string.nolocation);
		} else {
			WidgetLogger.error(logTag, "prefLocation is null!");
		}

		Preference myPref = findPreference("location");
		if (myPref != null) {
			myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent myIntent = new Intent(getActivity().getApplicationContext(), SearchLocationActivity.class);
					myIntent.putExtra("appWidgetId", appWidgetId);
					startActivity(myIntent);
					// Returning true marks the click as consumed after the location search screen
					// is started with this widget's id.
					return true;
				}
			});
		}

		// The unit, wind speed, icon, provider and hit-zone entries only get their summaries
		// filled here; unset values are not defaulted.
		listPreference = (ListPreference) preferenceScreen.findPreference("unit");
		if (listPreference != null)
			listPreference.setSummary(listPreference.getEntry());
		else
			WidgetLogger.error(logTag, "preference unit is null!");

		listPreference = (ListPreference) preferenceScreen.findPreference("windspeedunit");
		if (listPreference != null)
			listPreference.setSummary(listPreference.getEntry());
		else
			WidgetLogger.error(logTag, "preference windspeedunit is null!");


		listPreference = (ListPreference) preferenceScreen.findPreference("weathericon");
		if (listPreference != null)
			listPreference.setSummary(listPreference.getEntry());
		else
			WidgetLogger.error(logTag, "preference weathericon is null!");

		listPreference = (ListPreference) preferenceScreen.findPreference("weatherprovider");
		if (listPreference != null)
			listPreference.setSummary(listPreference.getEntry());
		else
			WidgetLogger.error(logTag, "preference weatherprovider is null!");

		Preference premLink = findPreference("premiumlink");
		if (premLink != null) {
			premLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					WidgetLogger.info(logTag, "onPreferenceClick called!");
					boolean clickHandeled = false;
					// Only a user without premium gets the purchase dialog, whose OK button
					// forwards to the host activity. For premium users false is returned, leaving
					// the click to default preference handling.
					if (!hasPremium) {
						AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
						builder.setTitle(R.string.buypremium)
								.setIcon(R.mipmap.ic_launcher)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										purchaseListener.onBuyPremium();
									}
								})
								.setMessage(R.string.purchaseinfo);
						builder.show();
						clickHandeled = true;
					}
					return clickHandeled;
				}
			});
		} else {
			WidgetLogger.warning(logTag, "premLink was null!");
		}

		listPreference = (ListPreference) preferenceScreen.findPreference("hitzone");
		if (listPreference != null)
			listPreference.setSummary(listPreference.getEntry());
		else
			WidgetLogger.error(logTag, "preference hitzone is null!");

		return prefs;
	}

	/**
	 * Shows a one-button dialog. Nothing is shown until onAttach has stored the activity.
	 */
	private void showAlert(String message) {
		if (activity == null) {
			WidgetLogger.warning(logTag, "showAlert: mActivity is null!");
			return;
		}

		AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
		ad.setMessage(message);

		ad.setNeutralButton("OK", null);
		WidgetLogger.info(logTag, "Showing alert dialog: " + message);
		AlertDialog alert = ad.create();
		alert.show();
	}

	/**
	 * Both a missing extras bundle and a missing id yield AppWidgetManager.INVALID_APPWIDGET_ID.
	 * Callers then work with the prefs for that id.
	 */
	private int readWidgetId() {
		int myWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		// getActivity() is non-null here because onCreate, the only caller, runs after onAttach.
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			myWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (myWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
				WidgetLogger.error(logTag, "Invalid widget id! Id:" + myWidgetId);
		} else
			WidgetLogger.error(logTag, "Intent has no extras (for widgetID)");
		return myWidgetId;
	}

	// Menu handling of settings

	@SuppressWarnings("deprecation")
	protected void removeAdBanner() {
		// Below Honeycomb the method returns before hasPremium is set, so the layout check keeps
		// rejecting non-default layouts there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			WidgetLogger.info(logTag, "removeAdBannerFromMenu skipped... API to low:" + Build.VERSION.SDK_INT);
			return;
		}

		// hasPremium is set before the screen checks, so premium unlocks layouts even if the ad or
		// premium entries are missing.
		hasPremium = true;
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		if (preferenceScreen == null) {
			WidgetLogger.info(logTag, "removeAdBannerFromMenu: preferenceScreen is null!");
			return;
		}
		Preference adMenu = preferenceScreen.findPreference("ad");
		if (adMenu == null) {
			WidgetLogger.info(logTag, "removeAdBannerFromMenu: adEntry not found!");
			return;
		}
		preferenceScreen.removePreference(adMenu);

		// The premium group is removed only when both it and its link are found. If the ad entry
		// was missing, the method has already returned and the premium group stays on screen.
		Preference premLink = preferenceScreen.findPreference("premiumlink");
		PreferenceGroup premMenu = (PreferenceGroup) findPreference("premium");
		if (premMenu != null && premLink != null) {
			premMenu.removePreference(premLink);
			preferenceScreen.removePreference(premMenu);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		activity = getActivity();
		// activity is also kept for showAlert and onSharedPreferenceChanged, which do nothing
		// while it is null.
		try {
			purchaseListener = (PurchaseListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnCallBackListener");
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The widget id is read first because loadPrefs picks the preferences file from it.
		appWidgetId = readWidgetId();
		WidgetLogger.info(logTag, "onCreate - mAppWidgetId: " + appWidgetId);
		// Obtain the shared Tracker instance.
		AnalyticsSampleApp application = (AnalyticsSampleApp) getActivity().getApplication();
		// The tracker must be assigned before loadPrefs below, because loadPrefs sends analytics
		// events through it.
		tracker = application.getTracker(AnalyticsSampleApp.TrackerType.APP_TRACKER);
		tracker.enableAdvertisingIdCollection(true);
		tracker.setScreenName(logTag);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		// Loads the preferences of this widget.
		prefs = loadPrefs(appWidgetId);
	}

	@Override
	public void onPause() {
		WidgetLogger.info(logTag, "onPause - mAppWidgetId: " + appWidgetId);
		// Mirrors the registration in onResume. Changes made while paused are not handled here;
		// onResume refreshes the location summary instead.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		WidgetLogger.info(logTag, "onResume - mAppWidgetId: " + appWidgetId);
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Refresh the location summary from the stored city and country
		Preference prefLocation = getPreferenceScreen().findPreference("location");
		if (prefLocation != null) {
			// Unlike loadPrefs, the city alone is enough here: city Berlin with no country shows
			// Berlin, and when both are empty the no-location text is shown.
			String cityName = prefs.getString("cityName", "");
			String countryName = prefs.getString("country", "");
			String location = (cityName.length() > 0) ? cityName : "";
			location += (countryName.length() > 0) ? ", " + countryName : "";
			if (location.isEmpty())
				prefLocation.setSummary(R.string.nolocation);
			else
				prefLocation.setSummary(location);
		} else {
			WidgetLogger.error(logTag, "prefLocation is null!");
		}

		// savetime is zeroed before the update request, as the cityName, weatherprovider and
		// language cases also do. Every resume therefore requests a widget update, even when
		// nothing changed.
		prefs.edit().putLong("savetime", 0).apply();
		MyWidgetProvider.requestWidgetUpdate(getActivity(), appWidgetId);
	}

	@SuppressWarnings("deprecation")
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each handled key refreshes its summary and may set updateWidget, and one update request
		// is made at the end. Keys missing from the switch, and location, trigger no update.
		Preference changedPref = findPreference(key);
		boolean updateWidget = false;
		WidgetLogger.info(logTag, "onSharedPreferenceChanged... key:" + key);
		if (activity == null) {
			WidgetLogger.error(logTag, "mActivity is null!");
			return;
		}
		Context context = activity;
		switch (key) {
			case "layout":
				ListPreference prefLayout = (ListPreference) getPreferenceScreen().findPreference(key);
				String selectedLayoutID = sharedPreferences.getString(key, "N/A");
				if (prefLayout != null) {
					String layoutName = prefLayout.getEntry().toString();
					String defaultLayoutID = getString(R.string.widgetlayoutdefaultvalue);
					// Without premium, any layout other than R.string.widgetlayoutdefaultvalue
					// brings up an alert and the value is reset. setValue writes the default back,
					// which calls this listener again with the default id. That second pass takes
					// the else branch, which sets the summary and sends the Layout event.
					if (!hasPremium && !selectedLayoutID.equals(defaultLayoutID)) {
						showAlert(getString(R.string.requirespremium));
						prefLayout.setValue(defaultLayoutID);
						updateWidget = true;
						WidgetLogger.info(logTag, "No premium version - switched back to default layout!");
					} else {
						changedPref.setSummary(prefLayout.getEntry());
						updateWidget = true;
						tracker.send(new HitBuilders.EventBuilder()
								.setCategory("Preferences").setAction("Layout")
								.setLabel(layoutName)
								.build());
					}
				}
				break;
			case "cityName":
				Preference prefLocation = getPreferenceScreen().findPreference("location");
				if (prefLocation == null) {
					WidgetLogger.error(logTag, "location is null!");
					break;
				}
				// The summary shows only the city name, read from the widget's file, unlike the
				// city-and-country text set in loadPrefs and onResume.
				SharedPreferences widgetPrefs = context.getSharedPreferences(MyWidgetProvider.getPrefsName(context, appWidgetId), Context.MODE_PRIVATE);
				if (widgetPrefs == null) {
					WidgetLogger.error(logTag, "prefs is null!");
					break;
				}
				prefLocation.setSummary(widgetPrefs.getString("cityName", ""));
				updateWidget = true;
				widgetPrefs.edit().putLong("savetime", 0).apply();
				break;
			case "weatherprovider":
				WeatherConfig config = new WeatherConfig();
				String prefname = MyWidgetProvider.getPrefsName(activity, appWidgetId);
				// Reassigns the prefs field to the widget's file, the same file loadPrefs chose
				// for this widget id.
				prefs = activity.getSharedPreferences(prefname, Context.MODE_PRIVATE);
				String lang = prefs.getString("language", "en");
				// A language value of system maps to the device locale's language code, e.g. de on
				// a German-language device; a missing value defaults to en.
				if (lang.equals("system"))
					config.lang = Locale.getDefault().getLanguage();
				else
					config.lang = lang;

				config.ApiKey = "";
				ListPreference prefProvider = (ListPreference) getPreferenceScreen().findPreference(key);
				prefProvider.setSummary(prefProvider.getEntry());
				// The client comes from WeatherClientProvider's static singleton, so switching its
				// provider and config affects every caller that shares it.
				WeatherClient client = WeatherClientProvider.getInstance().getClient(activity);
				// Only the openweathermap and weatherunderground values set an API key.
				// yahooweather and forecastio keep the empty key set above, and an unmatched value
				// leaves the provider unchanged while the empty-key config is still applied.
				if (prefProvider.getValue().equals("openweathermap")) {
					client.setProvider(new OpenweathermapProvider());
					config.ApiKey = getString(R.string.apikey);
				} else if (prefProvider.getValue().equals("weatherunderground")) {

					client.setProvider(new WeatherUndergroundProvider());
					config.ApiKey = getString(R.string.apikey_wunderground);
				} else if (prefProvider.getValue().equals("yahooweather")) {

					client.setProvider(new YahooWeatherProvider());
				} else if (prefProvider.getValue().equals("forecastio")) {

					client.setProvider(new ForecastIOWeatherProvider());
				}
				WidgetLogger.warning(logTag, "key set:" + !config.ApiKey.isEmpty());
				// A provider change clears the stored cityId along with savetime, so no city id
				// stored before the switch carries over to the new provider.
				context.getSharedPreferences(prefname, Context.MODE_PRIVATE)
						.edit().putLong("savetime", 0)
						.putString("cityId", "")
						.apply();
				client.updateWeatherConfig(config);
				updateWidget = true;
				break;
			case "unit":
				WidgetLogger.info(logTag, "unit changed...");
				ListPreference prefUnit = (ListPreference) getPreferenceScreen().findPreference(key);
				if (prefUnit != null)
					prefUnit.setSummary(prefUnit.getEntry());
				else {
					WidgetLogger.error(logTag, "unit is null!");
					// A missing unit entry returns at once and skips the widget update, whereas
					// windspeedunit below only logs and then breaks.
					return;
				}
				updateWidget = true;
				break;
			case "windspeedunit":
				ListPreference prefSpeedUnit = (ListPreference) getPreferenceScreen().findPreference(key);
				if (prefSpeedUnit != null) {
					prefSpeedUnit.setSummary(prefSpeedUnit.getEntry());
					updateWidget = true;
				} else
					WidgetLogger.error(logTag, "preference windspeedunit is null!");
				break;
			case "showwindchilltemp":
				CheckBoxPreference prefShowWindchillTemp = (CheckBoxPreference) getPreferenceScreen().findPreference(key);
				if (prefShowWindchillTemp == null)
					WidgetLogger.error(logTag, "preference showwindchilltemp is null!");
				else
					updateWidget = true;
				break;
			case "launchappontemptap":
				updateWidget = true;
				break;
			case "location":
				WidgetLogger.info(logTag, "location changed...");
				break;
			case "weathericon":
				ListPreference prefWeatherIcon = (ListPreference) getPreferenceScreen().findPreference(key);
				if (prefWeatherIcon != null) {
					String iconName = prefWeatherIcon.getEntry().toString();
					prefWeatherIcon.setSummary(iconName);
					updateWidget = true;
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory("Preferences").setAction("Icon-Design")
							.setLabel(iconName)
							.build());
				}
				break;

			case "hitzone":
				ListPreference prefHitZone = (ListPreference) getPreferenceScreen().findPreference(key);
				prefHitZone.setSummary(prefHitZone.getEntry());
				updateWidget = true;
				break;

			case "language":
				ListPreference prefLanguage = (ListPreference) getPreferenceScreen().findPreference(key);
				prefLanguage.setSummary(prefLanguage.getEntry());
				// Changing the language zeroes savetime but leaves the client config alone; that
				// config is rebuilt only in the weatherprovider case.
				context.getSharedPreferences(MyWidgetProvider.getPrefsName(context, appWidgetId), Context.MODE_PRIVATE).edit().putLong("savetime", 0).apply();
				updateWidget = true;
				break;
		}
		// If the intent carried no widget id, the request is still made with INVALID_APPWIDGET_ID.
		if (updateWidget)
			MyWidgetProvider.requestWidgetUpdate(context, appWidgetId);
	}
}
