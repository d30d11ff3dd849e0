/*
 * Draws a whole year as twelve small month cells, where cell index 0 to 11 is the 0-based month.
 * Each cell goes through MonthDrawer with alternating background shades, and the current month
 * gets an altered text colour. There is one face only; taps return the month index and navigation
 * moves a year at a time.
 */
package calendar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.telrivo.p103_2.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

import main.MyDimension;

import weather.WeatherManager;

public class YearCalendarView extends BaseCalendarView{
	
	public YearCalendarView(Context context, Calendar calendar, int width, int height)
	{
		super(context, calendar, width, height, 12, 4, true);
	}
	
	public YearCalendarView(Context context, int year, int width, int height)
	{
		// Only the year matters here, so month and date are passed as 0.
		super(context, year, 0, 0, width, height, 12, 4, true);
	}
	
	public YearCalendarView(Context context, Calendar calendar, int width, int height, int nextLast)
	{
		super(context, calendar, width, height, 12, 4, true, nextLast);
	}
	
	@Override
	protected void init(Bitmap mem, int flip){}
	
	@Override
	protected void postDrawCells(Bitmap mem, int flip)
	{
		Canvas canvas = new Canvas(mem);
		// The border is drawn in a half-transparent grey.
		strokePaint.setColor(0x7FCCCCCC);
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), strokePaint);
	}
	
	@Override
	protected void drawBackground(Canvas canvas){}
	
	/**
	 * Fills colors[0] with the month text colour and colors[1] with the cell background. month is
	 * 0-based, so January counts as even.
	 */
	private void getColors(int year, int month, int[] colors)
	{
		boolean even = (month % 2 == 0);
		
		int firstColor = Color.WHITE;
		int secondColor = 0xFFE0E0E0;
		switch (orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:
			colors[0] = (even) ? secondColor : firstColor;
			colors[1] = (even) ? firstColor : secondColor;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			// In the four-column landscape grid, odd rows swap the pattern into a checkerboard.
			// For example May (4) is in row 1, so it gets a grey background under January's white.
			int row = month / 4;
			if ((row % 2) == 0)
			{
				colors[0] = (even) ? secondColor : firstColor;
				colors[1] = (even) ? firstColor : secondColor;
			}
			else
			{
				colors[0] = (even) ? firstColor : secondColor;
				colors[1] = (even) ? secondColor : firstColor;
			}
			break;
		}
		// tint the month text color of the current month
		if ((year == Calendar.getInstance().get(Calendar.YEAR)) && (month == Calendar.getInstance().get(Calendar.MONTH)))
		{
			// The current month's text colour is bitwise-ANDed with a per-parity constant; both
			// year and month must equal today's.
			colors[0] = (even ? 0x7F95BBE6 : 0x7FB2A42E) & colors[0];
		}
	}
	
	@Override
	protected void drawCell(Bitmap mem, int flip, int index, float offX, float offY, float width, float height)
	{
		int colors[] = new int[2];
		// The cell index doubles as the 0-based month.
		getColors(year, index, colors);
		MonthDrawer md = new MonthDrawer();
		md.offX = offX;
		md.offY = offY;
		md.width = width;
		md.height = height;
		md.fillP = fillPaint;
		md.textP = weekPaint;
		md.strokeP = strokePaint;
		md.textBounds = new Rect();
		md.bkColor = colors[1];
		md.monthTextColor = colors[0];
		md.year = year;
		// MonthDrawer takes a 1-based month.
		md.month = index + 1;
		md.date = date;
		md.dateList = CalendarUtility.getMonthDateTableWithBlank(year, index);
		md.monthTextSize = MyDimension.get(R.dimen.YC_MONTH_TEXT_SIZE);
		md.dateTextSize = MyDimension.get(R.dimen.YC_DATE_TEXT_SIZE);
		md.weekString = context.getResources().getString(R.string.week_single);
		md.circleWidth = MyDimension.get(R.dimen.YC_CICLE_RADIUS);
		md.showToday = true;
		
		Canvas canvas = new Canvas(mem);
		md.draw(canvas);
	}
	
	@Override
	public Object getObjectAtCoordinate(int x, int y, long index)
	{
		// Returns the tapped cell index as an Integer, which is the 0-based month, or null on a border.
		int i = getIndexAtCoordinate(x, y);
		// A negative index from a tap on a border becomes null; otherwise the month is boxed as an
		// Integer.
		return (i < 0) ? null : i;
	}
	
	@Override
	public String[] getTitleText(long index)
	{
		String ret[] = {Integer.toString(year)};
		return ret;
	}
	
	@Override
	public boolean isSwitchable(long index)
	{
		return true;
	}
	
	@Override
	public boolean isFlippable()
	{
		return false;
	}
	
	@Override
	public boolean isDrillable(long index)
	{
		return true;
	}
	
	@Override
	public BaseCalendarView getTodayView(Calendar calendar){
		BaseCalendarView ret = null;
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		// Returns null when the caller's calendar is already in the current year.
		if (calendar.get(Calendar.YEAR) != thisYear && isSwitchable(0L)){
			ret = new YearCalendarView(context, thisYear, width, height);
		}
		return ret;
	}
	
	@Override
	public BaseCalendarView getLastView(Calendar calendar)
	{
		BaseCalendarView ret = null;
		if (isSwitchable(0L)){
			// The caller's calendar is moved back a year in place, so it matches the returned
			// view.
			calendar.add(Calendar.YEAR, -1);
			ret = new YearCalendarView(context, calendar, width, height);
		}
		return ret;
	}
	
	@Override
	public BaseCalendarView getNextView(Calendar calendar){
		BaseCalendarView ret = null;
		if (isSwitchable(0L)){
			// The caller's calendar is moved forward a year in place, so it matches the returned
			// view.
			calendar.add(Calendar.YEAR, 1);
			ret = new YearCalendarView(context, calendar, width, height);
		}
		return ret;
	}
	
	@Override
	public Calendar[] getPeriod()
	{
		Calendar firstDay = new GregorianCalendar(year, 0, 1);
		Calendar lastDay = new GregorianCalendar(year + 1, 0, 1);
		// One day before next January 1 is December 31 of this year.
		lastDay.add(Calendar.DATE,  -1);
		return new Calendar[]{firstDay, lastDay};
	}
	
	@Override
	public int getWeatherStatus()
	{
		// No weather is shown, so the status is always normal.
		return WeatherManager.STATUS_NORMAL;
	}
}
