package event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.telrivo.p103_2.R;

import device.Device;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J11-J17 through the app as it joins itself: the day list, the editor, repeats, reminders and the agenda. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.SCREEN, shadows = {Device.Surface.class, Device.Geo.class})
public class EventJobsTest {
    private static final String WEDNESDAY = "598 937", FRIDAY = "927 937", NEXT_WEDNESDAY = "598 1236";
    private final Device d = new Device();
    private final Context app = RuntimeEnvironment.getApplication();
    /** This year's June, third row of the month view, Wednesday: the cell at WEDNESDAY. */
    private final Calendar day = Calendar.getInstance();

    /** Starts with the given events stored, allows, opens this year's June and taps a day. */
    private void open(String cell, Runnable store) {
        try {
            d.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        day.set(day.get(Calendar.YEAR), Calendar.JUNE, 1, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DATE, 14 - day.get(Calendar.DAY_OF_WEEK) + Calendar.WEDNESDAY);
        store.run();
        cmd("tap 600 1170", "allow", "wait 1000", "tap 880 700", "wait 1000", "tap " + cell, "wait 1000");
    }

    private String cmd(String... commands) {
        String answer = null;
        for (String c : commands) {
            answer = d.command(c);
            assertFalse(c + ": " + answer, answer.contains("error"));
        }
        return answer;
    }

    private long insert(String title, int days, int hour, boolean allDay, String rrule) {
        Calendar s = (Calendar) day.clone();
        s.add(Calendar.DATE, days);
        s.set(Calendar.HOUR_OF_DAY, hour);
        ContentValues cv = new ContentValues();
        cv.put(Events.CALENDAR_ID, 1);
        cv.put(Events.TITLE, title);
        cv.put(Events.DTSTART, s.getTimeInMillis());
        cv.put(Events.ALL_DAY, allDay ? 1 : 0);
        cv.put(Events.STATUS, Events.STATUS_CONFIRMED);
        cv.put(Events.RRULE, rrule);
        long length = allDay ? 86400000L : 3600000L;
        if (rrule == null) {
            cv.put(Events.DTEND, s.getTimeInMillis() + length);
        } else {
            cv.put(Events.DURATION, "P" + length / 1000 + "S");
        }
        return ContentUris.parseId(app.getContentResolver().insert(Events.CONTENT_URI, cv));
    }

    private void remind(long eventId, int minutes) {
        ContentValues cv = new ContentValues();
        cv.put(Reminders.EVENT_ID, eventId);
        cv.put(Reminders.MINUTES, minutes);
        cv.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        app.getContentResolver().insert(Reminders.CONTENT_URI, cv);
    }

    /** The provider's rows, one "a|b|c" a row. */
    private List<String> rows(Uri uri, String... columns) {
        List<String> ret = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, columns, null, null, "_id")) {
            while (c.moveToNext()) {
                String[] v = new String[columns.length];
                for (int i = 0; i < v.length; i++) {
                    v[i] = c.getString(i);
                }
                ret.add(String.join("|", v));
            }
        }
        return ret;
    }

    private String ms(int days, int hour) {
        Calendar c = (Calendar) day.clone();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        return Long.toString(c.getTimeInMillis());
    }

    /** Shown views of all windows, the topmost window first. */
    private static List<View> shown() {
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews()), ret = new ArrayList<>();
        for (int i = roots.size() - 1; i >= 0; i--) {
            collect(roots.get(i), ret);
        }
        return ret;
    }

    private static void collect(View v, List<View> into) {
        if (v.isShown()) {
            into.add(v);
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), into);
            }
        }
    }

    private static View byId(int id) {
        for (View v : shown()) {
            if (v.getId() == id) {
                return v;
            }
        }
        return null;
    }

    private static List<View> byText(String text) {
        List<View> ret = new ArrayList<>();
        for (View v : shown()) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                ret.add(v);
            }
        }
        return ret;
    }

    /** A button of a choice dialog, tagged with the value it stands for. */
    private static View byTag(int tag, Class<?> type) {
        for (View v : shown()) {
            if (type.isInstance(v) && Integer.valueOf(tag).equals(v.getTag())) {
                return v;
            }
        }
        return null;
    }

    /** The row of a day list or agenda: the outermost view tagged with the event. */
    private static View row(String title) {
        for (View v : shown()) {
            if (v.getTag() instanceof EventInfo && title.equals(((EventInfo) v.getTag()).title)) {
                return v;
            }
        }
        return null;
    }

    private void tap(View v) {
        assertNotNull(v);
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        cmd("tap " + (at[0] + v.getWidth() / 2) + " " + (at[1] + v.getHeight() / 2), "wait 800");
    }

    private void tap(String text) {
        assertFalse(text, byText(text).isEmpty());
        tap(byText(text).get(0));
    }

    private void type(int field, String text) {
        tap(byId(field));
        cmd("text " + text);
    }

    /** Deletes through the confirmation dialog, answering with the option given (null for a plain event). */
    private void confirm(String option) {
        if (option != null) {
            tap(option);
        }
        tap("OK");
    }

    @Test
    public void j11DayListShowsTheDayAndJumpsToTheWeek() throws Exception {
        open(WEDNESDAY, () -> remind(insert("Dentist", 0, 10, false, null), 30));
        assertEquals(1, byText("Dentist").size());
        assertEquals(1, byText("30 min").size());
        assertEquals(1, byText(new SimpleDateFormat("EEEE").format(day.getTime())).size());
        assertTrue(((TextView) byId(R.id.lunarDate)).getText().toString().startsWith("Lunar"));
        tap(byId(R.id.toWeek));
        cmd("wait 1500");
        assertTrue(byText("Dentist").isEmpty());
        java.lang.reflect.Method current = switcher.MainViewSwitcher.class.getDeclaredMethod("getCurrentView");
        current.setAccessible(true);
        assertTrue(current.invoke(switcher.MainViewSwitcher.getInstance()) instanceof calendar.WeekCalendarView);
    }

    @Test
    public void j12AddStoresTheEventAndOffersTheTitleAgain() {
        open(WEDNESDAY, () -> { });
        tap(byId(R.id.add));
        type(R.id.titleEdit, "Dentist");
        type(R.id.location, "City Clinic");
        type(R.id.memo, "Bring the card");
        tap(byId(R.id.item));
        tap(byTag(4, android.widget.Button.class));   // the 5th colour
        tap(byId(R.id.save));
        assertEquals(Arrays.asList("Dentist|City Clinic|Bring the card|4|0|1"),
                rows(Events.CONTENT_URI, "title", "eventLocation", "description", "eventColor_index", "allDay", "eventStatus"));
        assertEquals(1, byText("Dentist").size());
        tap(byId(R.id.add));
        type(R.id.titleEdit, "D");
        assertEquals(2, byText("Dentist").size());   // the row below, and the suggestion
        tap(byId(R.id.cancel));
        assertEquals(1, rows(Events.CONTENT_URI, "title").size());
    }

    /** The mistake of an end before the start moves the start back; a start after the end moves the end on. */
    @Test
    public void timePeriodKeepsTheStartBeforeTheEnd() {
        open(WEDNESDAY, () -> { });
        tap(byId(R.id.add));
        TimePeriod period = (TimePeriod) byId(R.id.timePeriod);
        cmd("tap 390 593", "wait 800", "tap 587 813", "wait 800", "tap 860 1386", "wait 500");   // end date: a day back
        assertEquals(3600000L, period.getToDateTime().getTimeInMillis() - period.getFromDateTime().getTimeInMillis());
        cmd("tap 390 404", "wait 800", "tap 587 1174", "wait 800", "tap 860 1386", "wait 500");   // start: a day on
        assertEquals(day.get(Calendar.DATE), period.getFromDateTime().get(Calendar.DATE));
        assertTrue(period.getToDateTime().after(period.getFromDateTime()));
    }

    @Test
    public void j13EditUpdatesTheEvent() {
        open(WEDNESDAY, () -> insert("Dentist", 0, 10, false, null));
        tap(row("Dentist"));
        cmd("tap 900 215", "text  checkup");
        tap(byId(R.id.save));
        assertEquals(Arrays.asList("Dentist checkup|" + ms(0, 10) + "|" + ms(0, 11)),
                rows(Events.CONTENT_URI, "title", "dtstart", "dtend"));
        assertEquals(1, byText("Dentist checkup").size());
    }

    /** A weekly series from last Wednesday on Wednesday and Friday: this one, this and following, then all of it. */
    @Test
    public void j14DeleteThisOneFollowingAndAll() {
        long[] gym = new long[1];
        open(WEDNESDAY, () -> {
            gym[0] = insert("Gym", -7, 8, false, "FREQ=WEEKLY;BYDAY=WE,FR;COUNT=6;WKST=SU");
            remind(insert("Dentist", 0, 10, false, null), 30);
        });
        tap(row("Gym").findViewById(R.id.delete));
        confirm("Only this event");
        assertTrue(byText("Gym").isEmpty());
        assertTrue(rows(Events.CONTENT_URI, "original_id", "eventStatus", "originalInstanceTime")
                .contains(gym[0] + "|2|" + ms(0, 8)));
        tap(row("Dentist").findViewById(R.id.delete));
        confirm(null);
        assertTrue(byText("Dentist").isEmpty());
        assertEquals(0, rows(Reminders.CONTENT_URI, "_id").size());
        cmd("tap 600 1900", "wait 1000", "tap " + FRIDAY, "wait 1000");
        tap(row("Gym"));
        tap(byId(R.id.delete));   // from the editor
        confirm("This and following events");
        assertTrue(byText("Gym").isEmpty());
        assertEquals("FREQ=WEEKLY;COUNT=3;BYDAY=WE,FR;WKST=SU", rows(Events.CONTENT_URI, "rrule").get(0));
        cmd("tap 600 1900", "wait 1000", "tap " + WEDNESDAY, "wait 1000");
        assertTrue(byText("Gym").isEmpty());   // still the cancelled one
    }

    /** A yearly event opens; weekly on Wednesday and Friday six times; then this and following from next week, an hour earlier. */
    @Test
    public void j15RepeatWeeklyAndSplitTheSeries() {
        open(WEDNESDAY, () -> insert("Anniversary", 0, 8, true, "FREQ=YEARLY;COUNT=10;WKST=SU"));
        tap(row("Anniversary"));
        assertTrue(((android.widget.RadioButton) byId(103)).isChecked());
        tap(byId(R.id.cancel));
        tap(byId(R.id.add));
        type(R.id.titleEdit, "Gym");
        tap(byId(R.id.swRepeat));
        tap(byId(101));
        tap(byTag(1, MyButton.class));   // every week
        tap(byId(R.id.weekDay).findViewById(Calendar.FRIDAY));
        cmd("swipe 600 1500 600 800 400", "wait 500");
        tap(byId(200));
        tap(byTag(6, MyButton.class));   // 6 times
        tap(byId(R.id.save));
        String start = rows(Events.CONTENT_URI, "dtstart").get(1);   // the next whole hour
        assertEquals(Arrays.asList("Gym|FREQ=WEEKLY;BYDAY=WE,FR;COUNT=6;WKST=SU"),
                rows(Events.CONTENT_URI, "title", "rrule").subList(1, 2));
        cmd("tap 600 1900", "wait 1000", "tap " + NEXT_WEDNESDAY, "wait 1000");
        tap(row("Gym"));
        cmd("tap 965 404", "wait 800", "tap 360 813", "wait 800", "tap 860 1386", "wait 500");   // from: an hour earlier
        tap(byId(R.id.save));
        confirm("This and following events");
        long later = Long.parseLong(start) + (7 * 24 - 1) * 3600000L;
        assertEquals(Arrays.asList("Gym|" + start + "|FREQ=WEEKLY;COUNT=2;BYDAY=WE,FR;WKST=SU|P3600S",
                "Gym|" + later + "|FREQ=WEEKLY;COUNT=4;BYDAY=WE,FR;WKST=SU|P3600S"),
                rows(Events.CONTENT_URI, "title", "dtstart", "rrule", "duration").subList(1, 3));
    }

    /** A new alarm changed before saving is added beside the old one; a zero-minute alarm is dropped; all-day too. */
    @Test
    public void j16Reminders() {
        open(WEDNESDAY, () -> remind(insert("Dentist", 0, 10, false, null), 60));
        tap(row("Dentist"));
        ViewGroup alarms = (ViewGroup) byId(R.id.alarmList);
        tap(byId(R.id.addAlarm));
        tap(alarms.getChildAt(1));
        tap("3 hours");
        tap("OK");
        tap(byId(R.id.addAlarm));
        tap(alarms.getChildAt(2));
        tap("Custom");   // and no days, hours or minutes
        tap("OK");
        assertEquals(2, alarms.getChildCount());
        tap(byId(R.id.save));
        assertEquals(Arrays.asList("1|60", "1|180"), rows(Reminders.CONTENT_URI, "event_id", "minutes"));
        tap(byId(R.id.add));
        type(R.id.titleEdit, "Dragon Boat");
        tap(byId(R.id.addAlarm));   // a timed alarm, dropped by the switch to all-day
        tap(byId(R.id.allDay));
        tap(byId(R.id.addAlarm));
        tap(((ViewGroup) byId(R.id.alarmList)).getChildAt(0));
        tap("On the day");
        tap("OK");
        tap(byId(R.id.save));
        assertEquals(Arrays.asList("1|60", "1|180", "2|-540"), rows(Reminders.CONTENT_URI, "event_id", "minutes"));
    }

    @Test
    public void j17AgendaListsThePeriodByDay() {
        open(WEDNESDAY, () -> {
            insert("Dragon Boat", 0, 8, true, null);
            insert("Dentist", 1, 10, false, null);
        });
        cmd("tap 600 1900", "wait 1000");
        tap(byId(R.id.tbb2));
        assertEquals(1, byText("Dragon Boat").size());   // a one-day all-day event on its day only
        assertEquals(1, byText("Dentist").size());
        SimpleDateFormat f = new SimpleDateFormat("MMMM d, EEEE");
        assertEquals(1, byText(f.format(day.getTime())).size());
        tap(byId(R.id.cancel));
        cmd("swipe 200 1000 1000 1000 300", "wait 2000");   // May
        tap(byId(R.id.tbb2));
        assertEquals(1, byText("No events").size());
    }
}
