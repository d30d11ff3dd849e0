/*
 * Parses one forecast JSON text into public fields for current, hourly and daily data. It keeps
 * the parsed JSONObject so the text can be written back to a file, and adds the admin area and
 * locality names to it so they survive a save and reload. It can also be sent through a Parcel
 * field by field, with the nested parts parcelling themselves in the same order.
 */
package weather;

import android.content.Context;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WeatherObject implements Parcelable {
	private final String K_ADMIN_AREA = "admin area";
	private final String K_LOCALITY = "locality";
	/**
	 * The parsed forecast plus the place-name keys; writeToFile saves exactly this.
	 */
	private JSONObject json;

	/**
	 * Wall-clock milliseconds of the last parse, which WeatherManager uses to judge how old the
	 * data is.
	 */
	public long lastAccessTime;
	public double latitude;
	public double longitude;
	public WeatherFoundation currently;
	public HourlyInfo hourlyInfo;
	public DailyInfo dailyInfo;
	public String adminArea; // name of state
	public String locality;  // name of city
	public String timeZone;
	public int offset;

	/**
	 * address is null when the geocoder found no place; the place names then stay null.
	 */
	public WeatherObject(Address address, String jsonText) {
		adminArea = address == null ? null : address.getAdminArea();
		locality = address == null ? null : address.getLocality();
		init(jsonText);
		try {
			// Stores the names in the JSON so a reload through the text-only constructor can read
			// them back.
			json.put(K_ADMIN_AREA, adminArea);
			json.put(K_LOCALITY, locality);
		} catch (Exception e) {}
	}

	public WeatherObject(String jsonText) {
		init(jsonText);
		try {
			// A missing or unreadable name ends the block: if admin area fails, locality is not
			// read either, and both stay null.
			adminArea = json.getString(K_ADMIN_AREA);
			locality = json.getString(K_LOCALITY);
		} catch (Exception e) {}
	}

	/**
	 * lastAccessTime is set on every parse, file load included. A text that is not a whole
	 * forecast throws, so no object is made with missing parts.
	 */
	private void init(String jsonText) {
		lastAccessTime = System.currentTimeMillis();
		try {
			json = new JSONObject(jsonText);
			latitude = json.getDouble("latitude");
			longitude = json.getDouble("longitude");
			timeZone = json.getString("timezone");
			offset = json.getInt("offset");
			currently = new WeatherFoundation(json.getJSONObject("currently"));
			hourlyInfo = new HourlyInfo(json.getJSONObject("hourly"));
			dailyInfo = new DailyInfo(json.getJSONObject("daily"));
		} catch (Exception e) {
			// Any missing key or bad value becomes an unchecked IllegalArgumentException, which
			// loadFromFile catches.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Text dump with one line per top-level field, and each nested part indented by two tabs.
	 */
	public List<String> toList() {
		ArrayList<String> lines = new ArrayList<String>();
		lines.add(String.format("latitude:%.4f", latitude));
		lines.add(String.format("longitude:%.4f", longitude));
		lines.add(String.format("timeZone:%s", timeZone));
		lines.add(String.format("offset:%d", offset));
		lines.add("currently");
		currently.addToList(lines, "\t\t");
		lines.add("hourlyInfo");
		hourlyInfo.addToList(lines, "\t\t");
		lines.add("dailyInfo");
		dailyInfo.addToList(lines, "\t\t");
		return lines;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The private Parcel constructor must read fields in exactly this order.
		dest.writeString(adminArea);
		dest.writeString(locality);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(timeZone);
		dest.writeInt(offset);
		currently.writeToParcel(dest, flags);
		hourlyInfo.writeToParcel(dest, flags);
		dailyInfo.writeToParcel(dest, flags);
	}

	// read parcel, in the order writeToParcel writes; the JSON is not parcelled, so writeToFile
	// can't save an object read back
	private WeatherObject(Parcel in) {
		adminArea = in.readString();
		locality = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		timeZone = in.readString();
		offset = in.readInt();
		currently = new WeatherFoundation(in);
		hourlyInfo = new HourlyInfo(in);
		dailyInfo = new DailyInfo(in);
	}

	public static final Parcelable.Creator<WeatherObject> CREATOR = new Parcelable.Creator<WeatherObject>() {
		@Override
		public WeatherObject createFromParcel(Parcel in) {
			return new WeatherObject(in);
		}

		@Override
		public WeatherObject[] newArray(int size) {
			return new WeatherObject[size];
		}
	};
	
	/**
	 * Overwrites the file with the JSON text; errors are only printed, so the caller is not told
	 * when a write fails.
	 */
	public void writeToFile(Context context, String fileName) {
		try {
			FileWriter writer = new FileWriter(new File(fileName));
			writer.write(json.toString());
			writer.flush();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole file in 8192-character chunks until read returns -1, then parses it; returns
	 * null if the file is missing, unreadable or not a complete forecast.
	 */
	public static WeatherObject loadFromFile(Context context, String fileName) {
		WeatherObject wo = null;
		String text = "";
		char buf[] = new char[8192];
		int count;
		try {
			FileReader reader = new FileReader(new File(fileName));
			while ((count = reader.read(buf)) >= 0)
				text += new String(buf, 0, count);
			reader.close();
			wo = new WeatherObject(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return wo;
	}
}
