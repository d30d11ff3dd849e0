/*
 * Renders one week as an eight-cell grid into a bitmap: seven day cells plus a small month
 * calendar at index 7. It has three flip faces: Gregorian dates, lunar dates and weather. init
 * lazily builds the event drawer, the week's date list and the event data. drawCell then paints
 * each cell and records the rectangle the cell leaves free, and postDrawCells draws events into
 * those rectangles (Gregorian face only) before the grid lines. Drawing, hit-testing, titles and
 * getPeriod all read the dates list that init fills. Navigation builds new views seven days apart.
 */
package calendar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;

import cells.DateCell;
import cells.LunarDateCell;
import cells.WeekWeatherCellLandscape;
import cells.WeekWeatherCellPortrait;

import com.telrivo.p103_2.R;

import event.DateInfo;
import event.EventDb;
import event.EventInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import main.MyDimension;
import main.ServiceHandler;

import switcher.MainViewSwitcher;

import titlebar.TitleBar;

import weather.WeatherManager;
import weather.WeatherAlertDialog;

public class WeekCalendarView extends BaseCalendarView{
	
	private List<Calendar> dates;
	private List<Calendar> weatherDates;
	private int columnNum, rowNum;
	private EventDb eventDb;
	private WeatherManager weatherManager;
	private final int BLOCK_GAP = 2;
	
	public WeekCalendarView(Context context, int year, int month, int date, int width, int height) {
		super(context, year, month, date, width, height, 8, 4, true);
		// Three flip faces: Gregorian, lunar and weather.
		initFlip(3);
	}
	
	public WeekCalendarView(Context context, Calendar date, int width, int height, int nextLast)
	{
		super(context, date, width, height, 8, 4, true, nextLast);
		initFlip(3);
	}
	
