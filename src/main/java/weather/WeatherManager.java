/*
 * Decides when to fetch a forecast and returns the daily entry that matches a calendar date. It
 * keeps one parsed forecast in a static field shared with WeatherLayout and a copy in a text file
 * on external storage. getWeather checks how many minutes ago the file was written and how old the
 * parsed data is, then either answers from the cache or calls retrieveLocation. retrieveLocation
 * uses the last known location, or asks for a single fresh fix, and downloads on a worker thread
 * when the data is old or the place has changed. The status field records the step in progress,
 * and results that arrive later reach the caller only through OnRedrawListener.
 */
package weather;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import calendar.CalendarUtility;

import java.io.File;
import java.util.Calendar;

public class WeatherManager {
	public interface OnRedrawListener {
		public void onRedraw();
		public void onNoInternetConnection();
	}
	/**
	 * Static so the layout can read it without a manager instance; it is replaced as a whole when
	 * a download succeeds.
	 */
	private static WeatherObject weatherObject;
	private Context context;
	private String weatherPath;
	private OnRedrawListener listener;
	public final static int STATUS_NORMAL = 0;
	public final static int STATUS_DOWNLOADING = 1;
	public final static int STATUS_REQ_UPDATE = 2;
	public final static int STATUS_NO_PROVIDER = 3;
	public final static int STATUS_NO_CONNECTION = 4;
	/**
	 * Holds one of the STATUS_ constants. getWeather does nothing unless it is STATUS_NORMAL,
	 * apart from a retry allowed after STATUS_NO_PROVIDER when cycleFirst is true.
	 */
	public int status;
	
	@SuppressWarnings("serial")
	public static class NoProviderException extends Exception {
		public NoProviderException(String string) {
			super(string);
		}
	};
	
	@SuppressWarnings("serial")
	private class NoKnownLocationException extends Exception {
		public NoKnownLocationException(String string) {
			super(string);
		}
	};

	@SuppressWarnings("serial")
	private class NoInternetConnectionException extends Exception {
		public NoInternetConnectionException(String string) {
			super(string);
		}
	};

	public WeatherManager(Context context, OnRedrawListener l) {
		this.context = context;
		listener = l;
		// Cache directory on external storage; fileEffectiveTime creates it when it is absent.
		weatherPath = String.format("%s/download/p103/weather/", Environment.getExternalStorageDirectory().getPath());
	}

	// ===============================
	// main API
	// ===============================
	public WeatherInfo getWeather(Calendar cal, boolean cycleFirst, int[] error) throws NoProviderException {
		// Stays null when the answer is not ready yet or no day matches cal; error must have at
		// least one element, and error[0] may then hold STATUS_DOWNLOADING, STATUS_REQ_UPDATE or
		// STATUS_NO_CONNECTION.
		WeatherInfo ret = null;
		log(String.format("getWeather.status:%d", status));
		if (status == STATUS_NORMAL || (cycleFirst && STATUS_NO_PROVIDER == status)) {
			// Minutes since the file was written, or -1 if there is no file. With t=25 and data
			// parsed 4 minutes ago, the cache answers; with data parsed 12 minutes ago, the
			// location is checked again.
			int t = fileEffectiveTime();
			log(String.format("fileEffectiveTime:%d", t));
			if (t < 0) {
				// no file yet
				ret = retrieveLocation(cal, t, error);
			} else if (t < 10) {
				// file written less than 10 min ago.  no action
				ret = getWeatherInfo(getWeatherObject(), cal);
			} else if (t < 60) {
				// file written within the last hour.  check data
				int dataAge = dataEffectiveTime();
				log(String.format("dataEffectiveTime:%d", dataAge));
				if (dataAge < 0 || dataAge >= 10)
					// no data or data not fresher than in 10 min. retrieve location
					ret = retrieveLocation(cal, t, error);
				else
					ret = getWeatherInfo(getWeatherObject(), cal);
			} else {
				// no update for a long time.  retrieve location
				ret = retrieveLocation(cal, t, error);
			}
		}
		return ret;
	}

	/**
	 * Static access for WeatherLayout; null until a file load or a download has succeeded.
	 */
	public static WeatherObject getWeatherData() {
		return weatherObject;
	}

