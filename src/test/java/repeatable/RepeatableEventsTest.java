/*
 * Tests of RepeatableEvents on RRULE strings in the form the editor writes, with every rule
 * anchored at START. occurrences builds a one-row MatrixCursor with the calendar event columns and
 * lets RepeatableEvents.set expand it into EventInfo items within a period, formatting each
 * repeatDate as y/M/d. Further tests check makeRRule rebuilds the same text from a parsed rule,
 * that the rule survives a Parcel, and that countUntilDate or a new dtUntil cuts a series. The
 * before-method registers the provider stub and initialises CalendarCenter ahead of each test, and
 * the last test switches the default time zone inside try/finally.
 */
package repeatable;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import android.os.Parcel;

import event.CalendarCenter;
import event.EventInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import provider.CalendarProviderStub;

/** RRULEs as the editor writes them: occurrences within a period, and the rule rebuilt after a cut. */
@RunWith(RobolectricTestRunner.class)
public class RepeatableEventsTest {
    /**
     * Built once at class load in the default zone of that moment; later zone changes do not move
     * its instant.
     */
    private static final Calendar START = new GregorianCalendar(2026, Calendar.JUNE, 10, 8, 0);   // a Wednesday

    @Before
    public void calendars() {
        CalendarProviderStub.register();
        CalendarCenter.initialize(RuntimeEnvironment.getApplication());
    }

    /** The occurrences of a row starting at START, as y/M/d, within [from, to]. */
    private static List<String> occurrences(String rrule, Calendar from, Calendar to) {
        // Columns named as the calendar provider's events columns; "P3600S" is an RFC 5545
        // duration of one hour.
        MatrixCursor row = new MatrixCursor(new String[] {"_id", "calendar_id", "title", "dtstart", "duration", "rrule"});
        row.addRow(new Object[] {1, "1", "Gym", START.getTimeInMillis(), "P3600S", rrule});
        // A new cursor sits before its first row, so it must be moved before set reads the row.
        row.moveToFirst();
        List<EventInfo> data = new ArrayList<>();
        // set appends each occurrence inside [from, to] to data as an EventInfo with its
        // repeatDate.
        new RepeatableEvents(from, to, 7).set(row, data);
        List<String> ret = new ArrayList<>();
        for (EventInfo ei : data) {
            // The "y/M/d" pattern has no zero padding, giving texts such as "2026/6/10".
            ret.add(new SimpleDateFormat("y/M/d").format(ei.repeatDate.getTime()));
        }
        return ret;
    }

    private static Calendar day(int year, int month, int date) {
        return new GregorianCalendar(year, month, date);
    }

    @Test
    public void expandsEachFrequencyByCountOrUntil() {
        Calendar june = day(2026, Calendar.JUNE, 1), july = day(2026, Calendar.JULY, 31);
        // Every second day from the 10th, five occurrences: 10, 12, 14, 16 and 18 June.
        assertEquals(Arrays.asList("2026/6/10", "2026/6/12", "2026/6/14", "2026/6/16", "2026/6/18"),
                occurrences("FREQ=DAILY;INTERVAL=2;COUNT=5;WKST=SU", june, july));
        // The Wednesday start counts as the first of six: Wed 10, Fri 12, then the 17th, 19th,
        // 24th and 26th.
        assertEquals(Arrays.asList("2026/6/10", "2026/6/12", "2026/6/17", "2026/6/19", "2026/6/24", "2026/6/26"),
                occurrences("FREQ=WEEKLY;BYDAY=WE,FR;COUNT=6;WKST=SU", june, july));
        // The period runs to December, so only UNTIL ends the series, with the 10 August
        // occurrence still kept.
        assertEquals(Arrays.asList("2026/6/10", "2026/7/10", "2026/8/10"),
                occurrences("FREQ=MONTHLY;BYMONTHDAY=10;UNTIL=20260810T080000Z;WKST=SU", june, day(2026, Calendar.DECEMBER, 31)));
        // 2WE is the second Wednesday: 3 June is the first, so the 10th; July begins on a
        // Wednesday, so the 8th; August's first is the 5th, so the 12th.
        assertEquals(Arrays.asList("2026/6/10", "2026/7/8", "2026/8/12"),
                occurrences("FREQ=MONTHLY;BYDAY=2WE;COUNT=3;WKST=SU", june, day(2026, Calendar.DECEMBER, 31)));
        // COUNT alone ends the yearly series, though the period runs to 2030.
        assertEquals(Arrays.asList("2026/6/10", "2027/6/10", "2028/6/10"),
                occurrences("FREQ=YEARLY;COUNT=3;WKST=SU", june, day(2030, Calendar.DECEMBER, 31)));
    }

