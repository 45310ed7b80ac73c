/*
 * Checked exception offering a no-argument and a message constructor.
 */
package de.calvalio.weather.util;

public class WeatherException extends Exception {
	public WeatherException() {
		super();
	}
	
	public WeatherException(String msg) {
		super(msg);
	}
}
