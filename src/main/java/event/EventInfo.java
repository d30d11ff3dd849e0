package event;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract.Events;
import android.text.format.DateUtils;

import calendar.CalendarUtility;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import main.MyImageCache;
import main.MyImageCacheCompact;

import repeatable.RepeatableEvents;

/**
 * One event of the calendar provider, or one occurrence of a repeating event. An occurrence keeps
 * the series start in startDate and its own date in repeatDate. equals stays identity-based, so
 * removing an occurrence from a list removes that very one.
 */
public class EventInfo implements Parcelable, Comparable<EventInfo> {
	/**
	 * Matches one row by _ID; getIdArgs supplies the value, so updates and deletes touch only
	 * eventId's row.
	 */
	private static final String SELECTION_ID = String.format("( ( %s=? ) )", Events._ID);

	/**
	 * Stays -1 until insert gets an id back from the provider.
	 */
	public long eventId = -1;
	public long originalId;
	public int calendarType;
	public int status = Events.STATUS_CONFIRMED;
	public int deleted;
	public String title;
	public String description;
	public String location;
	public String rrule;
	public Calendar startDate;
	public Calendar endDate;
	public Calendar repeatDate;
	public Calendar agendaDate;
	public boolean allDay;
	public int colorIndex;
	public int operation;
	public DaysInfo daysInfo;

	/**
	 * Kept so an occurrence's end can be rebuilt from its own start; getValues recomputes it from
	 * endDate before each write.
	 */
	private long duration; // milliseconds from start to end
	private int columnNum;

	public EventInfo(Calendar start, Calendar end) {
		startDate = start;
		endDate = end;
		duration = end.getTimeInMillis() - start.getTimeInMillis();
	}

	/**
	 * Reads the row by column name, so any projection holding the columns will do; no date grid.
	 */
	public EventInfo(Cursor cur) {
		calendarType = CalendarCenter.getInstance().getType(getString(cur, Events.CALENDAR_ID));
		eventId = getLong(cur, Events._ID);
		originalId = getLong(cur, Events.ORIGINAL_ID);
		title = getString(cur, Events.TITLE);
		description = getString(cur, Events.DESCRIPTION);
		location = getString(cur, Events.EVENT_LOCATION);
		rrule = getString(cur, Events.RRULE);
		status = (int) getLong(cur, Events.STATUS);
		deleted = (int) getLong(cur, Events.DELETED);
		allDay = getLong(cur, Events.ALL_DAY) != 0;
		try {
			// A colour key of "14" gives 2; a null or non-numeric key gives 0.
			colorIndex = Integer.parseInt(getString(cur, Events.EVENT_COLOR_KEY)) % 12;
		} catch (NumberFormatException e) {
			colorIndex = 0;
		}
		// A missing or null DTSTART reads as 0 here.
		startDate = toCalendar(getLong(cur, Events.DTSTART));
		// A repeating row has no DTEND but a DURATION such as "P3600S" or "PT1H".
		String dtEnd = getString(cur, Events.DTEND);
		// Example: DURATION "PT1H" gives 3,600,000 ms, so endDate is start plus one hour.
		duration = (dtEnd != null) ? Long.parseLong(dtEnd) - startDate.getTimeInMillis()
				: parseDuration(getString(cur, Events.DURATION));
		endDate = toCalendar(startDate.getTimeInMillis() + duration);
	}

	public EventInfo(Cursor cur, Calendar periodStart, Calendar periodEnd, int columnNum) {
		this(cur);
		this.columnNum = columnNum;
		setDateArray(periodStart, periodEnd);
	}

	/**
	 * One occurrence of a repeating row; the caller goes on moving the occurrence Calendar.
	 */
	public EventInfo(Cursor cur, Calendar periodStart, int columnNum, Calendar occurrence) {
		this(cur);
		this.columnNum = columnNum;
		// Cloned because the caller keeps moving the Calendar it passed in.
		repeatDate = (Calendar) occurrence.clone();
		setDateArray(periodStart, null);
	}