	public WeekCalendarView(Context context, Calendar currentDate, int width, int height) {
		this(context, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH) + 1, currentDate.get(Calendar.DAY_OF_MONTH), width, height);
	}
	
	@Override
	protected void init(Bitmap mem, int flip)
	{
		// The update listener is registered only when the weather face is initialised.
		if (FLP_WEATHER == flip)
		{
			ServiceHandler.addUpdateListener(newUpdateListener);
		}
		
		if (null == eventDrawer)
		{
			// The cast truncates, so a 21-pixel event cell size gives 31-pixel blocks.
			int blockDimension = (int)(MyDimension.get(R.dimen.ED_CELL_SIZE) * 1.5f);
			// Both layouts hold eight cells, 2x4 in portrait and 4x2 in landscape. Any other
			// orientation leaves columnNum and rowNum at zero.
			switch (orientation){
			case Configuration.ORIENTATION_PORTRAIT:
				columnNum = 2;
				rowNum = 4;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				columnNum = 4;
				rowNum = 2;
				break;
			}
			// 2*4-1 = 7 event slots, one per day cell; the month cell at index 7 gets none.
			initEventDrawer(columnNum * rowNum - 1, columnNum, rowNum, blockDimension, BLOCK_GAP, 0);
		}
		
		// Dates and events are loaded once per view and reused when init runs for the other faces.
		// The stored month is 1-based, hence month - 1.
		if (null == dates)
		{
			GregorianCalendar currentDateObj = new GregorianCalendar(year, month - 1, date);
			dates = CalendarUtility.getWeekDateTable(currentDateObj);
			// Weather cells use their own date table, independent of the week being viewed.
			weatherDates = CalendarUtility.getWeekWeatherDateTable();
			eventDb = new EventDb(context);
			getEvents(eventDb, dates, columnNum);
		}
		
		Canvas canvas = new Canvas(mem);
		drawBackground(canvas);
	}
	
	@Override
	protected void postDrawCells(Bitmap mem, int flip)
	{
		Canvas canvas = new Canvas(mem);
		// Events are drawn only on the Gregorian face, while grid lines are drawn on every face.
		if (flip == FLP_GREGORIAN)
		{
			eventDrawer.draw(canvas, eventDb.data);
		}
		drawLines(canvas);
	}
	
	@Override
	protected void drawBackground(Canvas canvas)
	{
		canvas.drawColor(Color.WHITE);
	}
	
	/**
	 * Draws the small month calendar in cell 7, filling MonthDrawer with the shared paints, this
	 * view's sizes and the month table for the given date.
	 */
	private void drawMonthView(Canvas canvas, Calendar date, float offX, float offY, float width, float height, int highlightOption)
	{
		MonthDrawer md = new MonthDrawer();
		md.offX = offX;
		md.offY = offY;
		md.width = width;
		md.height = height;
		md.fillP = fillPaint;
		md.textP = weekPaint;
		md.strokeP = strokePaint;
		md.textBounds = new Rect();
		md.year = date.get(Calendar.YEAR);
		md.month = date.get(Calendar.MONTH) + 1;
		md.date = date.get(Calendar.DATE);
		md.dateList = CalendarUtility.getMonthDateTable(date);
		md.monthTextSize = MyDimension.get(R.dimen.WC_MD_MONTH_TEXT_SIZE);
		md.dateTextSize = MyDimension.get(R.dimen.WC_MD_DATE_TEXT_SIZE);
		md.weekString = context.getResources().getString(R.string.week_single);
		md.highlightOption = highlightOption;
		md.showToday = true;
		md.draw(canvas);
	}
	
	@Override
	protected void drawCell(Bitmap mem, int flip, int index, float offX, float offY, float width, float height)
	{
		Canvas canvas = new Canvas(mem);
		if (7 == index)
		{
			// The weather face leaves monthDate at the current time, so it shows this month with
			// days highlighted. The other two faces show the viewed date's month with its week
			// highlighted.
			Calendar monthDate = Calendar.getInstance();
			switch (flip)
			{
			case FLP_GREGORIAN:
			case FLP_LUNAR:
				{
					monthDate.set(year, month - 1, date);
					drawMonthView(canvas, monthDate, offX, offY, width, height, MonthDrawer.HIGHLIGHT_WEEK);
				}
				break;
			case FLP_WEATHER:
				drawMonthView(canvas, monthDate, offX, offY, width, height, MonthDrawer.HIGHLIGHT_DAYS);
				break;
			}
		}
		else
		{
			Rect rc = getRectAtIndex(index);
			DateCell dc = null;
			switch (flip)
			{
			case FLP_GREGORIAN:
				{
					Calendar calendar = dates.get(index);
					drawCellBackground(canvas, calendar, rc);
					dc = new DateCell(context, calendar, drawString, rc, true);
				}
				break;
			case FLP_LUNAR:
				{
					Calendar calendar = dates.get(index);
					drawCellBackground(canvas, calendar, rc);
					dc = new LunarDateCell(context, calendar, drawString, rc, true);
				}
				break;
			case FLP_WEATHER:
				{
					// The weather face indexes weatherDates, not dates.
					Calendar calendar = weatherDates.get(index);
					drawWeatherCellBackground(canvas, index, rc);
					if (null == weatherManager)
					{
						// Created on the first weather cell drawn. Its onRedrawListener repaints
						// only the weather face when data arrives.
						weatherManager = new WeatherManager(context, onRedrawListener);
					}
					switch (orientation)
					{
					case Configuration.ORIENTATION_PORTRAIT:
						dc = new WeekWeatherCellPortrait(context, index, calendar, drawString, rc, weatherManager);
						break;
					case Configuration.ORIENTATION_LANDSCAPE:
						dc = new WeekWeatherCellLandscape(context, index, calendar, drawString, rc, weatherManager);
						break;
					}
				}
				break;
			}
			// The Rect returned by the cell's draw is handed to eventDrawer for this index.
			// postDrawCells draws events there, and getDateInfo reads event ids back from it.
			rc = dc.draw(canvas, false, true, weekPaint);
			eventDrawer.set(index, rc);
		}
	}
	
	@Override
	public Object getObjectAtCoordinate(int x, int y, long index)
	{
		Object ret = null;
		// Gregorian taps give a DateInfo, weather taps give the shared weather data, and lunar
		// taps give null.
		int flip = getFlipType(index);
		switch (flip)
		{
		case FLP_GREGORIAN:
			ret = getDateInfo(x, y);
			break;
		case FLP_WEATHER:
			ret = WeatherManager.getWeatherData();
			break;
		}
		return ret;
	}
	
	private DateInfo getDateInfo(int x, int y){
		DateInfo di = null;
		int index = getIndexAtCoordinate(x, y);
		// Only day cells 0 to 6 yield a DateInfo. The month cell, or a negative index from a
		// border, gives null.
		if (index >= 0 && index < 7){
			di = new DateInfo(false);
			di.calendar = dates.get(index);
			List<Long> idList = eventDrawer.getIdArray(index);
			if (null != idList)
			{
				// Ids whose event eventDb can no longer find are skipped, so eventInfos may be
				// shorter than idList.
				di.eventInfos = new ArrayList<EventInfo>();
				for (long id : idList)
				{
					EventInfo ei = eventDb.getInfoById(id);
					if (null != ei)
					{
						di.eventInfos.add(ei);
					}
				}
			}
		}
		return di;
	}
	
	/**
	 * Takes entries 0 and 6, so the list needs at least seven dates. In an English locale it gives
	 * text such as "Mar 3 - Mar 9".
	 */
	public static String generateTitleText(List<Calendar> dates){
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
		String firstText = sdf.format(dates.get(0).getTime());
		String lastText = sdf.format(dates.get(6).getTime());
		return String.format("%s - %s", firstText, lastText);
	}
	
	@Override
	public String[] getTitleText(long index)
	{
		String ret[] = null;
		// With no iis the index is used directly as the flip type.
		int flip = (null == iis) ? (int)index : getImageIndex(index, iis.size());
		switch (flip)
		{
		case FLP_GREGORIAN:
		case FLP_LUNAR:
			ret = new String[]{generateTitleText(dates)};
			break;
		case FLP_WEATHER:
			ret = new String[]{getWeatherTitle()};
			break;
		}
		return ret;
	}
	
	@Override
	public boolean isSwitchable(long index)
	{
		// Index modulo 3 picks the face; the weather face cannot be switched to another week.
		int flip = (int)(index % 3);
		return (FLP_WEATHER != flip);
	}
	
	@Override
	public boolean isFlippable()
	{
		return true;
	}
	
	@Override
	public boolean isDrillable(long index)
	{
		boolean ret = false;
		// Only the Gregorian and weather faces can be drilled into.
		int flip = getFlipType(index);
		switch (flip)
		{
		case FLP_GREGORIAN:
		case FLP_WEATHER:
			ret = true;
			break;
		}
		return ret;
	}
	
	private void drawLines(Canvas canvas)
	{
		strokePaint.setStrokeWidth(2.0f);
		strokePaint.setColor(Color.LTGRAY);
		// Lines sit at equal fractions of the view, e.g. width 800 and colNum 4 give x = 200, 400
		// and 600. A full border rectangle is drawn afterwards.
		for (int i = 1; i < colNum; i++)
		{
			int x = width * i / colNum;
			canvas.drawLine(x, 0, x, height, strokePaint);
		}
		for (int i = 1; i < rowNum; i++)
		{
			int y = height * i / rowNum;
			canvas.drawLine(0, y, width, y, strokePaint);
		}
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), strokePaint);
	}
	
	@Override
	public BaseCalendarView getTodayView(Calendar calendar){
		BaseCalendarView ret = null;
		Calendar now = Calendar.getInstance();
		// Returns null when the view already shows the current week. Otherwise it sets the
		// caller's calendar to today so the caller follows the jump.
		if (!CalendarUtility.isSameWeek(now, year, month, date))
		{
			calendar.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
			ret = new WeekCalendarView(context, now, width, height);
		}
		return ret;
	}
	
	@Override
	public BaseCalendarView getLastView(Calendar calendar)
	{
		BaseCalendarView ret = null;
		if (isSwitchable(0L)){
			// The caller's calendar is moved back seven days in place, so it matches the returned
			// view.
			calendar.add(Calendar.DATE, -7);
			ret = new WeekCalendarView(context, calendar, width, height);
		}
		return ret;
	}
	
	@Override
	public BaseCalendarView getNextView(Calendar calendar){
		BaseCalendarView ret = null;
		if (isSwitchable(0L)){
			// The caller's calendar is moved forward seven days in place, so it matches the
			// returned view.
			calendar.add(Calendar.DATE, 7);
			ret = new WeekCalendarView(context, calendar, width, height);
		}
		return ret;
	}
	
	protected void drawWeatherCellBackground(Canvas canvas, int index, Rect rc)
	{
		// Weather cell 0 gets the today background and the rest get white.
		if (index == 0)
		{
			drawTodayCellBackground(canvas, rc);
		}
		else
		{
			drawWhiteCellBackground(canvas, rc);
		}
	}
	
	private String getTitle(Calendar firstDay, Calendar lastDay){
		SimpleDateFormat sdf = new SimpleDateFormat(context.getResources().getString(R.string.week_calendar_title_1));
		String firstText = sdf.format(firstDay.getTime());
		String lastText = sdf.format(lastDay.getTime());
		String title;
		if (firstDay.get(Calendar.YEAR) == lastDay.get(Calendar.YEAR)){
			title = String.format(context.getResources().getString(R.string.week_calendar_title_2), firstText, lastText, firstDay.get(Calendar.YEAR));
		}
		else{
			title = String.format("%s - %s", firstText, lastText);
		}
		return title;
	}
	
	@Override
	public void update()
	{
		// Events are reloaded before the base update, so the redraw shows added or removed events.
		getEvents(eventDb, dates, columnNum);
		super.update();
	}
	
	@Override
	public Calendar[] getPeriod()
	{
		// The first and last entries of dates bound the period.
		return new Calendar[]{dates.get(0), dates.get(dates.size() - 1)};
	}
	
	@Override
	public int getWeatherStatus()
	{
		// weatherManager is null until a weather cell has been drawn; nothing is pending then.
		return null == weatherManager ? WeatherManager.STATUS_NORMAL : weatherManager.status;
	}
	
	private WeatherManager.OnRedrawListener onRedrawListener = new WeatherManager.OnRedrawListener(){
		@Override
		public void onRedraw(){
			TitleBar.getInstance().stopBusy();
			// Only the weather face is redrawn, then the switcher is told to refresh the screen.
			WeekCalendarView.super.update(FLP_WEATHER);
			MainViewSwitcher.getInstance().refreshDraw();
		}
		
		@Override
		public void onNoInternetConnection()
		{
			// The first argument tells the switcher whether this callback is running on the main
			// thread.
			MainViewSwitcher.getInstance().showWeatherAlertDialog(Looper.myLooper() == Looper.getMainLooper(), WeatherAlertDialog.TYPE_NO_INTERNET_CONNECTION);
		}
	};
}
