/*
 * Extends the weather readings with minimum and maximum values and their times, sun times and moon
 * phase, and draws one entry into a calendar month cell or week cell on a Canvas. The JSON
 * constructor runs the base parse and then its own, and the Parcel path writes and reads the extra
 * fields after the base ones in the same order. Both draw methods do nothing unless getDrawable
 * returns a drawable; otherwise they lazily create helper views kept in fields, derive rectangles
 * from the cell size and orientation, and draw icon, temperature range, wind and rain chance in
 * turn. The helper views are not parcelled, so a copy rebuilt from a Parcel creates its own on
 * first draw.
 */
package weather;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.telrivo.p103_2.R;

import java.util.Calendar;

import main.MyDimension;
import main.MyImageCache;

import org.json.JSONObject;

public class WeatherInfo extends WeatherFoundation implements Parcelable
{

    public Calendar sunriseTime;
    public Calendar sunsetTime;
    public double moonPhase;
    public double precipIntensityMax;
    public Calendar precipIntensityMaxTime;
    public double temperatureMin;
    public int temperatureMinInC;
    public Calendar temperatureMinTime;

    public double temperatureMax;
    public int temperatureMaxInC;
    public Calendar temperatureMaxTime;

    public double apparentTemperatureMin;
    public Calendar apparentTemperatureMinTime;

    public double apparentTemperatureMax;
    public Calendar apparentTemperatureMaxTime;

/**
 * Supplies the formatted temperature text and the wind speed with its unit for both draw methods.
 */
private DegreeDrawer degreeDrawer;
private TemperatureView tempView;
private ImageTextView imageText;

private WindView windView;
	// read json
	public WeatherInfo( JSONObject jo)
	{
		// The base constructor catches and logs its own failures, so a failure there does not
		// prevent this constructor from trying its keys.
		super(jo);
		
		// The first missing key ends parsing and the remaining fields keep their defaults, so the
		// entry gets no icon and the cells do not draw it.
		try
		{
			sunriseTime = getTime(jo, "sunriseTime");
			sunsetTime = getTime(jo, "sunsetTime");
			
			moonPhase = jo.getDouble("moonPhase");
			precipIntensityMax = jo.getDouble("precipIntensityMax");
			precipIntensityMaxTime = getTime(jo, "precipIntensityMaxTime");
			
			
			temperatureMin = jo.getDouble("temperatureMin");
			// Converted once here; the Parcel path carries these int values rather than
			// recomputing them.
			temperatureMinInC = F2C(temperatureMin);
			temperatureMinTime = getTime(jo, "temperatureMinTime");
			
			temperatureMax = jo.getDouble("temperatureMax");
			temperatureMaxInC = F2C(temperatureMax);
			temperatureMaxTime = getTime(jo, "temperatureMaxTime");
			
			apparentTemperatureMin = jo.getDouble("apparentTemperatureMin");
			apparentTemperatureMinTime = getTime(jo, "apparentTemperatureMinTime");
			
			apparentTemperatureMax = jo.getDouble("apparentTemperatureMax");
			apparentTemperatureMaxTime = getTime(jo, "apparentTemperatureMaxTime");
		}
		catch(Exception e)
		{
			icon = "";
		}
	}

	@Override
	public String toString()
	{
		String s = "";
		s += super.toString();
		s += String.format("sunriseTime:%s, ", formatTime(sunriseTime));
		s += String.format("sunsetTime:%s, ", formatTime(sunsetTime));
		
		s += String.format("moonPhase:%.2f, ", moonPhase);
		s += String.format("precipIntensityMax:%.2f, ", precipIntensityMax);
		s += String.format("precipIntensityMaxTime:%s, ", formatTime(precipIntensityMaxTime));
		s += String.format("temperatureMin:%.2f, ", temperatureMin);
		s += String.format("temperatureMinTime:%s, ", formatTime(temperatureMinTime));
		
		s += String.format("temperatureMax:%.2f, ", temperatureMax);
		s += String.format("temperatureMaxTime:%s, ", formatTime(temperatureMaxTime));
		s += String.format("apparentTemperatureMin:%.2f, ", apparentTemperatureMin);
		
		s += String.format("apparentTemperatureMinTime:%s, ", formatTime(apparentTemperatureMinTime));
		s += String.format("apparentTemperatureMax:%.2f, ", apparentTemperatureMax);
		s += String.format("apparentTemperatureMaxTime:%s", formatTime(apparentTemperatureMaxTime));

		return s;
	}

	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////// Parcelable interface ///////////////////////////////
	@Override
	public int describeContents() {
		
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Base fields go first; the Parcel constructor calls super(in) before reading these in the
		// same sequence.
		super.writeToParcel(dest, flags);
		
		dest.writeSerializable(sunriseTime);
		dest.writeSerializable(sunsetTime);
		dest.writeDouble(moonPhase);
		dest.writeDouble(precipIntensityMax);
		dest.writeSerializable(precipIntensityMaxTime);
		dest.writeDouble(temperatureMin);
		dest.writeInt(temperatureMinInC);
		dest.writeSerializable(temperatureMinTime);
		dest.writeDouble(temperatureMax);
		dest.writeInt(temperatureMaxInC);
		dest.writeSerializable(temperatureMaxTime);
		dest.writeDouble(apparentTemperatureMin);
		dest.writeSerializable(apparentTemperatureMinTime);
		dest.writeDouble(apparentTemperatureMax);
		dest.writeSerializable(apparentTemperatureMaxTime);
		
		
	}

