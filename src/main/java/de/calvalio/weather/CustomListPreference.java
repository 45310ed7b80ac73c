package de.calvalio.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import de.calvalio.weather.adapter.IconListAdapter;

/**
 * Selbst definierter ListPreference Dialog. Neben dem Entry Text wird
 * zusätzlich ein Icon angezeigt
 */
public class CustomListPreference extends ListPreference {

	private int[] drawableIds = null;

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// retrieve entries
		// (get values that are set in the attributes section inside the xml layout
		// AND retrieve attributes for CustomListPreference (set in attrs.xml)
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomListPreference);
		// entries is defined inside the androidXML. This returns the id of the entries
		int entries = typedArray.getResourceId(typedArray.getIndexCount() - 1, -1);
		String[] entryArray = context.getResources().getStringArray(entries);

		drawableIds = new int[entryArray.length];

		// now get the resource ids for the images from the filenames
		Resources resources = context.getResources();
		for (int i=0;i<entryArray.length;++i) {
			// The drawable name is the text between the last '/' and the last '.'. For example
			// "res/drawable/sunny.png" gives "sunny". An entry without a '.' makes substring
			// throw. An unknown name yields id 0.
			drawableIds[i] = resources.getIdentifier (entryArray[i].substring(entryArray[i].lastIndexOf('/')+1,entryArray[i].lastIndexOf('.')), "drawable", context.getPackageName());
		}

		// Cleanup typedArray
		typedArray.recycle();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		SharedPreferences settings = getSharedPreferences();
		// Falls back to "1" when nothing is stored. findIndexOfValue gives -1 for a value not in
		// the list.
		String currentValue = settings.getString(getKey(),"1");

		int currSelection = findIndexOfValue(currentValue);
		// drawableIds[i] is the icon for entry i, so the entries and their images must keep the
		// same order.
		builder.setAdapter(new IconListAdapter(this.getContext(), R.layout.listviewadapter, getEntries(), drawableIds, currSelection), this);
		super.onPrepareDialogBuilder(builder);
	}
}
