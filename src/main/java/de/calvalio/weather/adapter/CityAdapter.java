package de.calvalio.weather.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.survivingwithandroid.weather.lib.model.City;

import de.calvalio.weather.R;

import java.util.List;

/**
 * Adapter used to list cities
 *
 */
public class CityAdapter extends ArrayAdapter {
	/**
	 * Rows, count and ids all read this field, so it decides what the list shows.
	 */
	private List<City> cities;
        private final Context context;
	
	public CityAdapter(Context context, List<City> values) {
		super(context, R.layout.row_city_layout, values);
		this.cities = values; 
                this.context = context;
	}

	public City getCity(int pos) {
		return cities.get(pos);
	}

	/**
	 * Swaps the list that count, items and rows read; the view shows it on its next redraw.
	 */
	public void setCities(List<City> cities) {
		this.cities = cities;
	}

	@Override
	public int getCount() {
		return cities.size();
	}

	@Override
	public Object getItem(int pos) {
		return getCity(pos);
	}

	/**
	 * The id comes from the city id's hash, so a row keeps its id when the list is reordered.
	 */
	@Override
	public long getItemId(int pos) {
		return cities.get(pos).getId().hashCode();
	}


	@SuppressLint("SetTextI18n")
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// First let's verify the convertView is not null
		if (convertView == null) {
			// This a new view we inflate the new layout
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Rows show name and country joined by a bare comma, e.g. "Berlin,DE".
			convertView = inflater.inflate(R.layout.row_city_layout, parent, false);
		}
		// Now we can fill the layout with the right values
		City city = cities.get(pos);
		
		((TextView) convertView.findViewById(R.id.cityName)).setText(city.getName() + "," + city.getCountry());
		return convertView;
	}

    
}
