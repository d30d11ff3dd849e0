package weather;

import android.os.Parcel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The daily block of the forecast: its summary and icon, and one WeatherInfo per day.
 */
public class DailyInfo extends WeatherBase {
	public ArrayList<WeatherInfo> data = new ArrayList<WeatherInfo>();

	public DailyInfo(JSONObject jo) {
		super(jo);
		// A parse failure keeps the days read before it; a missing "data" array leaves the list
		// empty.
		try {
			JSONArray a = jo.getJSONArray("data");
			for (int i = 0; i < a.length(); i++)
				data.add(new WeatherInfo(a.getJSONObject(i)));
		} catch (Exception e) {
		}
	}

	// read parcel, in the order writeToParcel writes
	public DailyInfo(Parcel in) {
		super(in);
		// The count comes first, as writeToParcel puts it before the days.
		for (int n = in.readInt(); n > 0; n--)
			data.add(new WeatherInfo(in));
	}

	@Override
	public void addToList(ArrayList<String> list, String title) {
		super.addToList(list, title);
		for (WeatherInfo wi : data)
			wi.addToList(list, title + "\t");
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(data.size());
		for (WeatherInfo wi : data)
			wi.writeToParcel(out, flags);
	}
}
