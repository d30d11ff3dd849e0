/*
 * Portrait month cell whose extra five-argument draw draws only the weekday name and moves rc.top
 * to its baseline, or to 0 when dayOfWeek is false; the four-argument draw stays the inherited
 * landscape one.
 */
package cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Calendar;

import weather.WeatherManager;

public class MonthWeatherCellPortrait extends MonthWeatherCellLandscape
{
	public MonthWeatherCellPortrait(Context context, int cellIndex, Calendar c, DrawString drawString, Rect rc, WeatherManager weatherManager)
	{
		super(context, cellIndex, c, drawString, rc, weatherManager);
	}
    
    public void draw(Canvas canvas, boolean gray, boolean dayOfWeek, Paint dp, Paint wp)
    {
    	getColors(calendar, colors, gray);
		
    	rc.top = drawWeek(canvas, dayOfWeek, colors[COLOR_WEEK], wp);
    }
}
