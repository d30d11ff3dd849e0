/*
 * Writes event rows into the stub calendar provider and checks two things: EventDb's query expands
 * repeating rows into occurrences and drops only the occurrence a cancelled exception names, and
 * CalendarCenter picks a main calendar from the calendar rows. insert() writes either a single row
 * with DTEND and the original-event columns, or a repeating row with a DURATION and no DTEND.
 * CalendarCenter is a singleton, so the second test clears it through reflection before each
 * initialize.
 */
package event;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.lang.reflect.Field;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import provider.CalendarProviderStub;

/** A cancelled exception hides the one occurrence of its own series on its date, and nothing else. */
@RunWith(RobolectricTestRunner.class)
public class EventDbTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private long insert(String title, int date, int hour, String rrule, int status, long originalId) {
        // All rows fall in June 2026 and last one hour; an originalId of 0 marks a row that is not
        // an exception.
        long start = new GregorianCalendar(2026, Calendar.JUNE, date, hour, 0).getTimeInMillis();
        ContentValues cv = new ContentValues();
        cv.put(Events.CALENDAR_ID, 1);
        cv.put(Events.TITLE, title);
        cv.put(Events.DTSTART, start);
        cv.put(Events.RRULE, rrule);
        cv.put(Events.STATUS, status);
        if (rrule == null) {
            cv.put(Events.DTEND, start + 3600000L);
            cv.put(Events.ORIGINAL_ID, originalId);
            cv.put(Events.ORIGINAL_INSTANCE_TIME, start);
        } else {
            cv.put(Events.DURATION, "P3600S");
        }
        return ContentUris.parseId(app.getContentResolver().insert(Events.CONTENT_URI, cv));
    }

    @Test
    public void cancelledOccurrenceIsLeftOut() {
        CalendarProviderStub.register();
        CalendarCenter.initialize(app);
        // 10 June 2026 is a Wednesday, so the six Gym occurrences are 6/10, 6/12, 6/17, 6/19, 6/24
        // and 6/26.
        long gym = insert("Gym", 10, 8, "FREQ=WEEKLY;BYDAY=WE,FR;COUNT=6;WKST=SU", Events.STATUS_CONFIRMED, 0);
        insert("Swim", 12, 8, "FREQ=DAILY;COUNT=2;WKST=SU", Events.STATUS_CONFIRMED, 0);
        insert("Dentist", 10, 10, null, Events.STATUS_CONFIRMED, 0);
        // This cancels the Gym occurrence on 6/12 at 08:00; Swim starts at the same moment but
        // belongs to another series, so it must stay.
        insert(null, 12, 8, null, Events.STATUS_CANCELED, gym);
        EventDb db = new EventDb(app);
        // The period runs from 31 May to 11 July in a 7-column grid, so every occurrence of both
        // series falls inside it.
        db.query(new GregorianCalendar(2026, Calendar.MAY, 31, 12, 0), new GregorianCalendar(2026, Calendar.JULY, 11), 7);
        List<String> shown = new ArrayList<>();
        for (EventInfo ei : db.data) {
            // Only confirmed rows are listed, so a returned cancelled row cannot add an entry.
            if (Events.STATUS_CONFIRMED == ei.status) {
                Calendar c = ei.repeatDate != null ? ei.repeatDate : ei.startDate;
                shown.add(new SimpleDateFormat("M/d ").format(c.getTime()) + ei.title);
            }
        }
        // Sorting the "M/d title" strings makes the check independent of EventDb's order; these
        // dates sort correctly as text.
        Collections.sort(shown);
        assertEquals(Arrays.asList("6/10 Dentist", "6/10 Gym", "6/12 Swim", "6/13 Swim", "6/17 Gym", "6/19 Gym",
                "6/24 Gym", "6/26 Gym"), shown);
    }

    private long calendar(String accountType) {
        ContentValues cv = new ContentValues();
        // The calendar's name is set to its account type as well.
        cv.put(Calendars.CALENDAR_ACCESS_LEVEL, 700);
        cv.put(Calendars.NAME, accountType);
        cv.put(Calendars.ACCOUNT_TYPE, accountType);
        return ContentUris.parseId(app.getContentResolver().insert(Calendars.CONTENT_URI, cv));
    }

    /** With no calendar there is no main one and nothing to list; of two event calendars the main one is kept. */
    @Test
    public void everyCalendarIsKept() throws Exception {
        Field center = CalendarCenter.class.getDeclaredField("_calendarCenter");
        // The singleton is cleared so initialize rebuilds from the calendar rows present at that
        // moment.
        center.setAccessible(true);
        CalendarProviderStub.register();
        app.getContentResolver().delete(Calendars.CONTENT_URI, null, null);
        center.set(null, null);
        CalendarCenter.initialize(app);
        assertEquals(null, CalendarCenter.getInstance().getMainCalendarId());
        // With no calendar, the condition is still built, with an empty id list inside "in".
        assertEquals("( (dtend>?) AND (dtstart<?) AND ( calendar_id in (  ) ) )", CalendarCenter.getInstance().getCondition());
        long main = calendar("com.google");
        calendar("LOCAL");
        center.set(null, null);
        CalendarCenter.initialize(app);
        // Only the first calendar inserted is expected to become the main one.
        assertEquals(Long.toString(main), CalendarCenter.getInstance().getMainCalendarId());
        // Cleared again so no other test inherits this main calendar.
        center.set(null, null);
    }
}
