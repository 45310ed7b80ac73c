/*
 * Application subclass that creates analytics trackers lazily, one per TrackerType, and caches
 * them in a map for the life of the process.
 */
package de.calvalio.weather;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsSampleApp extends Application {

  public static int sessionCount = 0;
	
  public enum TrackerType {
    APP_TRACKER,
    GLOBAL_TRACKER,
    ECOMMERCE_TRACKER
  };

  final HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

  /**
   * Synchronized so two threads asking for the same missing type cannot both create a tracker;
   * every type gets the same tracking id.
   */
  synchronized Tracker getTracker(TrackerType trackerId) {
    if (!trackers.containsKey(trackerId)) {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

      Tracker tracker = analytics.newTracker("UA-00000000-0");
      tracker.enableAdvertisingIdCollection(true);

      trackers.put(trackerId, tracker);
    }

	  return trackers.get(trackerId);
  }
}