	// read parcel, in the order writeToParcel writes
	protected WeatherInfo(Parcel in)
	{
		super(in);
		sunriseTime = (Calendar) in.readSerializable();
		sunsetTime = (Calendar) in.readSerializable();
		moonPhase = in.readDouble();
		precipIntensityMax = in.readDouble();
		precipIntensityMaxTime = (Calendar) in.readSerializable();
		temperatureMin = in.readDouble();
		temperatureMinInC = in.readInt();
		temperatureMinTime = (Calendar) in.readSerializable();
		temperatureMax = in.readDouble();
		temperatureMaxInC = in.readInt();
		temperatureMaxTime = (Calendar) in.readSerializable();
		apparentTemperatureMin = in.readDouble();
		apparentTemperatureMinTime = (Calendar) in.readSerializable();
		apparentTemperatureMax = in.readDouble();
		apparentTemperatureMaxTime = (Calendar) in.readSerializable();
	}

	/**
	 * Rebuilds a WeatherInfo through its own Parcel constructor, so unparceling yields this type
	 * with the extra fields.
	 */
	public static final Parcelable.Creator<WeatherInfo> CREATOR = new Parcelable.Creator<WeatherInfo>() {
		@Override
		public WeatherInfo createFromParcel(Parcel in) {
			return new WeatherInfo(in);
		}

		@Override
		public WeatherInfo[] newArray(int size) {
			return new WeatherInfo[size];
		}
	};

	
	
	
	