    /** The count runs from the series start, so a later period sees only the rest. */
    @Test
    public void periodAfterTheStartKeepsTheCount() {
        // The 10th and 12th fall before the period but still use up two of the six, so four remain
        // inside it.
        assertEquals(Arrays.asList("2026/6/17", "2026/6/19", "2026/6/24", "2026/6/26"), occurrences(
                "FREQ=WEEKLY;BYDAY=WE,FR;COUNT=6;WKST=SU", day(2026, Calendar.JUNE, 15), day(2026, Calendar.JUNE, 30)));
    }

    @Test
    public void ruleSurvivesParseAndRebuild() {
        for (String rule : new String[] {"FREQ=DAILY;INTERVAL=2;COUNT=5;WKST=SU", "FREQ=WEEKLY;COUNT=6;BYDAY=WE,FR;WKST=SU",
                "FREQ=MONTHLY;UNTIL=20260810T080000Z;BYMONTHDAY=10;WKST=SU", "FREQ=MONTHLY;COUNT=3;BYDAY=2WE;WKST=SU",
                "FREQ=YEARLY;COUNT=10;WKST=SU"}) {
            assertEquals(rule, new RepeatableEvents(START, rule).makeRRule());
        }
        Parcel p = Parcel.obtain();   // the month-day rule goes through a parcel too
        new RepeatableEvents(START, "FREQ=MONTHLY;BYMONTHDAY=10;WKST=SU").writeToParcel(p, 0);
        // Reading starts where writing ended unless the position is set back to zero first.
        p.setDataPosition(0);
        // The month-day tag's rule text carries a trailing semicolon.
        assertEquals("BYMONTHDAY=10;", RepeatableEvents.CREATOR.createFromParcel(p)
                .getMonthDayTag(RuntimeEnvironment.getApplication(), START).rule);
    }

    /** "This and following" keeps what falls up to the cut: weekly Wednesday and Friday up to Tuesday the 23rd. */
    @Test
    public void cutKeepsTheWeekdays() {
        RepeatableEvents re = new RepeatableEvents(START, "FREQ=WEEKLY;BYDAY=WE,FR;COUNT=6;WKST=SU");
        // countUntilDate counts the occurrences up to the 23rd (the 10th, 12th, 17th and 19th), so
        // four replace the six.
        re.count = re.countUntilDate(day(2026, Calendar.JUNE, 23));
        assertEquals("FREQ=WEEKLY;COUNT=4;BYDAY=WE,FR;WKST=SU", re.makeRRule());
        re = new RepeatableEvents(START, "FREQ=DAILY;INTERVAL=2;WKST=SU");
        re.dtUntil = new GregorianCalendar(2026, Calendar.JUNE, 15, 8, 0);
        assertEquals("FREQ=DAILY;INTERVAL=2;UNTIL=20260615T080000Z;WKST=SU", re.makeRRule());
        // Monthly from 10 June: the 10th of June, July and August come before 20 August, giving
        // three.
        assertEquals(3, new RepeatableEvents(START, "FREQ=MONTHLY;COUNT=5;WKST=SU").countUntilDate(day(2026, Calendar.AUGUST, 20)));
        // With no BYDAY the series keeps START's weekday: the 10th and 17th come before the 23rd,
        // while the 24th does not.
        assertEquals(2, new RepeatableEvents(START, "FREQ=WEEKLY;COUNT=5;WKST=SU").countUntilDate(day(2026, Calendar.JUNE, 23)));
    }

    /** An until past the period stops at the period's end; a date alone ends on that day; UNTIL is UTC in any zone. */
    @Test
    public void untilKeepsToThePeriodAndUtc() {
        List<String> three = Arrays.asList("2026/6/10", "2026/6/11", "2026/6/12");
        // UNTIL lies past the period, so the period's end on the 12th stops the list.
        assertEquals(three, occurrences("FREQ=DAILY;UNTIL=20260720T080000Z;WKST=SU", day(2026, Calendar.JUNE, 1), day(2026, Calendar.JUNE, 12)));
        // A date with no time keeps the whole of the 12th.
        assertEquals(three, occurrences("FREQ=DAILY;UNTIL=20260612;WKST=SU", day(2026, Calendar.JUNE, 1), day(2026, Calendar.JULY, 31)));
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is UTC+9 all year; the finally block puts back the old default so later tests see
        // their usual zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // 23:00Z on the 11th is 08:00 on the 12th in Tokyo, so the 12th is still kept.
            assertEquals(three, occurrences("FREQ=DAILY;UNTIL=20260611T230000Z;WKST=SU", day(2026, Calendar.JUNE, 1), day(2026, Calendar.JULY, 31)));
            RepeatableEvents re = new RepeatableEvents(START, "FREQ=DAILY;WKST=SU");
            re.dtUntil = new GregorianCalendar(2026, Calendar.JUNE, 15, 8, 0);
            // 08:00 on the 15th in Tokyo is 23:00Z on the 14th, so UNTIL is written in UTC, not in
            // local time.
            assertEquals("FREQ=DAILY;UNTIL=20260614T230000Z;WKST=SU", re.makeRRule());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
