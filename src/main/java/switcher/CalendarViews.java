/*
 * Keeps three calendar pages (the previous, current and next week, month or year around one date)
 * in a list ordered LAST, MIDDLE, NEXT, so those constants double as list indexes. renew() builds
 * the middle page at once and its two neighbours on a background thread, then reports through
 * OnCompleteListener. Until then only getMiddleView() returns a page. shift() moves the date by
 * one unit, drops the page that falls off one end, builds a new one at the other and relabels all
 * three. The date can also be saved to and restored from SharedPreferences, and compared with
 * another date at the current unit.
 */
package switcher;

import android.content.Context;
import android.content.SharedPreferences;

import calendar.BaseCalendarView;
import calendar.MonthCalendarView;
import calendar.WeekCalendarView;
import calendar.YearCalendarView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 同时维持3个View，只有一个中间View可以flip
 * 
 */
public class CalendarViews {

	/**
	 * Page units: type picks which view class newView builds, how far shift moves the date and how
	 * coarsely compareTime compares.
	 */
	public static final int WEEK = 0;
	public static final int MONTH = 1;
	public static final int YEAR = 2;
	public int type;
	public int width, height;
	/**
	 * Date of the middle page. shift mutates this instance and getCalendar hands it out live,
	 * while renew and cloneCalendar work on copies.
	 */
	private Calendar theCalendar;

	private Context context;
	/**
	 * These serve both as list indexes and as the identification tag each view carries; shift
	 * keeps the two equal.
	 */
	public static final int LAST = 0;
	public static final int MIDDLE = 1;
	public static final int NEXT = 2;

	// Filled on a worker thread while the UI thread reads it, so each add, remove and walk is safe
	// across threads.
	private CopyOnWriteArrayList<BaseCalendarView> calendarViews;

	/**
	 * Suffixes appended to the caller's tag, so the tag main stores the keys main_year, main_month
	 * and main_date.
	 */
	private static final String K_YEAR = "_year";
	private static final String K_MONTH = "_month";
	private static final String K_DATE = "_date";

	public interface OnCompleteListener {
		void onComplete(CalendarViews cvs);
	}

	public CalendarViews(Context ctx, int type, int width, int height) {
		this.context = ctx;
		this.type = type;
		this.width = width;
		this.height = height;
		calendarViews = new CopyOnWriteArrayList<BaseCalendarView>();
	}

	public static CalendarViews newCalendarView(Context ctx, int type,
			Calendar calendar, int width, int height,
			final OnCompleteListener l) {
		CalendarViews cvs = new CalendarViews(ctx, type, width, height);
		cvs.renew(calendar, l);
		return cvs;
	}

	/**
	 * Searches by identification tag, not by index. Right after renew the middle page sits alone
	 * at index 0 and is still found this way. Returns null if no page carries MIDDLE.
	 */
	public BaseCalendarView getMiddleView() {
		BaseCalendarView ret = null;
		for (BaseCalendarView bcv : calendarViews) {
			if (MIDDLE == bcv.identification) {
				ret = bcv;
				break;
			}
		}
		return ret;
	}

	/**
	 * 向左滚动则前进一页，向右滚动则后退一页
	 */
	public void shift(int shiftTo) {
		// The date moves first, so the page built below is based on the new middle date.
		// DIR_SCROLL_LEFT goes one unit forward and DIR_SCROLL_RIGHT one unit back; for WEEK a
		// unit is 7 days.
		switch (type) {
		case WEEK:
			theCalendar.add(Calendar.DATE, (shiftTo == PanTask.DIR_SCROLL_LEFT ? 1 : -1) * 7);
			break;
		case MONTH:
			theCalendar.add(Calendar.MONTH, (shiftTo == PanTask.DIR_SCROLL_LEFT ? 1 : -1));
			break;
		case YEAR:
			theCalendar.add(Calendar.YEAR, (shiftTo == PanTask.DIR_SCROLL_LEFT ? 1 : -1));
			break;
		default:
			break;
		}
		// Expects all three pages to be present (isReady()). For example, in MONTH mode on March,
		// scrolling left destroys the February page, and the March and April pages slide to
		// indexes 0 and 1. A NEXT page, built from the calendar now set to April, is then
		// appended.
		switch (shiftTo) {
		case PanTask.DIR_SCROLL_LEFT:
			calendarViews.remove(LAST).destroy();
			calendarViews.add(newView(NEXT));
			break;
		case PanTask.DIR_SCROLL_RIGHT:
			calendarViews.remove(NEXT).destroy();
			calendarViews.add(0, newView(LAST));
			break;
		default:
			break;
		}
		// Relabel by position so each page's identification matches its new index after the slide.
		calendarViews.get(LAST).identification = LAST;
		calendarViews.get(MIDDLE).identification = MIDDLE;
		calendarViews.get(NEXT).identification = NEXT;
	}

