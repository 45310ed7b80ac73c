/*
 * Shows one row per day of a weather forecast, filling each recycled row through a cached holder
 * of its child views. The constructor takes the day list and the temperature unit from the
 * forecast once, and getView reads both for every row. Each row's date comes from the current
 * clock and the row position, not from the forecast data, so the first row is always labelled as
 * the day after today. Rain is filled in separately because a day may carry no rain entry.
 */
package de.calvalio.weather.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.survivingwithandroid.weather.lib.model.BaseWeather;
import com.survivingwithandroid.weather.lib.model.DayForecast;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;

import de.calvalio.weather.R;
import de.calvalio.weather.WidgetLogger;
import de.calvalio.weather.util.WeatherIcons;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Adapter used to create the daily forecast rows
 *
 */
public class ForecastAdapter extends ArrayAdapter<DayForecast> {
    /**
     * Formats only the weekday in US English, so names are short English forms such as "Mon"
     * whatever the device language; one instance is shared by all adapters.
     */
    private static final SimpleDateFormat dayNameFormat = new SimpleDateFormat("E", Locale.US);
    /**
     * Uses the device's default locale and short date style, unlike the weekday name above.
     */
    private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    private final List<DayForecast> forecasts;
    private final Context context;

    /**
     * Taken once from the forecast, so every row shows the same temperature suffix.
     */
    private final BaseWeather.WeatherUnit unit;

    public ForecastAdapter(Context context, WeatherForecast forecast) {
        // The base adapter gets no items here; the row count and row data come from the forecasts
        // field instead.
        super(context, R.layout.row_forecast_layout);

        this.forecasts = forecast.getForecast();
        this.unit = forecast.getUnit();
        this.context = context;
    }

    /**
     * Must report the forecast list size because the base adapter's own item list is empty.
     */
    @Override
    public int getCount() {

        return this.forecasts.size();
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ForecastViewHolder forecastViewHolder;

        // Inflation and view lookups happen only for new rows; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_forecast_layout, parent, false);

            forecastViewHolder = new ForecastViewHolder();
            forecastViewHolder.dayName = (TextView) convertView.findViewById(R.id.dayName);
            forecastViewHolder.dayDate = (TextView) convertView.findViewById(R.id.dayDate);
            forecastViewHolder.dayIcon = (ImageView) convertView.findViewById(R.id.dayIcon);
            forecastViewHolder.dayTempMin = (TextView) convertView.findViewById(R.id.dayTempMin);
            forecastViewHolder.dayTempMax = (TextView) convertView.findViewById(R.id.dayTempMax);
            forecastViewHolder.dayCloud = (TextView) convertView.findViewById(R.id.dayCloud);
            forecastViewHolder.dayDescr = (TextView) convertView.findViewById(R.id.dayDescr);
            forecastViewHolder.dayRain = (TextView) convertView.findViewById(R.id.dayRain);

            convertView.setTag(forecastViewHolder);
        }
        else
        {
            forecastViewHolder = (ForecastViewHolder) convertView.getTag();
        }

        DayForecast forecast = this.forecasts.get(position);

        // The row date is today plus position + 1 days; on a Wednesday, position 0 shows Thursday
        // and position 2 shows Saturday.
        Date today = new Date();
        Calendar dayCal = new GregorianCalendar();
        dayCal.setTime(today);
        dayCal.add(Calendar.DATE, position + 1);

        forecastViewHolder.dayName.setText(dayNameFormat.format(dayCal.getTime()));
        forecastViewHolder.dayDate.setText(dateFormat.format(dayCal.getTime()));
        forecastViewHolder.dayIcon.setImageResource(WeatherIcons.getIconResource(forecast.weather.currentCondition.getIcon()));
        // Temperatures are rounded to the nearest whole number before the unit is appended, so a
        // minimum of 7.5 shows as 8 followed by the unit text.
        forecastViewHolder.dayTempMin.setText(Math.round(forecast.forecastTemp.min) + this.unit.tempUnit);
        forecastViewHolder.dayTempMax.setText(Math.round(forecast.forecastTemp.max) + this.unit.tempUnit);
        forecastViewHolder.dayCloud.setText(forecast.weather.clouds.getPerc() + "%");
        forecastViewHolder.dayDescr.setText(forecast.weather.currentCondition.getDescr());

        // Rain data can be missing or empty. Any throwable here is caught, the position is logged,
        // and the rain text is cleared so that a recycled row shows no other day's rain.
        try{
            float ammount = forecast.weather.rain[0].getAmmount();
            // The cast truncates toward zero, so 2.9 shows as "Rain:2" and 0.4 as "Rain:0".
            forecastViewHolder.dayRain.setText("Rain:" + String.valueOf((int) ammount));
        } catch (Throwable ex){
            WidgetLogger.info("", "getView - position:" + position);
            forecastViewHolder.dayRain.setText("");
        }

        return convertView;
    }

    /**
     * Caches a row's child views so that getView does not search the layout again each time the
     * row is reused.
     */
    static class ForecastViewHolder {
        TextView dayName;
        TextView dayDate;
        ImageView dayIcon;
        TextView dayTempMin;
        TextView dayTempMax;
        TextView dayCloud;
        TextView dayDescr;
        TextView dayRain;
    }
}
