package de.calvalio.weather;

import android.app.Activity;
import android.os.Bundle;

/**
 * The settings of one widget, opened by a tap on the widget (extra appWidgetId). Hosts the
 * WeatherSettingsFragment and buys premium for it from the store.
 */
public class SettingsActivity extends Activity implements WeatherSettingsFragment.PurchaseListener {

	private final PremiumStore store = new PremiumStore();
	private WeatherSettingsFragment settingsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settingsFragment = new WeatherSettingsFragment();
		getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
		getFragmentManager().executePendingTransactions();

		if (store.ownsPremium())
			settingsFragment.removeAdBanner();
	}

	@Override
	public void onBuyPremium() {
		if (store.buyPremium(this))
			settingsFragment.removeAdBanner();
	}
}
