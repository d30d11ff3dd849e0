/*
 * Week view cell that draws the day number in the top-right quarter, the weekday name, a today
 * label, and then the weather in the space left under the weekday. The date is drawn before
 * drawWeek moves rc.top, so it is placed against the cell's full top edge, while the weather gets
 * only the lower part. Weather errors and a missing provider are handled as in the month cell.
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

public class WeekWeatherCellLandscape extends MonthWeatherCellLandscape
{
    /**
     * Scratch Rect for measuring the date text.
     */
    private Rect rcTemp;
    /**
     * Holds the same WeatherManager as the parent's field of the same name.
     */
    protected WeatherManager weatherManager;

	public WeekWeatherCellLandscape(Context context, int cellIndex, Calendar c, DrawString drawString, Rect rc, WeatherManager weatherManager)
	{
		super(context, cellIndex, c, drawString, rc, weatherManager);
		
		// Replaces the month sizes set by the parent constructor with the week sizes.
		dateTextSize = todayTextSize = MyDimension.get(R.dimen.WWC_DATE_SIZE);
		weatherTextSize = MyDimension.get(R.dimen.WWC_DESCRIPTION_SIZE);
		
		rcTemp = new Rect();
		
		this.weatherManager = weatherManager;
	}
	
	@Override
	public Rect draw(Canvas canvas, boolean gray, boolean dayOfWeek, Paint wp)
	{
		getColors(calendar, colors, gray);
		
		// drawString is passed as the Paint, so its size, colour and alignment stay changed
		// afterwards.
		drawDate(canvas, colors[COLOR_DATE], dateTextSize, drawString);
		
		// When dayOfWeek is false, drawWeek returns 0 and rc.top becomes 0.
		rc.top = drawWeek(canvas, dayOfWeek, colors[COLOR_WEEK], wp);
		
		drawToday(canvas);
		
		try
		{
            int [] error = new int [1];
            WeatherInfo wi = weatherManager.getWeather(calendar, cellIndex == 0, error);
            if (wi != null)
            {
            	wi.drawWeekCell(context, canvas, rc, MyDimension.get(R.dimen.WW_CELL_TEXT_SIZE), MyDimension.get(R.dimen.WW_CELL_MARGIN));
            }
            else if (error[0] == WeatherManager.STATUS_DOWNLOADING || error[0] == WeatherManager.STATUS_REQ_UPDATE)
        	{
            	TitleBar.getInstance().showBusy();
        	}
        }
		catch (WeatherManager.NoProviderException ee)
		{
			MainViewSwitcher.getInstance().showWeatherAlertDialog(Looper.myLooper() == Looper.getMainLooper(), WeatherAlertDialog.TYPE_NO_LOCATION_SERVICE);
        }
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return rc;
	}
	
    private void drawDate(Canvas canvas, int color, int textSize, Paint p)
    {
        String ds = Integer.toString(calendar.get(Calendar.DATE));

        // Get dimension
        p.setTextSize(textSize);
        p.getTextBounds(ds, 0, ds.length(), rcTemp);
        // tw is the text's height, not its width.
        int tw = rcTemp.height();
        int w = rc.width() / 4;
        int h = rc.height() / 4;
        
        // Basic alignment
        int x = rc.right - w / 2;
        // Centres the text height in the top quarter: rc 200 wide and 160 tall at left 0, with
        // text 16 high, gives x = 200 - 25 = 175 and y = rc.top + (40 + 16) / 2 = rc.top + 28.
        int y = rc.top + (h + tw) / 2;

        // Draw date
        p.setColor(color);
        p.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(ds, x, y, p);
    }
}