	// ===============================
	// internal operations
	// ===============================
	private WeatherInfo retrieveLocation(Calendar cal, int time, int[] error) throws NoProviderException {
		// Returns a day only when the cached data is kept. After starting a download or a fix
		// request it returns null, and the result comes later through the listener.
		WeatherInfo ret = null;
		LocationManager lm = null;
		log(String.format("retrieveLocation.time:%d", time));
		try {
			lm = (LocationManager)context.getSystemService(android.content.Context.LOCATION_SERVICE);
			// The location arrives as strings and is parsed back here. NoProviderException goes to
			// the caller; NoKnownLocationException is handled below by asking for a fresh fix.
			String loc[] = getLastKnownLocation(lm);
			double latitude = Double.parseDouble(loc[0]);
			double longitude = Double.parseDouble(loc[1]);
			// Forces a download when there is no file or it is over 60 minutes old. At exactly 60
			// minutes, and for every call from the 10-to-59-minute branch, only a change of place
			// triggers one.
			if (time < 0 || time > 60) {
				error[0] = STATUS_DOWNLOADING;
				downloadWeatherData(latitude, longitude, error);
			} else if (isLocationChanged(latitude, longitude)) {
				error[0] = STATUS_DOWNLOADING;
				downloadWeatherData(latitude, longitude, error);
			} else {
				ret = getWeatherInfo(getWeatherObject(), cal);
			}
		} catch (NoInternetConnectionException e) {
			if (listener != null)
				listener.onNoInternetConnection();
		} catch (NoKnownLocationException e) {
			error[0] = STATUS_REQ_UPDATE;
			// lm is set by this point, because the exception is thrown only after getSystemService
			// has returned.
			requestLocationUpdate(lm, cal, time);
		}
		return ret;
	}

	/**
	 * Prefers the network provider over GPS, and returns latitude, longitude and the provider name
	 * in that order.
	 */
	private String[] getLastKnownLocation(LocationManager lm) throws NoProviderException, NoKnownLocationException {
		String ret[] = new String[] { "0", "0", "" };
		log("getLastKnownLocation");
		String provider = null;
		if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			provider = LocationManager.NETWORK_PROVIDER;
		else if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			provider = LocationManager.GPS_PROVIDER;
		if (provider == null) {
			log("no provider");
			// After this, getWeather calls do nothing unless cycleFirst is true.
			status = STATUS_NO_PROVIDER;
			throw new NoProviderException("no provider");
		}
		ret[2] = provider;
		Location loc = lm.getLastKnownLocation(provider);
		if (loc == null) {
			log("no known location");
			throw new NoKnownLocationException("no known location");
		}
		ret[0] = Double.toString(loc.getLatitude());
		ret[1] = Double.toString(loc.getLongitude());
		return ret;
	}

