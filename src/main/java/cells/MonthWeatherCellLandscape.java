/*
 * Month view cell that draws the day's weather from WeatherManager and then the day number at the
 * top right over it. When no weather comes back, the error slot is checked, and a download in
 * progress or a pending update makes the title bar show its busy indicator. A missing location
 * provider raises a weather alert through MainViewSwitcher; any other exception is printed and
 * ignored so the date is still drawn.
 */
package cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;

import com.telrivo.p103_2.R;

import java.util.Calendar;

import main.MyDimension;

import switcher.MainViewSwitcher;

import titlebar.TitleBar;

import weather.WeatherInfo;
import weather.WeatherAlertDialog;
import weather.WeatherManager;

public class MonthWeatherCellLandscape extends DateCell
{
    protected WeatherManager weatherManager;
    /**
     * Margin for the vertical today label.
     */
    protected int margin = 4;
    protected int todayTextSize;
    /**
     * Separate from DateCell's dateTextSize: this class and its subclasses read this one, while
     * DateCell.draw reads its own.
     */
    protected int dateTextSize;
    protected int weatherTextSize;
	protected int cellIndex;
	
	public MonthWeatherCellLandscape(Context context, int cellIndex, Calendar c, DrawString drawString, Rect rc, WeatherManager weatherManager)
	{
		super(context, c, drawString, rc);

        todayTextSize = dateTextSize = MyDimension.get(R.dimen.MWC_DATE_SIZE);
        weatherTextSize = MyDimension.get(R.dimen.MWC_DESCRIPTION_SIZE);
		
		this.weatherManager = weatherManager;	    
		this.cellIndex = cellIndex;
	}
	
	@Override
	public Rect draw(Canvas canvas, boolean gray, boolean dayOfWeek, Paint wp)
	{
		getColors(calendar, colors, gray);
		
		try
		{
        	// One-slot array read after getWeather as its status code.
        	int [] error = new int [1];
            // The weather lookup is asked something extra only for the first cell. A download in
            // progress or a pending update shows the busy indicator instead.
            WeatherInfo wi = weatherManager.getWeather(calendar, cellIndex == 0, error);
            if (wi != null)
            {
                wi.drawMonthCell(context, canvas, rc, MyDimension.get(R.dimen.WM_CELL_TEXT_SIZE), MyDimension.get(R.dimen.WM_CELL_MARGIN));
            }
            else if (error[0] == WeatherManager.STATUS_DOWNLOADING || error[0] == WeatherManager.STATUS_REQ_UPDATE)
        	{
            	TitleBar.getInstance().showBusy();
        	}
        }
		catch (WeatherManager.NoProviderException ee)
		{
			// The first argument tells whether this runs on the main thread.
			MainViewSwitcher.getInstance().showWeatherAlertDialog(Looper.myLooper() == Looper.getMainLooper(), WeatherAlertDialog.TYPE_NO_LOCATION_SERVICE);
        }
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// drawDate's result is not kept, so this method leaves rc.top unchanged; the date is drawn
		// last so it sits over the weather.
		drawDate(canvas, colors[COLOR_DATE], dateTextSize, DrawString.RIGHT, DrawString.TOP, 8, false);
		
		return rc;
	}

	protected void drawToday(Canvas canvas)
	{
		if (isToday())
		{
			String ts = context.getResources().getString(R.string.today);
			drawString.setColor(context.getResources().getInteger(R.integer.NOW_COLOR));
			drawString.setTextSize(todayTextSize);
			// Drawn as a column with one char per line, at the left and centred vertically.
			drawString.drawVertical(canvas, ts, rc, DrawString.LEFT, DrawString.CENTER, margin);
		}
	}
}