	/**
	 * Must read in exactly the order writeToParcel writes; daysInfo is not in the parcel and comes
	 * back null.
	 */
	private EventInfo(Parcel in) {
		eventId = in.readLong();
		originalId = in.readLong();
		calendarType = in.readInt();
		status = in.readInt();
		deleted = in.readInt();
		title = in.readString();
		description = in.readString();
		location = in.readString();
		rrule = in.readString();
		startDate = (Calendar) in.readSerializable();
		endDate = (Calendar) in.readSerializable();
		repeatDate = (Calendar) in.readSerializable();
		agendaDate = (Calendar) in.readSerializable();
		allDay = (1 == in.readInt());
		colorIndex = in.readInt();
		operation = in.readInt();
		duration = in.readLong();
		columnNum = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(eventId);
		out.writeLong(originalId);
		out.writeInt(calendarType);
		out.writeInt(status);
		out.writeInt(deleted);
		out.writeString(title);
		out.writeString(description);
		out.writeString(location);
		out.writeString(rrule);
		out.writeSerializable(startDate);
		out.writeSerializable(endDate);
		out.writeSerializable(repeatDate);
		out.writeSerializable(agendaDate);
		out.writeInt(allDay ? 1 : 0);
		out.writeInt(colorIndex);
		out.writeInt(operation);
		out.writeLong(duration);
		out.writeInt(columnNum);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<EventInfo> CREATOR = new Parcelable.Creator<EventInfo>() {
		@Override
		public EventInfo createFromParcel(Parcel in) {
			return new EventInfo(in);
		}

		@Override
		public EventInfo[] newArray(int size) {
			return new EventInfo[size];
		}
	};

	/**
	 * A copy with its own Calendars, made through a Parcel; daysInfo is not copied.
	 */
	public static EventInfo copy(EventInfo ei) {
		Parcel p = Parcel.obtain();
		ei.writeToParcel(p, 0);
		// Rewinds to the start, or the read would begin after the written data.
		p.setDataPosition(0);
		EventInfo ret = CREATOR.createFromParcel(p);
		// The copy no longer refers to the Parcel, so it can go back to the pool here.
		p.recycle();
		return ret;
	}

	/**
	 * Holidays and birthdays first, then by the start of the occurrence.
	 */
	@Override
	public int compareTo(EventInfo another) {
		// The larger calendarType sorts first; both are small ints, so the subtraction cannot
		// overflow.
		int ret = another.calendarType - calendarType;
		if (0 == ret)
			ret = getStart().compareTo(another.getStart());
		return ret;
	}

	/**
	 * By date only, and positive when b falls on a later date than a: the reverse of
	 * CalendarUtility.dateCompare, as TimePeriod expects.
	 */
	public static int dateCompare(Calendar a, Calendar b) {
		return CalendarUtility.dateCompare(b, a);
	}

	/**
	 * Whether this cancelled exception falls on the date of the given occurrence.
	 */
	public boolean isSameDate(EventInfo other) {
		return CalendarUtility.isSameDate(getStart(), other.getStart());
	}

	public boolean isRepeatable() {
		// An empty rule counts as not repeating, like a null one.
		return rrule != null && rrule.length() > 0;
	}

	public boolean isHoliday() {
		return CalendarInfo.TYPE_HOLIDAY == calendarType;
	}

	/**
	 * Marks the grid cells the event covers: cell i is i days after periodStart's date, rows are
	 * columnNum cells wide. An all-day end (08:00 the next day) or a midnight end is exclusive. A
	 * null periodEnd clips only the start. Nothing inside the period leaves daysInfo null.
	 */
	public void setDateArray(Calendar periodStart, Calendar periodEnd) {
		Calendar end = getEnd();
		int first = days(periodStart, getStart());
		int last = days(periodStart, end);
		// Example: periodStart June 1 and an event June 3 10:00 to June 4 00:00 give first 2, last
		// 3, then last 2. The last > first test keeps a one-cell event from losing its only cell.
		if (last > first && (allDay || (0 == end.get(Calendar.HOUR_OF_DAY) && 0 == end.get(Calendar.MINUTE))))
			last--;
		// The period end's own day still counts, since the loop runs up to last inclusive.
		if (periodEnd != null)
			last = Math.min(last, days(periodStart, periodEnd));

		// Reset on every call, so an event that left the period no longer marks its old cells.
		daysInfo = null;
		// An event that began before the period starts at cell 0.
		for (int i = Math.max(first, 0); i <= last; i++) {
			if (daysInfo == null)
				daysInfo = new DaysInfo();
			daysInfo.addDay(i, columnNum);
		}
	}

	/**
	 * Rebuilds the end after startDate moved, keeping the length.
	 */
	public void setEndDateFromDuration() {
		endDate = toCalendar(startDate.getTimeInMillis() + duration);
	}

	public int getTextColor() {
		return ItemDialog.getItemTextColor(getBlockIndex());
	}

	public Drawable getDrawable(Context context, int height) {
		return MyImageCache.getInstance().getBlockDrawable(getBlockIndex(), MyImageCacheCompact.BLOCK_NORMAL);
	}

	public Drawable getItemDrawable(Context context, int height) {
		return getDrawable(context, height);
	}

	/**
	 * The time range of the row; the day list and the agenda list are grouped by date, so the date
	 * shows only when the event spans days. Agenda rows use short forms.
	 */
	public String getTimeText(Context context, boolean isLayout) {
		long start = getStart().getTimeInMillis();
		long end = getEnd().getTimeInMillis();
		int flags = DateUtils.FORMAT_SHOW_TIME;
		if (allDay) {
			flags = DateUtils.FORMAT_SHOW_DATE;
			// The all-day end is the next midnight; a day back makes a one-day event show a single
			// date.
			end -= DateUtils.DAY_IN_MILLIS;
		}
		if (isLayout)
			flags |= DateUtils.FORMAT_ABBREV_ALL;
		return DateUtils.formatDateRange(context, start, end, flags);
	}

	/**
	 * Draws the bar of a month or week bitmap: the block, widened to right when right > 0. A
	 * holiday takes the whole line of its cell.
	 */
	public void draw(Context context, Canvas canvas, int textSize, EventBlock block, int right) {
		drawBlock(canvas, MyImageCache.getInstance(), getRect(block, right), textSize);
	}

	/**
	 * Draws a multi-day strip of the widget into a bitmap of its own.
	 */
	public void draw(Context context, Canvas canvas, int textSize, Rect rc) {
		drawBlock(canvas, MyImageCacheCompact.getInstance(context), rc, textSize);
	}

	public void widgetDraw(Context context, Canvas canvas, int textSize, EventBlock block, int right) {
		drawBlock(canvas, MyImageCacheCompact.getInstance(context), getRect(block, right), textSize);
	}

	/**
	 * Inserts the event into the main calendar and takes the new id; returns -1 on failure.
	 */
	public long insert(Context context) {
		ContentValues cv = getValues();
		cv.put(Events.CALENDAR_ID, CalendarCenter.getInstance().getMainCalendarId());
		Uri uri = context.getContentResolver().insert(Events.CONTENT_URI, cv);
		long id = -1;
		// eventId changes only when the provider returned a Uri.
		if (uri != null)
			id = eventId = ContentUris.parseId(uri);
		return id;
	}

	public int update(Context context) {
		return context.getContentResolver().update(Events.CONTENT_URI, getValues(), SELECTION_ID, getIdArgs());
	}

	/**
	 * Deletes the whole event; a repeating one goes with all its occurrences.
	 */
	public int delete(Context context) {
		return context.getContentResolver().delete(Events.CONTENT_URI, SELECTION_ID, getIdArgs());
	}

	public ContentProviderOperation getUpdateOperation() {
		return ContentProviderOperation.newUpdate(Events.CONTENT_URI)
				.withSelection(SELECTION_ID, getIdArgs()).withValues(getValues()).build();
	}

	public ContentProviderOperation getDeleteOperation() {
		return ContentProviderOperation.newDelete(Events.CONTENT_URI)
				.withSelection(SELECTION_ID, getIdArgs()).build();
	}

	/**
	 * "This one": a cancelled exception for the occurrence on date's day, at the series' time.
	 */
	public void makeRepeatSingleException(Context context, Calendar date) {
		// Date from date, time of day from the series: a series at 08:00 and June 12 give June 12
		// 08:00.
		Calendar cal = (Calendar) startDate.clone();
		cal.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		insertCancelled(context, eventId, cal);
	}

	/**
	 * "This and following": the series ends the day before date, by count or by until as its rule
	 * has it. When nothing is left before date the whole series goes, since a count of 0 would
	 * make the rule endless.
	 */
	public void deleteRepeatFuture(Context context, Calendar date, RepeatableEvents re) {
		Calendar cal = (Calendar) date.clone();
		// Example: a series from June 10 and date June 10 give cal June 9, before the start, so
		// the whole series is deleted.
		cal.add(Calendar.DAY_OF_MONTH, -1);
		// re is changed in place either way.
		if (re.count > 0)
			re.count = re.countUntilDate(cal);
		else
			re.dtUntil = cal;
		if (days(startDate, cal) < 0 || (0 == re.count && null == re.dtUntil)) {
			delete(context);
		} else {
			rrule = re.makeRRule();
			update(context);
		}
	}

	/**
	 * Copies this cancelled exception onto another series.
	 */
	public void insertException(Context context, long newOriginalId) {
		insertCancelled(context, newOriginalId, startDate);
	}

	private void insertCancelled(Context context, long originalId, Calendar start) {
		ContentValues cv = new ContentValues();
		cv.put(Events.CALENDAR_ID, CalendarCenter.getInstance().getMainCalendarId());
		cv.put(Events.ORIGINAL_ID, originalId);
		// The exception names its occurrence by start time, which has to match the series' start
		// on that day.
		cv.put(Events.ORIGINAL_INSTANCE_TIME, start.getTimeInMillis());
		cv.put(Events.STATUS, Events.STATUS_CANCELED);
		cv.put(Events.DTSTART, start.getTimeInMillis());
		cv.put(Events.DTEND, start.getTimeInMillis() + duration);
		cv.put(Events.ALL_DAY, allDay ? 1 : 0);
		cv.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		context.getContentResolver().insert(Events.CONTENT_URI, cv);
	}

	/**
	 * The columns that the editor sets. The duration follows the edited end first; a repeating
	 * event keeps DURATION and no DTEND, as the provider wants.
	 */
	private ContentValues getValues() {
		// Keeps duration in step with an edited end, both for getEnd and for the DURATION string
		// below.
		if (endDate != null)
			duration = endDate.getTimeInMillis() - startDate.getTimeInMillis();
		ContentValues cv = new ContentValues();
		cv.put(Events.TITLE, title);
		cv.put(Events.DESCRIPTION, description);
		cv.put(Events.EVENT_LOCATION, location);
		cv.put(Events.DTSTART, startDate.getTimeInMillis());
		cv.put(Events.ALL_DAY, allDay ? 1 : 0);
		cv.put(Events.RRULE, rrule);
		cv.put(Events.STATUS, status);
		cv.put(Events.EVENT_COLOR_KEY, Integer.toString(colorIndex));
		cv.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		if (isRepeatable()) {
			cv.putNull(Events.DTEND);
			// Whole seconds: 90 minutes give "P5400S"; leftover milliseconds are dropped.
			cv.put(Events.DURATION, String.format("P%dS", duration / 1000));
		} else {
			cv.put(Events.DTEND, startDate.getTimeInMillis() + duration);
			cv.putNull(Events.DURATION);
		}
		return cv;
	}

	private String[] getIdArgs() {
		return new String[] {Long.toString(eventId)};
	}

	private Calendar getStart() {
		return (repeatDate != null) ? repeatDate : startDate;
	}

	private Calendar getEnd() {
		// An occurrence's endDate is the series' first end, so its end is rebuilt from its own
		// start.
		return (repeatDate == null && endDate != null) ? endDate : toCalendar(getStart().getTimeInMillis() + duration);
	}

	private int getBlockIndex() {
		int ret = colorIndex;
		// Holiday and birthday colours override the event's own colour index.
		if (isHoliday())
			ret = MyImageCache.INDEX_HOLIDAY;
		else if (CalendarInfo.TYPE_BIRTHDAY == calendarType)
			ret = MyImageCache.INDEX_BIRTHDAY;
		return ret;
	}

	private Rect getRect(EventBlock block, int right) {
		Rect rc = null;
		// Only an unwidened holiday takes the whole line; when occupyLine gives null the block's
		// own rect is used.
		if (0 == right && isHoliday())
			rc = block.cell.occupyLine(eventId, block.index);
		if (null == rc)
			rc = block.getRect();
		if (right > 0)
			rc.right = right;
		return rc;
	}

	/**
	 * The small colour block with the title, centred when it fits; a square block shows only the
	 * short label that the editor's item box shows.
	 */
	private void drawBlock(Canvas canvas, MyImageCacheCompact cache, Rect rc, int textSize) {
		Drawable d = cache.getBlockDrawable(getBlockIndex(), MyImageCacheCompact.BLOCK_SMALL);
		d.setBounds(rc);
		d.draw(canvas);

		// A block wider than tall shows the full title; otherwise only the short label.
		String text = (rc.width() > rc.height()) ? title : EventLayout.getText(title);
		// A null text leaves the coloured block without a label.
		if (text == null)
			return;
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(getTextColor());
		p.setTextSize(textSize);
		Paint.FontMetrics fm = p.getFontMetrics();
		// Centred when it fits; a text wider than the block starts at its left edge and the clip
		// cuts the rest.
		float x = Math.max(rc.left, rc.exactCenterX() - p.measureText(text) / 2);
		canvas.save();
		canvas.clipRect(rc);
		// ascent is negative, so this puts the middle of the glyphs on the block's centre line.
		canvas.drawText(text, x, rc.exactCenterY() - (fm.ascent + fm.descent) / 2, p);
		canvas.restore();
	}

	/**
	 * Whole calendar days from from's date to to's date.
	 */
	private static int days(Calendar from, Calendar to) {
		// Dates only, at midnight in the default zone, so the time of day cannot change the count.
		Calendar a = new GregorianCalendar(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
		Calendar b = new GregorianCalendar(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
		// Rounding absorbs 23- and 25-hour days around daylight-saving changes.
		return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / (double) DateUtils.DAY_IN_MILLIS);
	}

	private static Calendar toCalendar(long ms) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		return cal;
	}

	/**
	 * RFC 5545 durations: "P3600S", "PT1H", "P1D", "P1W", "P1DT2H30M".
	 */
	private static long parseDuration(String s) {
		long ms = 0, n = 0;
		if (s != null) {
			// Digits build a number; any letter adds it for its unit and clears it, so "P" and "T"
			// only clear. "P1DT2H30M" gives 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000 ms; a
			// null string gives 0.
			for (char c : s.toUpperCase().toCharArray()) {
				if (Character.isDigit(c)) {
					n = n * 10 + (c - '0');
					continue;
				}
				switch (c) {
				case 'W': ms += n * 7 * DateUtils.DAY_IN_MILLIS; break;
				case 'D': ms += n * DateUtils.DAY_IN_MILLIS; break;
				case 'H': ms += n * DateUtils.HOUR_IN_MILLIS; break;
				case 'M': ms += n * DateUtils.MINUTE_IN_MILLIS; break;
				case 'S': ms += n * DateUtils.SECOND_IN_MILLIS; break;
				}
				n = 0;
			}
		}
		return ms;
	}

	private static String getString(Cursor cur, String column) {
		int i = cur.getColumnIndex(column);
		// A missing column or a NULL value gives null; getLong gives 0 for the same cases.
		return (i < 0 || cur.isNull(i)) ? null : cur.getString(i);
	}

	private static long getLong(Cursor cur, String column) {
		int i = cur.getColumnIndex(column);
		return (i < 0 || cur.isNull(i)) ? 0 : cur.getLong(i);
	}
}
