/*
 * Expands a calendar event's recurrence rule into the dates it falls on inside a date window, and
 * rebuilds rule text from the parsed fields. parse() splits the rule into fields, storing the
 * frequency as a Calendar field constant so dates step with Calendar.add. set() reads start and
 * rule from a CalendarContract cursor row, trims the series to the window, and setEvents() walks
 * the occurrences, adding one EventInfo per date to the caller's list. makeRRule(),
 * countUntilDate() and getMonthDayTag() serve the repeat editor.
 */
package repeatable;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;

import com.telrivo.p103_2.R;

import event.EventInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class RepeatableEvents implements Parcelable {
	/**
	 * Returned by getWeekDay and getFrequency when a token matches no known code.
	 */
	private final int ERROR = -1;
	private final int WEEK_COUNT = 0;
	private final int LAST_WEEK_DAY = 1;

	public static final String S_FREQ = "freq";
	public static final String S_UNTIL = "until";
	public static final String S_COUNT = "count";
	public static final String S_INTERVAL = "interval";
	public static final String S_BYWEEKNO = "byweekno";
	public static final String S_BYMONTHDAY = "bymonthday";
	public static final String S_BYYEARDAY = "byyearday";
	public static final String S_WKST = "wkst";
	public static final String S_BYDAY = "byday";

	public static final String S_DAILY = "daily";
	public static final String S_WEEKLY = "weekly";
	public static final String S_MONTHLY = "monthly";
	public static final String S_YEARLY = "yearly";

	public static final String S_MO = "mo", S_TU = "tu", S_WE = "we",
			S_TH = "th", S_FR = "fr", S_SA = "sa", S_SU = "su";

	/**
	 * Adding WEEK_OF_YEAR moves a date by whole weeks, so cal.add(frequency, interval) works for
	 * every frequency.
	 */
	public static final int WEEKLY = Calendar.WEEK_OF_YEAR;
	public static final Parcelable.Creator<RepeatableEvents> CREATOR = new Parcelable.Creator<RepeatableEvents>() {
		@Override
		public RepeatableEvents createFromParcel(final Parcel in) {
			return new RepeatableEvents(in);
		}

		@Override
		public RepeatableEvents[] newArray(final int size) {
			return new RepeatableEvents[size];
		}
	};

	public String rrule;
	public int frequency; /* YEARLY, MONTHLY, WEEKLY, DAILY */
	/**
	 * 0 means no limit; setEvents then runs until the stop date.
	 */
	public int count;
	/**
	 * Negative counts back from the month's end, -1 being the last day; 0 means unset.
	 */
	public int byMonthDay; /* Day of Month */
	public WeekDays byWeekDays; /* Day of Week */
	public Calendar dtStart;
	public Calendar dtUntil;

	public int interval = 1;
	private Calendar periodEnd;
	private Calendar periodStart;
	private int columnNum;

	/**
	 * Reads in exactly the order writeToParcel writes; changing one side alone shifts every later
	 * value.
	 */
	private RepeatableEvents(final Parcel in) {
		periodStart = (Calendar) in.readSerializable();
		periodEnd = (Calendar) in.readSerializable();
		dtUntil = (Calendar) in.readSerializable();
		dtStart = (Calendar) in.readSerializable();
		columnNum = in.readInt();

		frequency = in.readInt();
		count = in.readInt();
		interval = in.readInt();
		byMonthDay = in.readInt();
		rrule = in.readString();
		byWeekDays = in.readParcelable(WeekDays.class.getClassLoader());
		monthDayRule = in.readString();
	}

	public RepeatableEvents(final Calendar dtStart, final String rrule) {
		this.dtStart = dtStart;
		this.rrule = rrule;
		parse();
	}

	/**
	 * Sets only the window; set() later fills start and rule from a cursor row.
	 */
	public RepeatableEvents(final Calendar periodStart,
			final Calendar periodEnd, final int columnNum) {
		this.periodStart = periodStart;
		this.periodEnd = periodEnd;
		this.columnNum = columnNum;
	}

	/**
	 * Resets the parsed fields first so a part absent from this rule leaves its default. Parts
	 * without exactly one '=' or with unknown keys are ignored; a non-numeric COUNT, INTERVAL or
	 * BYMONTHDAY makes parseInt throw.
	 */
	private void parse() {
		frequency = 0;
		count = 0;
		interval = 1;
		byMonthDay = 0;
		byWeekDays = null;
		dtUntil = null;
		if (rrule != null) {
			rrule = rrule.trim();
			String[] ss = rrule.split(";");
			for (String s : ss) {
				String[] t = s.split("=");
				if (2 == t.length) {
					if (t[0].equalsIgnoreCase(S_FREQ)) {
						frequency = getFrequency(t[1]);
					} else if (t[0].equalsIgnoreCase(S_COUNT)) {
						count = Integer.parseInt(t[1]);
					} else if (t[0].equalsIgnoreCase(S_INTERVAL)) {
						interval = Integer.parseInt(t[1]);
					} else if (t[0].equalsIgnoreCase(S_BYDAY)) {
						byWeekDays = getByWeekDays(t[1]);
						// Kept raw with its ';' so getMonthDayTag can return it as the tag's rule.
						monthDayRule = s + ";";
					} else if (t[0].equalsIgnoreCase(S_BYMONTHDAY)) {
						byMonthDay = Integer.parseInt(t[1]);
						monthDayRule = s + ";";
					} else if (t[0].equalsIgnoreCase(S_UNTIL)) {
						dtUntil = getUntil(t[1]);
					}
				}
			}
		}
	}

	/**
	 * Only a series starting before periodEnd is parsed, and it is expanded only if its end is not
	 * before periodStart.
	 */
	public void set(final Cursor cursor, final List<EventInfo> data) {
		dtStart = getDateTime(cursor, CalendarContract.Events.DTSTART);
		rrule = getString(cursor, CalendarContract.Events.RRULE);
		byMonthDay = 0;
		if (dtStart.before(periodEnd)) {
			parse();
			Calendar dtStop = (dtUntil == null || dtUntil.after(periodEnd)) ? periodEnd : dtUntil;
			Calendar dtEnd = dtUntil;
			// With COUNT but no UNTIL, the end is estimated by getEndDate and only used to skip
			// series finished before the window.
			if (dtEnd == null && 0 < count) {
				dtEnd = getEndDate(dtStart, frequency, count, interval);
			}

			getString(cursor, CalendarContract.Events.TITLE);
			if (dtEnd == null || dtEnd.after(periodStart)) {
				setEvents(cursor, data, dtStop);
			}
		}
	}

	/**
	 * Parses tokens such as "MO", "2MO" or "-1FR": a leading signed number becomes the ordinal and
	 * the rest the day; if the first one or two characters are not a number, the whole token is
	 * the day. All tokens share one ordinal, so the last numbered token sets it.
	 */
	private WeekDays getByWeekDays(final String s) {
		WeekDays weekDays = null;
		String[] ss = s.split(",");
		int fw = 1;
		for (String t : ss) {
			if (weekDays == null) {
				weekDays = new WeekDays();
				weekDays.days = new ArrayList<Integer>();
			}
			String fc = t.substring(0, fw);
			if (fc.equalsIgnoreCase("-")) {
				fw = 2;
				fc = t.substring(0, fw);
			}
			try {
				weekDays.ordinal = Integer.parseInt(fc);
				String tt = t.substring(fw, t.length());
				weekDays.days.add(getWeekDay(tt));
			} catch (final NumberFormatException e) {
				weekDays.days.add(getWeekDay(t));
			}
		}
		return weekDays;
	}

	private int getWeekDay(final String s) {
		int day = ERROR;
		if (s.equalsIgnoreCase(S_SU)) {
			day = Calendar.SUNDAY;
		} else if (s.equalsIgnoreCase(S_MO)) {
			day = Calendar.MONDAY;
		} else if (s.equalsIgnoreCase(S_TU)) {
			day = Calendar.TUESDAY;
		} else if (s.equalsIgnoreCase(S_WE)) {
			day = Calendar.WEDNESDAY;
		} else if (s.equalsIgnoreCase(S_TH)) {
			day = Calendar.THURSDAY;
		} else if (s.equalsIgnoreCase(S_FR)) {
			day = Calendar.FRIDAY;
		} else if (s.equalsIgnoreCase(S_SA)) {
			day = Calendar.SATURDAY;
		}
		return day;
	}

	/**
	 * k counts every step from dtStart, including those before periodStart, so COUNT limits the
	 * whole series, not only the visible part.
	 */
	private void setEvents(final Cursor cursor,
			final List<EventInfo> data, final Calendar dtStop) {
		int maxCount = 0;
		int[] weekInfo = new int[2];
		maxCount = (0 < count) ? count : Integer.MAX_VALUE;
		Calendar cal = (Calendar) dtStart.clone();
		if (0 < byMonthDay) {
			cal.set(Calendar.DAY_OF_MONTH, byMonthDay);
		}

		for (int k = 0; k < maxCount && !isDateAfter(cal, dtStop); k++) {
			if (isSameDateOrAfter(cal, periodStart)) {
				
				if (byWeekDays==null || 0==byWeekDays.ordinal){	// without By week count....
					data.add(new EventInfo(cursor, periodStart, columnNum, cal));
				}else{																	// with By week count		
					if (WEEKLY==frequency){	// weekly with By week count
						// Keeps a weekly date only if its week-of-month number, e.g. 3 for the
						// 15th, equals the BYDAY ordinal.
						if (getWeekDayOrdinal(cal)==byWeekDays.ordinal){
							data.add(new EventInfo(cursor, periodStart, columnNum, cal));
						}
					}
				}
			}
			if (byWeekDays == null) {
				if (Calendar.MONTH == frequency && byMonthDay<0){
					advanceMonthCountdownDay(cal, interval);						
				}else{
					cal.add(frequency, interval);
				}
			} else if (Calendar.MONTH == frequency) {
				// Monthly BYDAY dates are recomputed from dtStart for step k and added here, since
				// the check above adds nothing for a nonzero ordinal with a monthly frequency.
				cal = advanceMonthWeekDay(dtStart, byWeekDays, k);
				if (isSameDateOrAfter(cal, periodStart) && !isDateAfter(cal, dtStop)) {
					data.add(new EventInfo(cursor, periodStart, columnNum, cal));
				}
			} else {
				// weekInfo[1] is the weekday just left and weekInfo[0] the week changes since
				// dtStart; the array lives across the loop so interval skipping stays aligned.
				weekInfo[1] = cal.get(Calendar.DAY_OF_WEEK);
				advance(cal, weekInfo);
			}
		}
	}

	/**
	 * Finds the ordinal-th occurrence of the first BYDAY weekday in the month interval*k months
	 * after cal's, counting forward from the 1st for a positive ordinal or backward from the last
	 * day for a negative one. E.g. ordinal 2, Monday, month starting on a Wednesday: the 6th is
	 * Monday 1, the 13th is returned. After 42 days without a match, the date reached is returned.
	 */
	private Calendar advanceMonthWeekDay(final Calendar cal, final WeekDays wd, final int k) {
		Calendar cc = (Calendar) cal.clone();
		int advance=0, ordinal=0;
		if (0<wd.ordinal){
			ordinal	= advance = 1;			
			cc.set(Calendar.DAY_OF_MONTH, 1);
			cc.add(Calendar.MONTH, interval*k);
		}else{
			advance = ordinal = -1;
			cc.set(Calendar.DAY_OF_MONTH, 1);
			cc.add(Calendar.MONTH, interval*k+1);
			cc.add(Calendar.DATE, -1);
		}
		
		for (int i = 0; i < 42; i++) {
			if (wd.days.get(0) ==  cc.get(Calendar.DAY_OF_WEEK)){
				if (wd.ordinal==ordinal){
					return cc;
				}
				ordinal += advance;
			}
			cc.add(Calendar.DATE, advance);
		}
		return cc;
	}
	
	/**
	 * Steps one day at a time to the next BYDAY weekday in a week whose index is a multiple of
	 * interval; a week change is seen when the weekday number drops, Saturday 7 to Sunday 1. E.g.
	 * interval 2, MO,FR, from a Friday in week 0: the next Sunday makes week 1, skipped, the one
	 * after makes week 2, and that Monday is returned. Gives up after interval*7 days.
	 */
	private void advance(final Calendar calendar, final int[] weekInfo) {
		boolean found = false;
		int dd = 0;
		int k = 0;
		do {
			calendar.add(Calendar.DATE, 1);
			dd = calendar.get(Calendar.DAY_OF_WEEK);

			if (weekInfo[1] > dd) {
				weekInfo[0]++; 	// if dd is Sunday, new week
			}

			if (weekInfo[0] % interval == 0) {
				for (int d : byWeekDays.days) {
					if (d == dd) {
						found = true;
						break;
					}
				}
			}
			weekInfo[1] = dd;
		} while (!(found || ++k >= interval * 7));
	}

	/**
	 * Reads yyyyMMdd plus an optional THHmm part, ignoring seconds; Calendar months are 0-based,
	 * hence the -1.
	 */
	private Calendar getUntil(final String s) {
		int year, month, day, hour = 0, minute = 0;
		year = Integer.parseInt(s.substring(0, 4));
		month = Integer.parseInt(s.substring(4, 6)) - 1;
		day = Integer.parseInt(s.substring(6, 8));
		if (s.length() >= 13) {	// a date alone, as all-day events have it, has no time
			hour = Integer.parseInt(s.substring(9, 11));
			minute = Integer.parseInt(s.substring(11, 13));
		}

		Calendar cal = new GregorianCalendar(year, month, day, hour, minute);
		if (s.endsWith("Z")) {	// a UTC time: the same instant, in this zone
			Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			utc.clear();
			utc.set(year, month, day, hour, minute);
			cal.setTimeInMillis(utc.getTimeInMillis());
		}
		return cal;
	}

	/**
	 * E.g. weekly, count 3, interval 2 adds 42 days; an unknown frequency returns the start
	 * unchanged.
	 */
	private Calendar getEndDate(final Calendar dtStart, final int freq, final int count, final int interval) {
		Calendar dtEnd = (Calendar) dtStart.clone();
		switch (freq) {
			case Calendar.YEAR:
				dtEnd.add(Calendar.YEAR, count * interval);
				break;
			case Calendar.MONTH:
				dtEnd.add(Calendar.MONTH, count * interval);
				break;
			case WEEKLY:
				dtEnd.add(Calendar.DATE, count * 7 * interval);
				break;
			case Calendar.DATE:
				dtEnd.add(Calendar.DATE, count * interval);
				break;
		}
		return dtEnd;
	}

	private int getFrequency(final String s) {
		int ret = ERROR;
		if (s.equalsIgnoreCase(S_DAILY)) {
			ret = Calendar.DATE;
		} else if (s.equalsIgnoreCase(S_WEEKLY)) {
			ret = WEEKLY;
		} else if (s.equalsIgnoreCase(S_MONTHLY)) {
			ret = Calendar.MONTH;
		} else if (s.equalsIgnoreCase(S_YEARLY)) {
			ret = Calendar.YEAR;
		}
		return ret;
	}

	private String getString(final Cursor cursor, final String colName) {
		String ret = null;
		int index = cursor.getColumnIndex(colName);
		if (index >= 0) {
			ret = cursor.getString(index);
		}
		return ret;
	}

	/**
	 * The column holds epoch milliseconds as text; the result is in the default time zone.
	 */
	public Calendar getDateTime(final Cursor cursor, final String colName) {
		Calendar ret = null;
		String s = getString(cursor, colName);
		if (s != null) {
			ret = Calendar.getInstance();
			ret.setTimeInMillis(Long.parseLong(s));
		}
		return ret;
	}

	/**
	 * Compares by year then day of year, so times of day are ignored; each Calendar is read in its
	 * own zone.
	 */
	private boolean isSameDateOrAfter(final Calendar cal1, final Calendar cal2) {
		boolean ret = false;
		if (cal1.get(Calendar.YEAR) > cal2.get(Calendar.YEAR)) {
			ret = true;
		} else if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
			if (cal1.get(Calendar.DAY_OF_YEAR) >= cal2.get(Calendar.DAY_OF_YEAR)) {
				ret = true;
			}
		}
		return ret;
	}

	private boolean isDateAfter(final Calendar cal1, final Calendar cal2) {
		boolean ret = false;
		if (cal1.get(Calendar.YEAR) > cal2.get(Calendar.YEAR)) {
			ret = true;
		} else if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
			if (cal1.get(Calendar.DAY_OF_YEAR) > cal2.get(Calendar.DAY_OF_YEAR)) {
				ret = true;
			}
		}
		return ret;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(final Parcel out, final int flags) {
		out.writeSerializable(periodStart);
		out.writeSerializable(periodEnd);
		out.writeSerializable(dtUntil);
		out.writeSerializable(dtStart);
		out.writeInt(columnNum);

		out.writeInt(frequency);
		out.writeInt(count);
		out.writeInt(interval);
		out.writeInt(byMonthDay);
		out.writeString(rrule);
		out.writeParcelable(byWeekDays, 0);
		out.writeString(monthDayRule);
	}

	/**
	 * Steps back a week until the month changes: days 1-7 give 1, the 15th gives 3 (15, 8, 1, then
	 * the prior month).
	 */
	public static int getWeekDayOrdinal(final Calendar cal) {
		int count = 0;
		final int month = cal.get(Calendar.MONTH);
		Calendar cc = (Calendar) cal.clone();
		do{
			++count;
			cc.add(Calendar.DATE, -7);
		}while(month == cc.get(Calendar.MONTH));
		
		return count;
	}

	/**
	 * E.g. monthly, interval 2, byMonthDay 15 gives FREQ=MONTHLY;INTERVAL=2;BYMONTHDAY=15;WKST=SU.
	 * COUNT wins over UNTIL and BYDAY over BYMONTHDAY; INTERVAL appears only above 1.
	 */
	public String makeRRule() {
		String s = "";
		final String fmt1 = "%s=%s;";
		final String fmt2 = "%s=%d;";
		switch (frequency) {
			case Calendar.DATE:
				s = String.format(fmt1, S_FREQ, S_DAILY);
				break;
			case WEEKLY:
				s = String.format(fmt1, S_FREQ, S_WEEKLY);
				break;
			case Calendar.MONTH:
				s = String.format(fmt1, S_FREQ, S_MONTHLY);
				break;
			case Calendar.YEAR:
				s = String.format(fmt1, S_FREQ, S_YEARLY);
				break;
		}
		if (interval > 1) {
			s += String.format(fmt2, S_INTERVAL, interval);
		}
		if (count > 0) {
			s += String.format(fmt2, S_COUNT, count);
		} else if (dtUntil != null) {
			s += getUntilString(dtUntil);
		}
		if (byWeekDays != null) {
			s += byWeekDays.toString();
		} else if (byMonthDay != 0) {
			s += String.format(fmt2, S_BYMONTHDAY, byMonthDay);
		}

		s = (s + "WKST=SU").toUpperCase();
		return s;
	}

    /**
     * Counts rule dates from dtStart up to and including the day of cal; 0 if dtStart is already
     * past cal.
     */
    public int countUntilDate(Calendar cal) {
		int cc = 0;
		Calendar step = (Calendar) dtStart.clone();
        while(beforeDate(step, cal)){
            
			++cc;
			switch(frequency){
			case Calendar.YEAR:		step.add(Calendar.YEAR, interval);	break;
			case Calendar.MONTH:	
				if (byWeekDays!=null){	
					if (byWeekDays.ordinal!=0){
						step = advanceMonthWeekDay(dtStart, byWeekDays, cc);
					}else{
						byWeekDays.advanceWeekDay(step, 1);
					}
				}else{
					if (byMonthDay>=0){
						step.add(Calendar.MONTH, interval);	
					}else if(byMonthDay<0){
						advanceMonthCountdownDay(step, interval);	
					}
				}
				break;
			
			case WEEKLY:
				if (byWeekDays!=null){
					byWeekDays.advanceWeekDay(step, interval);
				}else{
					step.add(WEEKLY, interval);
				}
				break;
				
			case Calendar.DATE:		step.add(Calendar.DATE, interval);	break;
			}
        }
        
		return cc;
	}

    /**
     * Whole days since the epoch in UTC, so days split at UTC midnight; equal days also give true.
     */
    private boolean beforeDate(final Calendar cal1, final Calendar cal2) {
        long dayInMillis = 24*3600*1000;
        long ms1 = cal1.getTimeInMillis()/dayInMillis;
        long ms2 = cal2.getTimeInMillis()/dayInMillis;
        return (ms1<=ms2)?true:false;
    }

    /**
     * Jumps interval+1 months, goes to the 1st, then adds the negative byMonthDay. E.g. -1,
     * interval 1, from April: June 1st minus one day is May 31st.
     */
    private void advanceMonthCountdownDay(Calendar step, int interval) {
        step.add(Calendar.MONTH, interval+1);
        step.set(Calendar.DAY_OF_MONTH, 1);
        step.add(Calendar.DAY_OF_MONTH, byMonthDay);
    }

	private void advanceMonthWeekDay2(final Calendar step) {
		if (0<byWeekDays.ordinal){	// 1st 2nd 3rd 4th
			step.add(Calendar.MONTH, interval);
			step.set(Calendar.DAY_OF_MONTH, 1);
		}else if(0>byWeekDays.ordinal){	// -1th -2th -3th -4th
			step.add(Calendar.MONTH, interval+1);
			step.set(Calendar.DAY_OF_MONTH, 1);
			step.add(Calendar.DATE, -1);
		}
		byWeekDays.advanceWeekDay(step, interval);
		if (1<byWeekDays.ordinal){
			step.add(Calendar.DATE, (byWeekDays.ordinal-1)*7);
		}
	}


	/**
	 * Seconds are always 00, so getUntil reads the result back to the same minute.
	 */
	public static String getUntilString(final Calendar cal) {
		final String fmt = "yyyyMMdd'T'HHmm00'Z'";
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return String.format("%s=%s;", S_UNTIL, sdf.format(cal.getTime()));
	}

	/**
	 * The label uses dayInfo's day but the rule uses dtStart's, so dtStart must be set.
	 */
	public RepeatOptionDialog.RepeatOptionTag getDefaultMonthDayTag(final Context context, final Calendar dayInfo) {
		RepeatOptionDialog.RepeatOptionTag tag = new RepeatOptionDialog.RepeatOptionTag();
		tag.text = RepeatMonthDaySelector.getMonthDayText(context, "", dayInfo.get(Calendar.DAY_OF_MONTH));
		tag.rule = String.format("%s=%d;", S_BYMONTHDAY, dtStart.get(Calendar.DAY_OF_MONTH));
		tag.monthDayIndex = RepeatOptionDialog.MONTH_NORMAL_DAY;
		return tag;
	}
	
	private String monthDayRule;
	public RepeatOptionDialog.RepeatOptionTag getMonthDayTag(final Context context, final Calendar dayInfo) {
		RepeatOptionDialog.RepeatOptionTag tag = new RepeatOptionDialog.RepeatOptionTag();
		if (rrule == null){
			tag = getDefaultMonthDayTag(context, dayInfo);
		}else{
			tag.rule = monthDayRule;
			if (Calendar.MONTH == frequency){
				if (byWeekDays == null){
					if (0<byMonthDay){
						tag.text = RepeatMonthDaySelector.getMonthDayText(context, "", byMonthDay);
						tag.monthDayIndex = RepeatOptionDialog.MONTH_NORMAL_DAY;
					}else if (1==Math.abs(byMonthDay)){
						tag.text = context.getResources().getString(R.string.repeat_month_day_3);
						tag.monthDayIndex = RepeatOptionDialog.MONTH_LAST_DAY;
					}else {
						String s = context.getResources().getString(R.string.repeat_month_day_2);
						tag.text = String.format(s, Math.abs(byMonthDay));
						tag.monthDayIndex = RepeatOptionDialog.MONTH_COUNTDOWN_DAY;
					}
				}else{
					String weekText = getWeekText();
					if (0<byWeekDays.ordinal){
						String s = context.getResources().getString(R.string.repeat_month_week_day_2);
						tag.text = String.format(s, byWeekDays.ordinal, weekText);
						tag.monthDayIndex = RepeatOptionDialog.MONTH_WEEK_DAY;
					}else{
						String s = context.getResources().getString(R.string.repeat_month_week_day_1);
						tag.text = String.format(s, weekText);
						tag.monthDayIndex = RepeatOptionDialog.MONTH_LAST_WEEK_DAY;
					}
				}
			}else{
				// A new tag replaces the one whose rule was set above.
				tag = getDefaultMonthDayTag(context, dayInfo);
			}
		}
		return tag;
	}

	/**
	 * Steps from a fixed reference date to the first BYDAY weekday and prints its full name in the
	 * default locale.
	 */
	private String getWeekText() {
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
		int day = byWeekDays.days.get(0);
		Calendar cal = new GregorianCalendar(2000,0,1);
		while(day!=cal.get(Calendar.DAY_OF_WEEK)){
			cal.add(Calendar.DATE, 1);
		};
		return sdf.format(cal.getTime());
	}

}
