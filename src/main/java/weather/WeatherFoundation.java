/*
 * Holds one set of weather readings parsed from a JSON object, stores int values derived through
 * F2C for the temperature and dew-point fields, and can move between Android components as a
 * Parcelable. Parsing builds on WeatherBase: the base constructor reads its own keys first, then
 * this class reads its keys inside a single try block. toString and addToList render the same
 * fields, the first as one comma-separated string and the second as one list entry per field, both
 * after the base output. writeToParcel and the Parcel constructor must handle the fields in the
 * same order, base first, or every later value lands in the wrong field.
 */
package weather;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class WeatherFoundation extends WeatherBase implements Parcelable {
	
	
	/**
	 * Set from the "time" key through the inherited getTime helper, and carried through a Parcel
	 * as a Serializable.
	 */
	public Calendar time;
	public double precipIntensity;
	public double precipProbability;
	public String precipType;
	public double temperature;
	public int temperatureInC;
	public double apparentTemperature;
	public int apparentTemperatureInC;
	/**
	 * Read with getInt, which truncates a fractional JSON number, so 52.7 becomes 52 before F2C is
	 * applied.
	 */
	public int dewPoint;
	public int dewPointInC;
	public double humidity;
	public double windSpeed;
	public int windBearing;
	public double cloudCover;
	public double pressure;
	public double ozone;
	
	// read json
	public WeatherFoundation( JSONObject jo)
	{
		super(jo);
		// Any getDouble or getInt on an absent or non-numeric key throws, which skips every
		// assignment after it; those fields keep 0 or null and the error is only logged. The has
		// checks make precipType, temperature and apparentTemperature optional, so their absence
		// does not stop parsing, and the matching InC values then stay 0.
		try
		{
			time = getTime(jo, "time");
			precipIntensity = jo.getDouble("precipIntensity");
			precipProbability = jo.getDouble("precipProbability");
			
			if ( jo.has("precipType") )
				precipType = jo.getString("precipType");
			
			if ( jo.has("temperature") )
			{
				temperature = jo.getDouble("temperature");
				// Computed once and stored, so a later change to temperature does not update
				// temperatureInC.
				temperatureInC = F2C(temperature);
			}
			
			if ( jo.has("apparentTemperature") )
			{
				apparentTemperature = jo.getDouble("apparentTemperature");
				apparentTemperatureInC = F2C(apparentTemperature);
			}
			
			dewPoint = jo.getInt("dewPoint");
			dewPointInC = F2C(dewPoint);
			
			humidity = jo.getDouble("humidity");
			windSpeed = jo.getDouble("windSpeed");
			
			windBearing = jo.getInt("windBearing");
			
			cloudCover = jo.getDouble("cloudCover");
			pressure = jo.getDouble("pressure");
			ozone = jo.getDouble("ozone");
		}
		catch(Exception e)
		{
			Log.d("aaa", e.getMessage());
		}
	}
	@Override
	public String toString()
	{
		String s = "";
		s += super.toString();
		// Base fields come first; each pair ends with a comma and space except the final ozone
		// pair.
		s += String.format("time:%s, ", formatTime(time));
		s += String.format("precipIntensity:%.2f, ", precipIntensity);
		s += String.format("precipProbability:%.2f, ", precipProbability);
		s += String.format("precipType:%s, ", precipType);
		s += String.format("temperature:%.2f, ", temperature);
		s += String.format("temperatureInC:%d, ", temperatureInC);
		s += String.format("apparentTemperature:%.2f, ", apparentTemperature);
		s += String.format("apparentTemperatureInC:%d, ", apparentTemperatureInC);
		s += String.format("dewPoint:%d, ", dewPoint);
		s += String.format("humidity:%.2f, ", humidity);
		s += String.format("windSpeed:%.2f, ", windSpeed);
		s += String.format("windBearing:%d, ", windBearing);
		s += String.format("cloudCover:%.2f, ", cloudCover);
		s += String.format("pressure:%.2f, ", pressure);
		s += String.format("ozone:%.2f", ozone);
		return s;
	}
	
	@Override
	public void addToList(ArrayList<String> list, String prefixStr)
	{
		// Base entries are added first, then one entry per field here, each starting with
		// prefixStr.
		super.addToList(list, prefixStr);
		list.add(prefixStr + String.format("time:%s", formatTime(time)));
		list.add(prefixStr + String.format("precipIntensity:%.2f", precipIntensity));
		list.add(prefixStr + String.format("precipProbability:%.2f", precipProbability));
		list.add(prefixStr + String.format("precipType:%s", precipType));
		list.add(prefixStr + String.format("temperature:%.2f", temperature));
		list.add(prefixStr + String.format("temperatureInC:%d", temperatureInC));
		list.add(prefixStr + String.format("apparentTemperature:%.2f", apparentTemperature));
		list.add(prefixStr + String.format("apparentTemperatureInC:%d", apparentTemperatureInC));
		list.add(prefixStr + String.format("dewPoint:%d", dewPoint));
		list.add(prefixStr + String.format("humidity:%.2f", humidity));
		list.add(prefixStr + String.format("windSpeed:%.2f", windSpeed));
		list.add(prefixStr + String.format("windBearing:%d", windBearing));
		list.add(prefixStr + String.format("cloudCover:%.2f", cloudCover));
		list.add(prefixStr + String.format("pressure:%.2f", pressure));
		list.add(prefixStr + String.format("ozone:%.2f", ozone));
	}
	
	
	protected String getPrecipProbabilityText()
	{
		// Scales the probability by 100 and rounds, e.g. 0.375 gives 37.5, rounded to 38 and shown
		// as "38%"; the doubled percent sign prints a literal one.
		int rainP = (int)Math.round(precipProbability * 100);
		return String.format("%d%%", rainP);
	}

	
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////// Parcelable interface ///////////////////////////////
	@Override
	public int describeContents() {
		
		// 0 declares that no file descriptors are among the written values.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Base fields go first so the Parcel constructor, which calls super(in) before anything
		// else, reads them back in step.
		super.writeToParcel(dest, flags);
		dest.writeSerializable(time);
		dest.writeDouble(precipIntensity);
		dest.writeDouble(precipProbability);
		dest.writeString(precipType);
		dest.writeDouble(temperature);
		dest.writeInt(temperatureInC);

		dest.writeDouble(apparentTemperature);
		dest.writeInt(apparentTemperatureInC);
		// dewPointInC is not written; the reader works it out from dewPoint.
		dest.writeInt(dewPoint);
		
		dest.writeDouble(humidity);
		dest.writeDouble(windSpeed);
		dest.writeInt(windBearing);
		
		dest.writeDouble(cloudCover);
		dest.writeDouble(pressure);
		dest.writeDouble(ozone);
		
	}

	// read parcel, in the order writeToParcel writes
	protected WeatherFoundation(Parcel in)
	{
		super(in);
		time = (Calendar) in.readSerializable();
		precipIntensity = in.readDouble();
		precipProbability = in.readDouble();
		precipType = in.readString();
		temperature = in.readDouble();
		temperatureInC = in.readInt();
		apparentTemperature = in.readDouble();
		apparentTemperatureInC = in.readInt();
		dewPoint = in.readInt();
		dewPointInC = F2C(dewPoint);
		humidity = in.readDouble();
		windSpeed = in.readDouble();
		windBearing = in.readInt();
		cloudCover = in.readDouble();
		pressure = in.readDouble();
		ozone = in.readDouble();
	}

	/**
	 * Android looks up this static CREATOR to rebuild objects; it calls the Parcel constructor, so
	 * the read order there defines the format.
	 */
	public static final Parcelable.Creator<WeatherFoundation> CREATOR = new Parcelable.Creator<WeatherFoundation>() {
		@Override
		public WeatherFoundation createFromParcel(Parcel in) {
			return new WeatherFoundation(in);
		}

		@Override
		public WeatherFoundation[] newArray(int size) {
			return new WeatherFoundation[size];
		}
	};
}