	/**
	 * Builds a page of the current type for the given slot from theCalendar. MIDDLE uses the plain
	 * constructor, while LAST and NEXT pass the matching flag. The slot is also stored as the
	 * page's identification, which getMiddleView relies on.
	 */
	private BaseCalendarView newView(int lastNext) {
		BaseCalendarView ret = null;
		switch (type) {

		case WEEK:
			switch (lastNext) {
			case MIDDLE:
				ret = new WeekCalendarView(context, theCalendar, width, height);
				break;
			case LAST:
				ret = new WeekCalendarView(context, theCalendar, width, height,
						BaseCalendarView.LAST_WEEK);
				break;
			case NEXT:
				ret = new WeekCalendarView(context, theCalendar, width, height,
						BaseCalendarView.NEXT_WEEK);
				break;
			}
			break;

		case MONTH:
			switch (lastNext) {
			case MIDDLE:
				ret = new MonthCalendarView(context, theCalendar, width, height);
				break;
			case LAST:
				ret = new MonthCalendarView(context, theCalendar, width,
						height, BaseCalendarView.LAST_MONTH);
				break;
			case NEXT:
				ret = new MonthCalendarView(context, theCalendar, width,
						height, BaseCalendarView.NEXT_MONTH);
				break;
			}
			break;

		case YEAR:
			switch (lastNext) {
			case MIDDLE:
				ret = new YearCalendarView(context, theCalendar, width, height);
				break;
			case LAST:
				ret = new YearCalendarView(context, theCalendar, width, height,
						BaseCalendarView.LAST_YEAR);
				break;
			case NEXT:
				ret = new YearCalendarView(context, theCalendar, width, height,
						BaseCalendarView.NEXT_YEAR);
				break;
			}
			break;

		default:
			break;
		}
		ret.identification = lastNext;
		return ret;
	}

	public BaseCalendarView renew(Calendar calendar, final OnCompleteListener l) {
		// Copies the date so the caller's Calendar is never shifted by this object, and destroys
		// the old pages before the list is replaced.
		this.theCalendar = (Calendar) calendar.clone();
		destroy();
		// A new list, so a fill still running from an earlier renew adds to the old one only.
		final CopyOnWriteArrayList<BaseCalendarView> views = new CopyOnWriteArrayList<BaseCalendarView>();
		calendarViews = views;
		BaseCalendarView bcv = newView(MIDDLE);
		this.calendarViews.add(bcv);
		// NEXT is appended after the middle page and LAST inserted at index 0, giving the LAST,
		// MIDDLE, NEXT order. The listener runs on this worker thread, not on the thread that
		// called renew.
		new Thread(new Runnable() {

			@Override
			public void run() {
				views.add(newView(NEXT));
				views.add(0, newView(LAST));

				if (l != null)
					l.onComplete(CalendarViews.this);
			}
		}).start();
		// Returns the middle page at once, before its neighbours exist.
		return bcv;
	}

	/**
	 * Null until the background fill has produced all three pages.
	 */
	public BaseCalendarView getLastView() {
		BaseCalendarView ret = null;
		if (3 == calendarViews.size())
			ret = calendarViews.get(LAST);
		return ret;
	}

	public BaseCalendarView getNextView() {
		BaseCalendarView ret = null;
		if (3 == calendarViews.size())
			ret = calendarViews.get(NEXT);
		return ret;
	}

	public void destroy() {
		for (BaseCalendarView bcv : calendarViews) {
			bcv.destroy();
		}
	}

	public Calendar cloneCalendar() {
		return (Calendar) this.theCalendar.clone();
	}

	public Calendar getCalendar() {
		return theCalendar;
	}

	public boolean isReady() {
		return 3 == calendarViews.size();
	}

	public void saveState(SharedPreferences.Editor ed, String tag) {
		ed.putInt(tag + K_YEAR, theCalendar.get(Calendar.YEAR));
		ed.putInt(tag + K_MONTH, theCalendar.get(Calendar.MONTH));
		ed.putInt(tag + K_DATE, theCalendar.get(Calendar.DATE));
	}