	/**
	 * Draws the entry icon across the whole cell, then the min/max temperature strip along the
	 * bottom, then the umbrella with rain chance in a square at the top-left corner, each later
	 * layer painting over the earlier ones. Nothing is drawn when getDrawable returns null.
	 */
	public void drawMonthCell(Context context, Canvas canvas, Rect cellRect, int textSize, int minMargin)
	{
		Drawable drawable = getDrawable();
		if ( drawable != null )
		{
			// Umbrella icon takes 40% of the shorter cell side
			float rainIconW = 0.4F * Math.min(cellRect.width(), cellRect.height());
			// The strip height comes from a dimension resource and does not scale with the cell;
			// its top sits that far above the cell bottom.
			float tempHeight = MyDimension.get(R.dimen.WM_CELL_TEMP_HEIGHT);
			float tempWidth = cellRect.width();
			float temperatureViewY = cellRect.bottom - tempHeight;
			int tempMode;
			// In landscape the temperature strip takes a third of the width and stacks max over min;
			// otherwise it spans the full width with both on one line.
			if ( context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
			{
				tempMode = TemperatureView.MODE_MIN_MAX_VERT;
				
				// width() is an int, so the third is truncated, e.g. 100 gives 33.
				tempWidth = cellRect.width() / 3;
			}
			else
			{
				tempMode = TemperatureView.MODE_MIN_MAX_HORI_CENTER;
			}
			
			// Created on first use and kept for later draws of this entry.
			if ( degreeDrawer == null )
				degreeDrawer = new DegreeDrawer(context);
			
			if ( tempView == null )
				tempView = new TemperatureView(context);
			if ( imageText == null )
				imageText = new ImageTextView(context);
			
			// imageText serves both the icon and the umbrella, so each setImageText must be
			// followed by its draw before the next call replaces the content.
			imageText.setImageText(drawable, null, 0, 0, ImageTextView.MODE_TEXT_MIDDLE);
			imageText.draw(canvas, cellRect.left,  cellRect.top, cellRect.width(), cellRect.height());
			
			
			// Draw temperature
			tempView.setImageText(MyImageCache.getInstance().getTemperatureDrawable(), degreeDrawer.getTemperatureText(temperatureMin), degreeDrawer.getTemperatureText(temperatureMax), minMargin, textSize, tempMode);
			tempView.draw(canvas, cellRect.left, temperatureViewY, tempWidth, tempHeight);
			
			// Draw unbrella and probability on the same cell
			imageText.setImageText(MyImageCache.getInstance().getUnbrellaDrawable(), getPrecipProbabilityText(), minMargin);
			imageText.draw(canvas, cellRect.left,cellRect.top, rainIconW, rainIconW);
			
		}
	}
	
	/**
	 * Lays out a week cell as a wind row at the top left, the icon with summary text below it, and
	 * in the right quarter the umbrella in the middle third and the temperature range at the
	 * bottom. Nothing is drawn when getDrawable returns null.
	 */
	public void drawWeekCell(Context context, Canvas canvas, Rect cellRect, int textSize, int minMargin)
	{
		Drawable drawable = getDrawable();
		if ( drawable != null )
		{
			// For a 200 by 120 cell: wind row 30 high, temperature strip 40 high and 50 wide at
			// (right - 50, bottom - 40), icon 90 high; int division truncates each share.
			float windViewHeight = cellRect.height()/4;
			
			float temperatureViewHeight = cellRect.height()/3;
			float iconWidth = 0;

			float temperatureWidth = cellRect.width()/4;
			float temperatureViewY = cellRect.bottom - temperatureViewHeight;
			float temperatureViewX = cellRect.right - temperatureWidth;
			
			float iconHeight = cellRect.height() - windViewHeight;
			// Portrait leaves the right quarter to the side column, landscape gives the icon the
			// full width and halves the strip height, and any other orientation value leaves both
			// iconWidth and temperatureViewHeight at 0.
			switch (context.getResources().getConfiguration().orientation)
			{
			case Configuration.ORIENTATION_PORTRAIT:
				iconWidth = cellRect.width() - temperatureWidth;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				iconWidth = cellRect.width();
				// Only the height changes here; temperatureViewY keeps the value computed from the
				// full third.
				temperatureViewHeight /= 2;
				break;
			default:
				temperatureViewHeight = 0;
				break;
			}
			
			
			if ( degreeDrawer == null )
				degreeDrawer = new DegreeDrawer(context);
			if ( windView == null )
				windView = new WindView(context);
			if ( imageText == null )
				imageText = new ImageTextView(context);
			if ( tempView == null )
				tempView = new TemperatureView(context);
			
			// summary is an inherited field and is drawn beneath the icon.
			imageText.setImageText(drawable, summary, textSize, minMargin, ImageTextView.MODE_TEXT_BOTTOM);
			imageText.draw(canvas,	cellRect.left,  cellRect.top + windViewHeight, iconWidth, iconHeight);
			
			
			// Draw wind
			windView.setWindSpeedDirection(degreeDrawer.getSpeed(windSpeed), degreeDrawer.getSpeedUnitText(), textSize, windBearing);
			windView.draw(canvas, cellRect.left,  cellRect.top, cellRect.width() - temperatureWidth, windViewHeight);
			
			// Draw temperature
			tempView.setImageText(MyImageCache.getInstance().getTemperatureDrawable(), degreeDrawer.getTemperatureText(temperatureMin), degreeDrawer.getTemperatureText(temperatureMax), minMargin, textSize, TemperatureView.MODE_MIN_MAX_VERT);
			tempView.draw(canvas, temperatureViewX, temperatureViewY, temperatureWidth, temperatureViewHeight);
			
			// Draw unbrella and probability
			float unbrellaY = cellRect.top  + cellRect.height()/3;
			float unbrellaHeight = cellRect.height()/3;
			float unbrellaWidth = cellRect.width()/4;
			float viewX = cellRect.right - unbrellaWidth;
			imageText.setImageText(MyImageCache.getInstance().getUnbrellaDrawable(), getPrecipProbabilityText(), textSize, minMargin, ImageTextView.MODE_TEXT_MIDDLE);
			imageText.draw(canvas, viewX, unbrellaY, unbrellaWidth, unbrellaHeight);
			
		}
	}

	


}
