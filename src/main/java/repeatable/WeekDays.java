/*
 * Holds the weekday part of a BYDAY rule: Calendar day-of-week numbers plus one ordinal shared by
 * all of them. It maps days to and from the lowercase two-letter codes of RepeatableEvents, prints
 * itself as a byday= part, and steps a date to the next listed weekday.
 */
package repeatable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;

public class WeekDays implements Parcelable {
	public ArrayList<Integer> days;
	public int ordinal; // n-th week day

	public static final Parcelable.Creator<WeekDays> CREATOR = new Parcelable.Creator<WeekDays>() {
		public WeekDays createFromParcel(final Parcel in) {
			return new WeekDays(in);
		}

		public WeekDays[] newArray(final int size) {
			return new WeekDays[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	/**
	 * Order must match the Parcel constructor below.
	 */
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeInt(ordinal);
		out.writeSerializable(days);
	}

	private WeekDays(final Parcel in) {
		ordinal = in.readInt();
		days = (ArrayList<Integer>) in.readSerializable();
	}

	public WeekDays() {
	}

	public static String getRepeatWeekDayFromCalendar(final Calendar cal) {
		return getWeekDay(cal.get(Calendar.DAY_OF_WEEK));
	}

	/**
	 * Values outside SUNDAY..SATURDAY give null.
	 */
	public static String getWeekDay(final int index) {
		String ret = null;
		switch (index) {
		case Calendar.SUNDAY:
			ret = RepeatableEvents.S_SU;
			break;
		case Calendar.MONDAY:
			ret = RepeatableEvents.S_MO;
			break;
		case Calendar.TUESDAY:
			ret = RepeatableEvents.S_TU;
			break;
		case Calendar.WEDNESDAY:
			ret = RepeatableEvents.S_WE;
			break;
		case Calendar.THURSDAY:
			ret = RepeatableEvents.S_TH;
			break;
		case Calendar.FRIDAY:
			ret = RepeatableEvents.S_FR;
			break;
		case Calendar.SATURDAY:
			ret = RepeatableEvents.S_SA;
			break;
		}

		return ret;
	}

	private String getWeekDaysString() {
		String s = "";
		for (int d : days) {
			s += String.format("%s,", getWeekDay(d));
		}
		if (s.length() > 0) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * E.g. ordinal 2 with days [MONDAY] gives byday=2mo; the ordinal is written once before the
	 * whole list. Empty when ordinal is 0 and days is null.
	 */
	public String toString() {
		String s = "";
		if (ordinal != 0) {
			s = String.format("%s=%d%s;", RepeatableEvents.S_BYDAY, ordinal, getWeekDaysString());
		} else if (days != null) {
			s = String.format("%s=%s;", RepeatableEvents.S_BYDAY, getWeekDaysString());
		}
		return s;
	}

	/**
	 * Steps cal forward up to seven days to the first listed weekday; on each Sunday reached with
	 * interval above 1 it first skips interval-1 whole weeks. With days null, cal is unchanged.
	 */
	public void advanceWeekDay(final Calendar cal, final int interval){
		boolean found = false;
		if(days!=null){
			for(int i=0; i<7; i++){
				cal.add(Calendar.DATE, 1);
				if (Calendar.SUNDAY==cal.get(Calendar.DAY_OF_WEEK) && interval>1){
					cal.add(Calendar.DATE, (interval-1)*7);
				}
				for(int d:days){
					if (d==cal.get(Calendar.DAY_OF_WEEK)){
						found = true;
						break;
					}
				}
				if(found) break;
			}
		}
	}
}