	private void requestLocationUpdate(LocationManager lm, final Calendar cal, final int time) {
		log(String.format("requestLocationUpdate.time:%d", time));
		// no provider is given here; it is chosen from the requested criteria
		Criteria criteria = new Criteria();
		// Asks for a precise fix; the callback then repeats the download-or-cache choice of
		// retrieveLocation with the same time value.
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		status = STATUS_REQ_UPDATE;
		// Callbacks come on the main looper: the calling thread (often a flip thread) may have
		// none. error is passed as null because the original call has already returned.
		lm.requestSingleUpdate(criteria, new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				try {
					if (time < 0 || time > 60)
						downloadWeatherData(latitude, longitude, null);
					else if (isLocationChanged(latitude, longitude))
						downloadWeatherData(latitude, longitude, null);
					else {
						// Loads the file into the static cache if needed so the redraw finds data;
						// status goes back to normal here because no download follows.
						getWeatherObject();
						status = STATUS_NORMAL;
						if (listener != null)
							listener.onRedraw();
					}
				} catch (NoInternetConnectionException e) {
					if (listener != null)
						listener.onNoInternetConnection();
				}
			}
			@Override public void onProviderDisabled(String provider) {}
			@Override public void onProviderEnabled(String provider) {}
			@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
		}, Looper.getMainLooper());
	}

	/**
	 * Returns once the download thread starts. The data and file are updated in onComplete on
	 * that worker thread, which posts the listener call to the UI thread.
	 */
	private void downloadWeatherData(double latitude, double longitude, int[] error) throws NoInternetConnectionException {
		log("downloadWeatherData");
		// Set before the connectivity check, so getWeather calls skip their work until this
		// attempt ends.
		status = STATUS_DOWNLOADING;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// A null active network counts as no connection; status and error[0] record it, and the
		// caller's catch notifies the listener.
		if (cm.getActiveNetworkInfo() == null) {
			status = STATUS_NO_CONNECTION;
			if (error != null)
				error[0] = STATUS_NO_CONNECTION;
			throw new NoInternetConnectionException("no internet connection");
		}
		
		try {			
			// Geocoded on the calling thread before the worker starts. It may be null, and then
			// the saved object has no place names.
			final Address address = coordinateToAddress(latitude, longitude);
			new Thread(new WeatherTask(latitude, longitude, new WeatherTask.OnCompleteListener() {
				@Override
				public void onComplete(String result, boolean succeeded) {
					log("download complete");
					// A failed download keeps the cached data and file, and like no connection is not
					// retried until the view is built again.
					if (succeeded) {
						weatherObject = new WeatherObject(address, result);
						weatherObject.writeToFile(context, getWeatherFilePath());				
					}
					status = succeeded ? STATUS_NORMAL : STATUS_NO_CONNECTION;
					if (listener != null)
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override public void run() { listener.onRedraw(); }
						});
				}
			})).start();
		} catch (Exception e) {
			e.printStackTrace();
			// Resets status when starting the download fails, so getWeather is not left blocked.
			status = STATUS_NORMAL;
		}
	}
		
	/**
	 * Compares only the admin area and locality names, not the coordinates. It reports a change
	 * when there is no data or the geocoder fails or finds no admin area.
	 */
	private boolean isLocationChanged(double latitude, double longitude) {
		// Starts as changed, so missing cached data counts as a new place.
		boolean ret = true;
		log("isLocationChanged");
		if (getWeatherObject() != null) {
			Address address = coordinateToAddress(latitude, longitude);
			if (address != null && address.getAdminArea() != null && address.getAdminArea().equalsIgnoreCase(weatherObject.adminArea)) {
				// When no locality was saved, a matching admin area alone counts as the same
				// place.
				if (weatherObject.locality == null) {
					ret = false;
				} else if (weatherObject.locality.equalsIgnoreCase(address.getLocality())) {
					ret = false;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Minutes since the cached object was parsed, or -1 if nothing is cached; an object just
	 * loaded from the file counts as fresh.
	 */
	private int dataEffectiveTime() {
		int ret = -1;
		if (weatherObject != null) {
			ret = (int)((System.currentTimeMillis() - weatherObject.lastAccessTime) / 60000);
		}
		return ret;
	}
	
	/**
	 * Whole minutes rounded down: a file written 9 minutes 59 seconds ago gives 9.
	 */
	private int fileEffectiveTime() {
		int ret = -1;
		createDirectory();
		File f = new File(getWeatherFilePath());
		if (f.exists()) {
			ret = (int)((System.currentTimeMillis() - f.lastModified()) / 60000);
			log(String.format("dataEffectiveTime:", ret));
		}
		return ret;
	}

	/**
	 * Scans the daily entries and returns the first one on the same calendar date as cal, or null
	 * if none matches.
	 */
	private WeatherInfo getWeatherInfo(WeatherObject wo, Calendar cal) {
		log("getWeatherInfo");
		WeatherInfo ret = null;
		for (WeatherInfo wi: wo.dailyInfo.data) {
			if (CalendarUtility.isSameDate(wi.time, cal)) {
				ret = wi;
				break;
			}
		}
		return ret;
	}

	
	private String getWeatherFilePath() {
		return weatherPath + "weather.txt";
	}

	private void createDirectory() {
		File f = new File(weatherPath);
		if (!f.exists()) {
			f.mkdirs();
		}
	}	
	
	private Address coordinateToAddress(double latitude, double longitude) {
		Address ret = null;
		Geocoder geo = new Geocoder(context);
		try {
			// Asks for at most one result; an empty list or a geocoder error lands in the catch
			// and leaves the address null.
			ret = geo.getFromLocation(latitude, longitude, 1).get(0);
		} catch (Exception e) {}
		return ret;
	}

	/**
	 * Fills the static cache from the file on first use; it stays null if the file is missing or
	 * cannot be parsed.
	 */
	private WeatherObject getWeatherObject() {
		if (weatherObject == null)
			weatherObject = WeatherObject.loadFromFile(context, getWeatherFilePath());
		return weatherObject;
	}

	/**
	 * Returns "admin area, locality", only the admin area when locality is null, or null when
	 * nothing is cached.
	 */
	public static String getAddressText() {
		String ret = null;
		if (weatherObject != null) {
			if (weatherObject.locality == null)
				ret = weatherObject.adminArea;
			else
				ret = String.format("%s, %s", weatherObject.adminArea, weatherObject.locality);
		}
		return ret;
	}

	private void log(String s) {
		Log.d("weather", s);
	}
}
