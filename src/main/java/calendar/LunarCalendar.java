/*
 * Looks up lunar dates for Gregorian days by reading 6-byte records from the raw "lunar" resource
 * through one shared InputStream. getDate asks getMonth for a cached Month or has one built.
 * getAddress reads a big-endian 4-byte offset from a per-year index at (year - 1901) * 4, then
 * reads a per-month offset inside that year's table, and Month.load reads records starting there.
 * Each Date works out its holiday from the lunar month and day and formats itself with the app's
 * string arrays. initialize must run before getInstance returns anything but null.
 */
package calendar;

import android.content.Context;

import com.telrivo.p103_2.R;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class LunarCalendar {
	private final int DATE_LENGTH = 6;
	/**
	 * The constructor sets this itself, so any construction replaces the shared instance, while
	 * initialize only constructs one when none exists yet.
	 */
	private static LunarCalendar instance;
	private Context context;
	private InputStream inputStream;
	/**
	 * Months loaded so far; getMonth adds entries and nothing removes them.
	 */
	private ArrayList<Month> months;
	private final int CHINESE_NEW_YEAR = 1;
	private final int FIRST_FULL_MOON_FESTIVAL = 2;
	private final int DRAGON_BOAT_FESTIVAL = 3;
	private final int CHINESE_VALENTINES_DAY = 4;
	private final int GHOSTS_FESTIVAL = 5;
	private final int MOON_FESTIVAL = 6;
	private final int DOUBLE_NINTH_FESTIVAL = 7;
	private final int CHINESE_NEW_YEARS_EVE = 8;
	
	public LunarCalendar(Context context) {
		this.context = context;
		instance = this;
		inputStream = context.getResources().openRawResource(R.raw.lunar);
		months = new ArrayList<Month>();
	}
	
	public static void initialize(Context context) {
		if (null == instance) {
			new LunarCalendar(context);
		}
	}
	
	public static LunarCalendar getInstance() {
		return instance;
	}
	
	/**
	 * Every exception is swallowed, so this returns null when the month cannot be located or the
	 * day has no record. The lock serializes use of the shared stream, whose position both
	 * getAddress and load move.
	 */
	public Date getDate(Calendar cal) {
		Date d = null;
		synchronized (this) {
			try {
				Month month = getMonth(cal);
				d = month.getDate(cal.get(Calendar.DAY_OF_MONTH));
			} catch (Exception e) {}
		}
		return d;
	}
	
	public Month getMonth(Calendar cal) {
		Month month = null;
		for (Month m : months) {
			if (m.isMonth(cal)) {
				month = m;
				break;
			}
		}
		if (null == month) {
			// Example: a calendar in March 2000 gives yearIndex 99, so the year offset is read at
			// byte 396 and the month offset at that offset plus 2 * 4.
			int yearIndex = cal.get(Calendar.YEAR) - 1901;
			int yearAddress = getAddress(yearIndex * 4);
			int monthAddress = getAddress(yearAddress + cal.get(Calendar.MONTH) * 4);
			month = new Month(inputStream, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, monthAddress);
			months.add(month);
		}
		return month;
	}
	
	private int getAddress(int offset) {
		byte[] buf = new byte[4];
		int address = 0;
		try {
			// Each lookup rewinds the stream to its mark and skips forward from there, so offsets
			// are absolute within the resource rather than relative to the last read.
			inputStream.reset();
			inputStream.skip(offset);
			inputStream.read(buf);
			ByteBuffer bb = ByteBuffer.wrap(buf);
			address = bb.getInt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return address;
	}
	
	public class Month {
		private int year;
		private int month;
		private ArrayList<Date> dates;
		
		public Month(InputStream stream, int year, int month, int offset) {
			this.year = year;
			this.month = month;
			this.dates = new ArrayList<Date>();
			load(stream, offset);
		}
		
		private void load(InputStream stream, int offset) {
			Date date = null, last = null;
			byte[] buf = new byte[DATE_LENGTH];
			try {
				stream.reset();
				stream.skip(offset);
				// The loop reads one record past the month's last day. That extra record ends the
				// loop, but it is still checked, so a lunar new year on the next month's 1st marks
				// this month's final day as New Year's Eve.
				for (;;) {
					stream.read(buf);
					date = new Date(buf);
					// When the new year falls on this month's own 1st, last is still null here, so
					// that eve is marked only when the previous month is loaded.
					if (CHINESE_NEW_YEAR == date.holiday && null != last) {
						last.holiday = CHINESE_NEW_YEARS_EVE;
					}
					last = date;
					if (date.month != month) {
						break;
					}
					dates.add(date);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public boolean isMonth(Calendar calendar) {
			return year == calendar.get(Calendar.YEAR) && month == (calendar.get(Calendar.MONTH) + 1);
		}
		
		/**
		 * Records are stored in day order starting at day 1, so day 1 maps to index 0.
		 */
		public Date getDate(int date) {
			return dates.get(date - 1);
		}
	}
	
	public class Date {
		private int year;
		private int month;
		public int date;
		private int lunarMonth;
		private int lunarDate;
		private int solarTerm;
		private int holiday;
		
		public Date(byte[] buf) {
			// The year byte is read unsigned, so 0x7D (125) gives 2025; the other fields are taken
			// as signed bytes.
			year = (0x00ff & buf[0]) + 1900;
			month = buf[1];
			date = buf[2];
			lunarMonth = buf[3];
			lunarDate = buf[4];
			solarTerm = buf[5];
			checkForHoliday();
		}
		
		/**
		 * holiday stays 0 when no rule matches. New Year's Eve is never set here; Month.load sets
		 * it because only it sees the following day.
		 */
		private void checkForHoliday() {
			if (1 == lunarMonth && 1 == lunarDate) {
				holiday = CHINESE_NEW_YEAR;					// chinese new year
			}
			else if (1 == lunarMonth && 15 == lunarDate) {
				holiday = FIRST_FULL_MOON_FESTIVAL;			// first full moon festival
			}
			else if (5 == lunarMonth && 5 == lunarDate) {
				holiday = DRAGON_BOAT_FESTIVAL;				// dragon boat festival
			}
			else if (7 == lunarMonth && 7 == lunarDate) {
				holiday = CHINESE_VALENTINES_DAY;			// chinese Valentine's day
			}
			else if (7 == lunarMonth && 15 == lunarDate) {
				holiday = GHOSTS_FESTIVAL;					// ghosts festival
			}
			else if (8 == lunarMonth && 15 == lunarDate) {
				holiday = MOON_FESTIVAL;					// moon festival
			}
			else if (9 == lunarMonth && 9 == lunarDate) {
				holiday = DOUBLE_NINTH_FESTIVAL;			// double ninth festival
			}
		}
		
		public String toString() {
			return String.format("%d/%d/%d - %d/%d - %s", year, month, date, lunarMonth, lunarDate, getSolarTermString());
		}
		
		public String getLunarDateString() {
			String ret;
			String ms, ds;
			// Locale.TAIWAN has language "zh", so any Chinese language takes this branch and uses
			// the app's string arrays.
			if (Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.TAIWAN.getLanguage())) {
				String msa[] = context.getResources().getStringArray(R.array.chinese_month);
				String dsa[] = context.getResources().getStringArray(R.array.chinese_date);
				// Values above 12 mark a leap month offset by 20; for example, 24 selects msa[3],
				// the fourth month, with the intercalation text in front.
				if (lunarMonth > 12) {
					ms = context.getResources().getString(R.string.intercalation) + msa[lunarMonth - 20 - 1];
				} else {
					ms = msa[lunarMonth - 1];
				}
				ds = dsa[lunarDate - 1];
				ret = String.format("%s %s", ms, ds);
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("MMM");
				Calendar cal = new GregorianCalendar();
				if (lunarMonth > 12) {
					// The fixed date 2000, day 1 is only used so the formatter prints the month name;
					// the lunar day (up to 30) is appended as it is.
					cal.set(2000, lunarMonth - 20 - 1, 1);
					ret = String.format("leap %s %d", sdf.format(cal.getTime()), lunarDate);
				} else {
					cal.set(2000, lunarMonth -1, 1);
					ret = sdf.format(cal.getTime()) + " " + lunarDate;
				}
			}
			return ret;
		}
		
		public String getSolarTermString() {
			String ret = null;
			// Zero means the day has no solar term, and the method then returns null; term n maps
			// to array index n - 1.
			if (solarTerm > 0) {
				String st[] = context.getResources().getStringArray(R.array.solar_terms);
				ret = st[solarTerm - 1];
			}
			return ret;
		}
		
		public String getHolidayString() {
			String ret = null;
			// Holiday codes run from 1 to 8 in the order of the constants, so code 8 (New Year's
			// Eve) reads index 7 of lunar_holiday.
			if (holiday > 0) {
				String st[] = context.getResources().getStringArray(R.array.lunar_holiday);
				ret = st[holiday - 1];
			}
			return ret;
		}
	}
}