	/**
	 * Each missing key falls back to today's value for that field on its own. MONTH is zero-based
	 * as in Calendar, and the result's time of day is midnight.
	 */
	public static Calendar loadState(SharedPreferences sp, String tag) {
		int year = sp.getInt(tag + K_YEAR,
				Calendar.getInstance().get(Calendar.YEAR));
		int month = sp.getInt(tag + K_MONTH,
				Calendar.getInstance().get(Calendar.MONTH));
		int date = sp.getInt(tag + K_DATE,
				Calendar.getInstance().get(Calendar.DATE));
		Calendar ret = new GregorianCalendar(year, month, date);
		return ret;
	}

	/**
	 * 比较当前时间，与给出的时间
	 * 
	 * @return 给出的时间 大于：>0 等于：==0 小于：<0
	 */
	public int compareTime(Calendar cal) {
		// Compares at the granularity of type. For MONTH with the page on 15 March, a cal on 1
		// March gives 0, and a cal in any later month or year gives 1 because
		// theCalendar.before(cal) holds. WEEK matches on year plus WEEK_OF_YEAR. An unlisted type
		// returns 0.
		int ret = 0;
		switch (type) {
		case CalendarViews.WEEK:
			if (theCalendar.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
				if (theCalendar.get(Calendar.WEEK_OF_YEAR) == cal
						.get(Calendar.WEEK_OF_YEAR))
					// 相等
					ret = 0;
				else
					ret = theCalendar.before(cal) ? 1 : -1;
			else
				ret = theCalendar.before(cal) ? 1 : -1;
			break;
		case CalendarViews.MONTH:
			if (theCalendar.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
				if (theCalendar.get(Calendar.MONTH) == cal.get(Calendar.MONTH))
					// 相等
					ret = 0;
				else
					ret = theCalendar.before(cal) ? 1 : -1;
			else
				ret = theCalendar.before(cal) ? 1 : -1;
			break;
		case CalendarViews.YEAR:
			if (theCalendar.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
				// 相等
				ret = 0;
			else
				ret = theCalendar.before(cal) ? 1 : -1;
			break;
		}
		return ret;
	}

	public boolean isThisYear() {
		return this.theCalendar.get(Calendar.YEAR) == Calendar.getInstance()
				.get(Calendar.YEAR);
	}

	public boolean isThisMonth() {
		boolean ret = false;
		if (this.theCalendar.get(Calendar.YEAR) == Calendar.getInstance().get(
				Calendar.YEAR)
				&& this.theCalendar.get(Calendar.MONTH) == Calendar
						.getInstance().get(Calendar.MONTH))
			ret = true;
		return ret;
	}

	public boolean isThisWeek() {
		boolean ret = false;
		if (this.theCalendar.get(Calendar.YEAR) == Calendar.getInstance().get(
				Calendar.YEAR)
				&& this.theCalendar.get(Calendar.WEEK_OF_YEAR) == Calendar
						.getInstance().get(Calendar.WEEK_OF_YEAR))
			ret = true;
		return ret;
	}

	@Override
	public String toString() {
		return String.format("< type:%d, %dx%d >", type, width, height);
	}

	public int getPosition() {
		int position = -1;
		// Compares the middle page's exact class, so a subclass yields -1. The result decides
		// whether isWeather and isEvent consult flip types at all.
		Class cls = getMiddleView().getClass();
		if (cls.equals(WeekCalendarView.class)) {
			position = CalendarViews.WEEK;
		} else if (cls.equals(MonthCalendarView.class)) {
			position = CalendarViews.MONTH;
		} else if (cls.equals(YearCalendarView.class)) {
			position = CalendarViews.YEAR;
		}
		return position;
	}

	/* 有天气 */
	public boolean isWeather(long flipIndex) {
		boolean ret = false;
		// Year pages never report weather. Week and month pages ask the middle page for the flip
		// type at flipIndex, and any other position gives false.
		switch (getPosition()) {
		case CalendarViews.WEEK:
		case CalendarViews.MONTH:
			ret = BaseCalendarView.FLP_WEATHER == getMiddleView().getFlipType(flipIndex);
			break;
		case CalendarViews.YEAR:
			ret = false;
			break;
		}
		return ret;
	}

	/* 有事件 */
	public boolean isEvent(long flipIndex) {
		boolean ret = false;
		switch (getPosition()) {
		case CalendarViews.WEEK:
		case CalendarViews.MONTH:
			ret = BaseCalendarView.FLP_GREGORIAN == getMiddleView().getFlipType(flipIndex);
			break;
		case CalendarViews.YEAR:
			ret = false;
			break;
		}
		return ret;
	}

}
