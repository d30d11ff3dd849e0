/*
 * Draws one Gregorian month as a grid of 42 day cells under a row of weekday names, with three
 * faces chosen by image index: Gregorian dates with events, lunar dates, and weather. init builds
 * the date table and loads events only once per view. drawCell draws each cell through the cell
 * class for the current face and records the rectangle it used in eventDrawer; postDrawCells then
 * draws events and grid lines on top. getDateInfo maps a tapped point back to its date and stored
 * event ids. The navigation methods build new views for other months.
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
import cells.DrawString;
import cells.LunarDateCell;
import cells.MonthWeatherCellLandscape;
import cells.MonthWeatherCellPortrait;

import com.telrivo.p103_2.R;

import event.DateInfo;
import event.EventDb;
import event.EventInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import main.MyDimension;
import main.ServiceHandler;

import switcher.MainViewSwitcher;

import titlebar.TitleBar;

import weather.WeatherManager;
import weather.WeatherAlertDialog;

public class MonthCalendarView extends BaseCalendarView {	
	private final int COLUMN_NUM = 7;
	private final int ROW_NUM = COLUMN_NUM - 1;
	private final int BLOCK_GAP = 0;
	/**
	 * Height of the weekday header strip; every cell row starts below it.
	 */
	private int weekHeight;
	private int blockDimension;
	private List<Calendar> dates;
	private EventDb eventDb;
	private WeatherManager weatherManager;
	
	public MonthCalendarView(Context context, int year, int month, int width, int height) {
		// 42 cells in 7 columns give six week rows, which matches ROW_NUM.
		super(context, year, month, 0, width, height, 42, 7, false);
		initFlip(3);
	}
	
	public MonthCalendarView(Context context, Calendar calendar, int width, int height, int nextLast) {
		super(context, calendar, width, height, 42, 7, false, nextLast);
		initFlip(3);
	}
	
	public MonthCalendarView(Context context, Calendar calendar, int width, int height) {
		this(context, calendar.get(Calendar.YEAR), 1 + calendar.get(Calendar.MONTH), width, height);
	}
	
	protected void init(Bitmap mem, int imageIdx) {
		blockDimension = MyDimension.getBlockDimension();
		weekHeight = MyDimension.get(R.dimen.MC_WEEK_HEIGHT);
		// Only the weather and lunar faces register for service updates; the Gregorian face
		// reloads its events in update instead.
		if (FLP_WEATHER == imageIdx || FLP_LUNAR == imageIdx) {
			ServiceHandler.addUpdateListener(newUpdateListener);
		}
		if (null == eventDrawer) {
			initEventDrawer(ROW_NUM * COLUMN_NUM, COLUMN_NUM, ROW_NUM,
					blockDimension, BLOCK_GAP, weekHeight);
		}
		// The date table and event database are built on the first init only, and later inits
		// reuse the loaded events. month is 1-based here, hence month - 1.
		if (null == dates) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month - 1, 1);
			dates = CalendarUtility.getMonthDateTable(calendar);
			eventDb = new EventDb(context);
			getEvents(eventDb, dates, COLUMN_NUM);
		}
		drawBackground(new Canvas(mem));
	}
	
	protected void postDrawCells(Bitmap mem, int imageIdx) {
		Canvas canvas = new Canvas(mem);
		if (FLP_GREGORIAN == imageIdx) {
			// Events are drawn only on the Gregorian face, using the rectangles that drawCell
			// stored through eventDrawer.set.
			eventDrawer.draw(canvas, eventDb.data);
		}
		drawLines(canvas);
	}
	private void drawWeek(Canvas canvas) {
		int w = width / colNum, h = weekHeight;
		Rect rc = new Rect();
		String[] sa = context.getResources().getStringArray(R.array.week_3);
		drawString.setTextSize(MyDimension.get(R.dimen.MC_WEEK_TEXT_SIZE));
		for (int i = 0; i < colNum; ++i) {
			rc.set(i * w, 0, i * w + w, h);
			// The first column's name is drawn in red and the rest in dark gray.
			int color = 0 == i ? Color.RED : Color.DKGRAY;
			drawString.drawHorizontalCenter(canvas, rc, 0, new DrawString.ColorText(sa[i], color));
		}
	}
	private void drawLines(Canvas canvas) {
		strokePaint.setColor(0x7fcccccc);
		for (int i = 1; i < colNum; ++i) {
			int x = width * i / colNum;
			canvas.drawLine(x, 0, x, height, strokePaint);
		}
		for (int i = 1; i < rowNum; ++i) {
			// Rows divide the space below the header by the same formula as getRectAtIndex, so the
			// lines fall on cell edges.
			int y = weekHeight + (height - weekHeight) * i / rowNum;
			canvas.drawLine(0, y, width, y, strokePaint);
		}
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), strokePaint);
	}
	protected void drawBackground(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		drawWeek(canvas);
	}
	protected void drawCell(Bitmap mem, int imageIdx, int idx, float offX, float offY, float width, float height) {
		Canvas canvas = new Canvas(mem);
		Rect rc = getRectAtIndex(idx);
		Calendar cal = dates.get(idx);
		drawCellBackground(canvas, cal, rc);
		DateCell dc = null;
		switch (imageIdx) {
		case FLP_GREGORIAN:
			dc = new DateCell(context, cal, drawString, rc);
			break;
		case FLP_LUNAR:
			dc = new LunarDateCell(context, cal, drawString, rc);
			break;
		case FLP_WEATHER:
			// WeatherManager is created lazily the first time a weather cell is drawn.
			if (null == weatherManager) {
				weatherManager = new WeatherManager(context, onRedrawListener);
			}
			// For any other orientation no cell is created and dc stays null.
			switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				dc = new MonthWeatherCellPortrait(
						context, idx, cal, drawString, rc, weatherManager);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				dc = new MonthWeatherCellLandscape(
						context, idx, cal, drawString, rc, weatherManager);
				break;
			default:
				break;
			}
			break;
		}
		// Cells outside the shown month are drawn as such, and idx < COLUMN_NUM flags the first
		// week row. The rectangle the cell returns is kept for the event drawer.
		rc = dc.draw(canvas, !isCurrentMonth(cal),
				idx < COLUMN_NUM, weekPaint);
		eventDrawer.set(idx, rc);
	}
	/**
	 * Returns a DateInfo for the tapped cell on the Gregorian face, the shared weather data on the
	 * weather face, and null on the lunar face.
	 */
	public Object getObjectAtCoordinate(int x, int y, long idx) {
		Object ret = null;
		switch (getFlipType(idx)) {
		case FLP_GREGORIAN:
			ret = getDateInfo(x, y);
			break;
		case FLP_WEATHER:
			ret = WeatherManager.getWeatherData();
			break;
		}
		return ret;
	}
	private DateInfo getDateInfo(int x, int y) {
		DateInfo di = null;
		int idx = getIndexAtCoordinate(x, y);
		// A negative index means the point lies outside every cell, and null is returned.
		if (idx >= 0) {
			di = new DateInfo(true);
			di.calendar = dates.get(idx);
			List<Long> ids = eventDrawer.getIdArray(idx);
			if (null != ids) {
				di.eventInfos = new ArrayList<EventInfo>();
				// Ids whose event can no longer be found in the database are skipped.
				for (long id : ids) {
					EventInfo ei = eventDb.getInfoById(id);
					if (null != ei) {
						di.eventInfos.add(ei);
					}
				}
			}
		}
		return di;
	}
	public String[] getTitleText(long idx) {
		String[] ss = null;
		int imageIdx;
		// Without an image list the index is used directly as the face; otherwise getImageIndex
		// maps it using the list size.
		if (null == iis) {
			imageIdx = (int)idx;
		} else {
			imageIdx = getImageIndex(idx, iis.size());
		}
		SimpleDateFormat sdf = new SimpleDateFormat(context.getResources().getString(R.string.month_calendar_title));
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month - 1, 1);
		String s = sdf.format(calendar.getTime());
		switch (imageIdx) {
		default:
			break;
		case FLP_GREGORIAN:
		case FLP_LUNAR:
			ss = new String[]{ s };
			break;
		// The weather face adds the location text as a second title line.
		case FLP_WEATHER:
			ss = new String[]{ s, WeatherManager.getAddressText() };
			break;
		}
		return ss;
	}
	private boolean isCurrentMonth(Calendar cal) {
		// Only the month field is compared, not the year.
		return (month - 1) == cal.get(Calendar.MONTH);
	}
	public boolean isSwitchable(long idx) {
		return true;
	}
	public boolean isFlippable() {
		return true;
	}
	public boolean isDrillable(long idx) {
		boolean ret = false;
		switch (getFlipType(idx)) {
		case FLP_GREGORIAN:
		case FLP_WEATHER:
			ret = true;
			break;
		}
		return ret;
	}
	protected Rect getRectAtIndex(int i) {
		// Integer arithmetic runs left to right. With width 700, height 660, weekHeight 60, colNum
		// 7 and rowNum 6, index 9 gives left 200, right 300, top 160 and bottom 260, which the
		// inset of 2 turns into 202, 162, 298, 258.
		int left = i % colNum * width / colNum;
		int right = left + width / colNum;
		int top = weekHeight + i / colNum * (height - weekHeight) / rowNum;
		int bottom = top + (height - weekHeight) / rowNum;
		Rect rc = new Rect(left, top, right, bottom);
		rc.inset(2, 2);
		return rc;
	}
	public void update() {
		getEvents(eventDb, dates, COLUMN_NUM);
		super.update();
	}
	
	public BaseCalendarView getTodayView(Calendar calendar) {
		BaseCalendarView ret = null;
		Calendar today = Calendar.getInstance();
		// Returns null when this view already shows the current month; otherwise it also moves the
		// caller's calendar to today's year and month.
		if (!CalendarUtility.isSameMonth(today, year, month)) {
			calendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH, today.get(Calendar.MONTH));
			ret = new MonthCalendarView(context, today, width, height);
		}
		return ret;
	}
	
	public BaseCalendarView getLastView(Calendar calendar) {
		BaseCalendarView ret = null;
		if (isSwitchable(0)) {
			// The caller's calendar is changed in place, so repeated calls keep stepping one month
			// back. isSwitchable always returns true, so a view is always returned.
			calendar.add(Calendar.MONTH, -1);
			ret = new MonthCalendarView(context, calendar, width, height);
		}
		return ret;
	}
	
	public BaseCalendarView getNextView(Calendar calendar) {
		BaseCalendarView ret = null;
		if (isSwitchable(0)) {
			calendar.add(Calendar.MONTH, 1);
			ret = new MonthCalendarView(context, calendar, width, height);
		}
		return ret;
	}
	
	public Calendar[] getPeriod() {
		// The first and last entries of the date table, which may belong to neighbouring months.
		return new Calendar[] { dates.get(0), dates.get(dates.size() - 1) };
	}
	public int getWeatherStatus() {
		// No manager exists until a weather cell has been drawn, so until then the status reads as
		// normal.
		return null == weatherManager ? WeatherManager.STATUS_NORMAL : weatherManager.status;
	}
	private WeatherManager.OnRedrawListener onRedrawListener = new WeatherManager.OnRedrawListener() {
		@Override
		public void onRedraw() {
			// Stops the title bar's busy indicator, redraws only the weather face, then asks the
			// switcher to repaint.
			TitleBar.getInstance().stopBusy();
			update(FLP_WEATHER);
			MainViewSwitcher.getInstance().refreshDraw();
		}
		
		@Override
		public void onNoInternetConnection() {
			// Tells the switcher whether this callback runs on the main thread.
			MainViewSwitcher.getInstance().showWeatherAlertDialog(
					Looper.myLooper() == Looper.getMainLooper(),
					WeatherAlertDialog.TYPE_NO_INTERNET_CONNECTION);
		}
	};
}
