/*
 * Builds the preference row from the superclass layout and appends a banner ad view as its last
 * child. The banner gets its unit id from resources and the standard banner size, then loads a
 * request that registers two test devices.
 */
package de.calvalio.weather;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Preference, die ein Werbebanner unter ihrem Inhalt anzeigt.
 */
public class AdPreference extends Preference {

	public AdPreference(Context context) {
		super(context);
	}

	public AdPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The cast requires the preference to be shown from an Activity, and the row the superclass
	 * inflates must be a LinearLayout or the second cast fails.
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {
		//get Activity context
		Activity context = (Activity) getContext();

		//create AdView programmatically
		AdView adView = new AdView(context);

		//Add adView to the preference layout
		LinearLayout layout = (LinearLayout) super.onCreateView(parent);
		layout.addView(adView);


		//build the ad request
		AdRequest request =	new AdRequest.Builder()
				.addTestDevice("53BF4AC6CB91FE156E82306E1402F89B")
				.addTestDevice("852717A5DB1244E392ADADA12688F79E")
				.build();
		//Setting AdSize
		adView.setAdUnitId(context.getString(R.string.banner_ad_unit_id));
		adView.setAdSize(AdSize.BANNER);
		adView.loadAd(request);

		return layout;
	}

}
