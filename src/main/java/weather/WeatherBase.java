/*
 * Holds the summary text and icon name that a weather JSON object carries, and passes them between
 * components as a Parcelable. Subclasses get helpers that turn a seconds timestamp into a local
 * Calendar and format it; static unit conversions serve DegreeDrawer, and getDrawable maps the
 * icon name to a cached forecast picture.
 */
package weather;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import main.MyImageCache;

import org.json.JSONObject;

public class WeatherBase implements Parcelable {
	public String summary;
	public String icon;

	public WeatherBase(JSONObject jsonObject) {
		// A missing key leaves that field empty; an empty icon has no picture.
		try {
			summary = jsonObject.optString("summary");
			icon = jsonObject.optString("icon");
		} catch (Exception ex) {
		}
	}

	// read parcel, in the order writeToParcel writes
	protected WeatherBase(Parcel in) {
		summary = in.readString();
		icon = in.readString();
	}

	// name: key of a value in seconds since midnight GMT on Jan 1, 1970
	// return: Calendar local time
	protected Calendar getTime(JSONObject j, String name) {
		Calendar time = null;
		try {
			// Seconds times 1000 gives milliseconds: 86400 becomes 86,400,000. A missing or
			// non-numeric key throws and leaves time null, so callers must check for null.
			long millis = j.getLong(name) * 1000;
			time = new GregorianCalendar();
			time.setTimeInMillis(millis);
		} catch (Exception e) {
		}
		return time;

	}

	protected String formatTime(Calendar cal) {
		// HH is the 0-23 hour, so morning and evening times differ.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d HH:mm:ss");
		return sdf.format(cal.getTime());
	}

	public static int F2C(double tF) {
		// 212 °F gives (180 * 5) / 9 = 100; 50.5 gives 10.28, rounded to 10.
		return (int) Math.round(((tF - 32) * 5) / 9);
	}

	public static int mile2Km(double mile) {
		// Uses 1.6093 km per mile: 10 miles is 16.093, rounded to 16.
		return (int) Math.round(1.6093 * mile);
	}

	@Override
	public String toString() {
		String s = "";
		s += String.format("summary:%s, ", summary);
		s += String.format("icon:%s, ", icon);
		return s;
	}

	public void addToList(ArrayList<String> list, String title) {
		// Adds two lines, each starting with title: a title of "now " gives "now summary:..." and
		// "now icon:...".
		list.add(title + String.format("summary:%s", summary));
		list.add(title + String.format("icon:%s", icon));
	}

	@Override
	public int describeContents() {
		// 0 means no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match the Parcel constructor, which reads summary then icon.
		out.writeString(summary);
		out.writeString(icon);
	}

	public Drawable getDrawable() {
		Drawable d = null;
		// Names match case-insensitively; any other name, the empty string included, returns null,
		// so callers must handle a missing picture.
		if (icon.equalsIgnoreCase("rain")) {
			d = MyImageCache.getInstance().getForecastRainDrawable();
		} else if (icon.equalsIgnoreCase("partly-cloudy-day")) {
			d = MyImageCache.getInstance().getForecastPartlyCloudyDayDrawable();
		} else if (icon.equalsIgnoreCase("clear-day")) {
			d = MyImageCache.getInstance().getForecastClearDayDrawable();
		} else if (icon.equalsIgnoreCase("clear-night")) {
			d = MyImageCache.getInstance().getForecastClearNightDrawable();
		} else if (icon.equalsIgnoreCase("snow")) {
			d = MyImageCache.getInstance().getForecastSnowDrawable();
		} else if (icon.equalsIgnoreCase("sleet")) {
			d = MyImageCache.getInstance().getForecastSleetDrawable();
		} else if (icon.equalsIgnoreCase("wind")) {
			d = MyImageCache.getInstance().getForecastWindDrawable();
		} else if (icon.equalsIgnoreCase("fog")) {
			d = MyImageCache.getInstance().getForecastFogDrawable();
		} else if (icon.equalsIgnoreCase("cloudy")) {
			d = MyImageCache.getInstance().getForecastCloudyDrawable();
		} else if (icon.equalsIgnoreCase("partly-cloudy-night")) {
			d = MyImageCache.getInstance()
					.getForecastPartlyCloudyNightDrawable();
		} else if (icon.equalsIgnoreCase("hail")) {
			d = MyImageCache.getInstance().getForecastHailDrawable();
		} else if (icon.equalsIgnoreCase("thunderstorm")) {
			d = MyImageCache.getInstance().getForecastThunderStormDrawable();
		} else if (icon.equalsIgnoreCase("tornado")) {
			d = MyImageCache.getInstance().getForecastTornadoDrawable();
		}
		return d;
	}

}
