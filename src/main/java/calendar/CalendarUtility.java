/*
 * Builds Sunday-first date lists for month and week grids and compares Calendar values by calendar
 * day rather than by instant. Each month table has 42 entries, six rows of seven days, and it
 * begins at a Sunday on or before the first of the month. Every table is made of clones, so
 * callers can change entries freely.
 */
package calendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class CalendarUtility {
    /**
     * month here is zero-based like Calendar.MONTH, unlike the 1–12 months elsewhere. Days outside
     * the month are stored as 0. cal.set leaves the current time of day in place.
     */
    public static List<Integer> getMonthDayNumberTableWithBlank(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, 1);
        while( Calendar.SUNDAY != cal.get(Calendar.DAY_OF_WEEK) ) {
            cal.add(Calendar.DATE, -1);
        }
        ArrayList<Integer> al = new ArrayList<Integer>();
        for(int i=0; i<42; i++) {
            int date = (month == cal.get(Calendar.MONTH)) ? cal.get(Calendar.DAY_OF_MONTH) : 0;
            al.add(date);
            cal.add(Calendar.DATE, 1);
        }
        return al;
    }

    public static List<Calendar> getMonthDateTableWithBlank(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, 1);

        while( Calendar.SUNDAY != cal.get(Calendar.DAY_OF_WEEK) ) {
            cal.add(Calendar.DATE, -1);
        }

        ArrayList<Calendar> al = new ArrayList<Calendar>();
        for(int i=0; i<42; i++) {
            // Days outside the month are stored as null, and days inside it as independent clones.
            Calendar tempCal = (month == cal.get(Calendar.MONTH)) ? (Calendar) cal.clone() : null;
            al.add(tempCal);
            cal.add(Calendar.DATE, 1);
        }
        return al;
    }

    public static List<Calendar> getMonthDateTable(Calendar calendar) {
        Calendar cal = (Calendar)calendar.clone();
        cal.set(Calendar.DAY_OF_MONTH, 1);

        // The do-while always steps back at least one day. So when the 1st is a Sunday, the grid
        // starts a full week earlier, and the first row holds only days of the previous month.
        do {
            cal.add(Calendar.DATE, -1);
        } while( Calendar.SUNDAY != cal.get(Calendar.DAY_OF_WEEK) );

        ArrayList<Calendar> al = new ArrayList<Calendar>();
        for(int i=0; i<42; i++) {
            al.add((Calendar) cal.clone());
            cal.add(Calendar.DATE, 1);
        }
        return al;
    }
    
    public static List<Calendar> getWeekDateTable(Calendar calendar) {
        Calendar cal = (Calendar)calendar.clone();

        // Steps back to the Sunday on or before the given date and lists seven days, each keeping
        // the argument's time of day.
        while( Calendar.SUNDAY != cal.get(Calendar.DAY_OF_WEEK) ) {
            cal.add(Calendar.DATE, -1);
        }

        ArrayList<Calendar> al = new ArrayList<Calendar>();
        for(int i=0; i<7; i++) {
            al.add((Calendar) cal.clone());
            cal.add(Calendar.DATE, 1);
        }
        return al;
    }

    public static List<Calendar> getWeekWeatherDateTable() {
        // Eight consecutive days starting today, each keeping the current time of day.
        Calendar cal = Calendar.getInstance(); // now

        ArrayList<Calendar> al = new ArrayList<Calendar>();

        for(int i=0; i<8; i++) {
            al.add((Calendar) cal.clone());
            cal.add(Calendar.DATE, 1);
        }

        return al;
    }

    public static boolean isSameDate(Calendar cal, Calendar calMasked) {
        return isSameDate(cal,
                          calMasked.get(Calendar.YEAR),
                          calMasked.get(Calendar.MONTH) + 1,
                          calMasked.get(Calendar.DATE));
    }

    /**
     * month is 1–12; only year, month and day are compared.
     */
    public static boolean isSameDate(Calendar cal, int year, int month, int date) {
        boolean ret = false;
        if(year == cal.get(Calendar.YEAR)
           && month == cal.get(Calendar.MONTH) + 1
           && date == cal.get(Calendar.DAY_OF_MONTH)) {
            ret = true;
        }

        return ret;
    }

    /**
     * True for the same calendar day; otherwise true only when cal1 is an earlier instant.
     */
    public static boolean isSameDateOrBefore(Calendar cal1, Calendar cal2) {
        boolean ret;
        if(isSameDate(cal1, cal2)) {
            ret = true;
        } else {
            ret = cal1.before(cal2);
        }
        return ret;
    }

    public static boolean isSameMonth(Calendar cal, Calendar calMasked) {
        return isSameMonth(cal,
                           calMasked.get(Calendar.YEAR),
                           calMasked.get(Calendar.MONTH) + 1);
    }

    public static boolean isSameMonth(Calendar cal, int year, int month) {
        boolean ret = false;
        if(year == cal.get(Calendar.YEAR)
           && month == cal.get(Calendar.MONTH) + 1) {
            ret = true;
        }

        return ret;
    }

    public static boolean isSameWeek(Calendar cal,
                                     int year,
                                     int month,
                                     int date) {
        boolean ret = false;
        // month is 1–12, converted to zero-based. Weeks match only within the same year and month
        // by WEEK_OF_MONTH, so one Sunday–Saturday row split across two months does not count as
        // the same week.
        Calendar cc = new GregorianCalendar(year, month - 1, date);
        if(cal.get(Calendar.YEAR) == cc.get(Calendar.YEAR)
                && cal.get(Calendar.MONTH) == cc.get(Calendar.MONTH)
                && cal.get(Calendar.WEEK_OF_MONTH) == cc.get(Calendar.WEEK_OF_MONTH)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns 0 for the same day at any times; otherwise -1 or 1 by instant.
     */
    public static int dateCompare(Calendar cal1, Calendar cal2) {
        int ret = 0;

        if(!isSameDate(cal1, cal2)) {
            if(cal1.before(cal2)) {
                ret = -1;
            } else {
                ret = 1;
            }
        }

        return ret;
    }
}
