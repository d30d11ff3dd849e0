/*
 * Holds one event reminder in timed or all-day form, with its stored row id, minutes, preset index
 * and the pending action the adapter turns into a database operation. For timed entries, index and
 * minutes are tied through R.array.alarm_minutes, and whichever is passed as -1 is derived from
 * the other. For all-day entries, minutes is an offset from the event day, converted into a day
 * count and a clock time for display. Parcelable carries the numeric fields and the id across
 * saved state.
 */
package alarm;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract.Reminders;

import com.telrivo.p103_2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlarmInfo implements Parcelable {

	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_ALL_DAY = 1;
	
	private static final int DEF_ALL_DAY_MINUTES = 15 * 60; // 9:00 on the day before
	
	 // life cycle of alarm
	public static final int ACTION_NONE = 0;
	public static final int ACTION_INSERT = 1;
	public static final int ACTION_UPDATE = 2;
	public static final int ACTION_DELETE = 3;
	
	private int type = TYPE_NORMAL;

	public static final int MINUTES_OF_HOUR = 60;
	public static final int MINUTES_OF_DAY = 24 * MINUTES_OF_HOUR;
	
	public long eventId, minutes;
	public int method;
	public String id;
	public int action;
	public int index;
	private Context context;
	
	/**
	 * Passing -1 for index or minutes derives it from the other. A minutes value not found in
	 * alarm_minutes leaves index at -1, which getDisplayText shows as a minute count.
	 */
	public AlarmInfo(Context context, long eventId, int index, String id, long minutes, int method) {
		this.context = context;
		this.id = id;
		this.eventId = eventId;
		this.method = method;
		action = AlarmInfo.ACTION_NONE;
		// try to calculate index while minutes was set
		this.index = -1 == index ? getAlarmIndex(context, minutes) : index;
		// try to calculate minute while index was set
		this.minutes = -1 == minutes ? getMinutes() : minutes;
	}
	
	/**
	 * Reads fields in the same order writeToParcel writes them.
	 */
	private AlarmInfo(Parcel in) {
		index	  = in.readInt();
		id		  = in.readString();
		eventId   = in.readLong();
		minutes   = in.readLong();
		method	  = in.readInt();
		action	  = in.readInt();
	}
	
	/**
	 * eventId is 0 and minutes is looked up from the index.
	 */
	public AlarmInfo(Context context, int index, int method) {
		// alarm taken from the option list by index
		this(context, 0, index, null, -1, method);
	}
	
	public AlarmInfo(Context context, long eventId, String id, long minutes, int method, boolean isAllday) {
		// get whole info of alarm
		this(context, eventId, -1, id, minutes, method);
		// The type is set after delegating, because the main constructor leaves TYPE_NORMAL.
		type = isAllday ? TYPE_ALL_DAY : TYPE_NORMAL;
	}
	
	public class DifferentTypeException extends Exception {};
	/**
	 * Orders by minutes, ascending, and throws when the two types differ.
	 */
	public int compare(AlarmInfo ai) throws DifferentTypeException {
		int comp = 0;
		
		if (ai.type != type) {
			throw new DifferentTypeException();
		} else {
			if (minutes == ai.minutes) {
				comp = 0;
			} else if (minutes > ai.minutes) {
				comp = 1;
			} else if (minutes < ai.minutes) {
				comp = -1;
			}
		}
		return comp;
	}
	
	public AlarmInfo copy() {
		// The id is passed as null so the copy is stored as a new row. The copy also gets the
		// normal type.
		return new AlarmInfo(context, eventId, index, null, minutes, method);
	}
	
	public String getDisplayText() {
		String[] dt;
		String ret = null;
		Resources res = context.getResources();
		switch (type) {
			case TYPE_NORMAL:
				// normal  alarm options
				dt = res.getStringArray(R.array.bell_text);
				if (index >= 0 && index < dt.length) {
					ret = dt[index];
				} else {
					ret = String.format(res.getString(R.string.reminder_minute), minutes);
				}
				break;
			case TYPE_ALL_DAY:
				// all-day alarm options
				dt = res.getStringArray(R.array.all_day_alarm_option);
				if (index >=0 && index < dt.length) {
					// An all-day index outside the option list returns null.
					ret = dt[index];
				}
				break;
		}
		return ret;
	}
	
	private long getMinutes() {
		long ret = -1;
		int[] ia = context.getResources().getIntArray(R.array.alarm_minutes);
		if (index >= 0 && index < ia.length) {
			ret = ia[index];
		}
		return ret;
	}
	
	public void advanceIndex() {
		String[] dt = context.getResources().getStringArray(R.array.bell_text);
		// Stops at the last preset. Index is bounded by the length of bell_text, while minutes
		// come from alarm_minutes.
		if (index < dt.length - 1) {
			index++;
			minutes = getMinutes();
		}
	}
	
	private int getAlarmIndex(Context context, long minutes) {
		int ret = -1;
		int[] dt = context.getResources().getIntArray(R.array.alarm_minutes);
		for (int i = 0; i < dt.length; i++) {
			if (minutes == dt[i]) {
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	
	// below routines are for the all day alarm
	public static AlarmInfo defaultAllDayAlarmInfo(Context context, long eventId) {
		return newAllDayAlarmInfo(context, eventId, DEF_ALL_DAY_MINUTES);
	}
	
	public static AlarmInfo newAllDayAlarmInfo(Context context, long eventId, int minutes) {
		// Index is fixed at 1 and minutes is given, so neither value is derived.
		AlarmInfo ai = new AlarmInfo(context, eventId, 1, null, minutes, Reminders.METHOD_ALERT);
		ai.type = TYPE_ALL_DAY;
		return ai;
	}
	
	public boolean isAlldayAlarm() {
		return type == TYPE_ALL_DAY;
	}
	
	public String[] toStringArray() {
		String[] ss = null;

		switch (type) {
		case TYPE_ALL_DAY:
			ss = allDayAlarmText();
			break;
		}
		return ss;
	}
	
	public String getTimeText(Calendar cal) {
		String 
			hourFormat = context.getResources().getString(R.string.alarm_hour),
			hourMinuteFormat = context.getResources().getString(R.string.alarm_hour_minute);
		SimpleDateFormat sdf;
		int mm = cal.get(Calendar.MINUTE);
		// Uses the hour-only format when the minute is 0.
		sdf =  new SimpleDateFormat(mm <= 0 ? hourFormat : hourMinuteFormat);
		return sdf.format(cal.getTime());
	}
	
	public int getAllDayDaysBefore() {
		int d = 0;
		if (minutes > 0) {
			// Rounds up: 900 gives 1, 1440 gives 1 and 1441 gives 2. Zero or negative minutes give
			// 0, meaning the event day itself.
			d = (int)Math.ceil(minutes / (float) MINUTES_OF_DAY);
		}
		return d;
	}
	
	public Calendar getTimeCalendar() {
		int 
			hh, mm,
			d = getAllDayDaysBefore();
		if (d > 0) {
			// The clock time is what remains of the d days: 900 gives 1440 - 900 = 540, or 9:00
			// the day before, and 2000 gives 2880 - 2000 = 880, or 14:40 two days before.
			int m2 = (int) ((d * MINUTES_OF_DAY) - minutes);
			hh = (m2 / MINUTES_OF_HOUR) % 24;
			mm = m2 % MINUTES_OF_HOUR;
		} else {
			// A zero or negative offset is a time on the day itself, so -540 gives 9:00.
			int m = (int)Math.abs(minutes);
			hh = (m / MINUTES_OF_HOUR) % 24;
			mm = m % MINUTES_OF_HOUR;
		}
		// The date is fixed; callers only read the hour and minute.
		return new GregorianCalendar(2000, Calendar.JANUARY, 1, hh, mm, 0);
	}
	
	public String[] allDayAlarmText() {
		String 
			s,
			fs;
		Calendar cal = getTimeCalendar();
		int d = getAllDayDaysBefore();
		// Chooses one of three format strings: n days before, the day before, or that day.
		if (d > 0) {
			if (d > 1) {
				fs = context.getResources().getString(R.string.allday_alarm_n_day_before_2);
				s = String.format(fs, d, getTimeText(cal));
			} else {
				fs = context.getResources().getString(R.string.allday_alarm_day_before_2);
				s = String.format(fs, getTimeText(cal));
			}
		} else {
			fs = context.getResources().getString(R.string.allday_alarm_that_day_2);
			s = String.format(fs, getTimeText(cal));
		}
		// Splits on newlines so the adapter can draw each part as a separate line.
		return s.split("\n");
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the Parcel constructor.
		out.writeInt	(index);
		out.writeString	(id);
		out.writeLong	(eventId);
		out.writeLong	(minutes);
		out.writeInt	(method);
		out.writeInt	(action);
	}
	
	public final static Parcelable.Creator<AlarmInfo> CREATOR = new Parcelable.Creator<AlarmInfo>() {
		@Override
		public AlarmInfo createFromParcel(Parcel in) {
			return new AlarmInfo(in);
		}
		
		@Override
		public AlarmInfo[] newArray(int size) {
			return new AlarmInfo[size];
		}
   };
}
