package weather;

import android.os.Parcel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hourly block of the forecast: its summary and icon, and one WeatherFoundation per hour.
 */
public class HourlyInfo extends WeatherBase {
	public ArrayList<WeatherFoundation> data = new ArrayList<WeatherFoundation>();

	public HourlyInfo(JSONObject jo) {
		super(jo);
		// A parse failure keeps the hours read before it; a missing "data" array leaves the list
		// empty.
		try {
			JSONArray a = jo.getJSONArray("data");
			for (int i = 0; i < a.length(); i++)
				data.add(new WeatherFoundation(a.getJSONObject(i)));
		} catch (Exception e) {
		}
	}

	// read parcel, in the order writeToParcel writes
	public HourlyInfo(Parcel in) {
		super(in);
		// The count comes first, as writeToParcel puts it before the hours.
		for (int n = in.readInt(); n > 0; n--)
			data.add(new WeatherFoundation(in));
	}

	@Override
	public void addToList(ArrayList<String> list, String title) {
		super.addToList(list, title);
		for (WeatherFoundation wf : data)
			wf.addToList(list, title + "\t");
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(data.size());
		for (WeatherFoundation wf : data)
			wf.writeToParcel(out, flags);
	}
}
