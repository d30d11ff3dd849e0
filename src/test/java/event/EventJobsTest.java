package event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telrivo.p103_2.R;

import device.Device;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J11-J17 through the app as it joins itself: the day list, the editor, repeats, reminders and the agenda. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.SCREEN, shadows = {Device.Surface.class, Device.Geo.class})
public class EventJobsTest {
    /** Month view cells: this year's June, third row, Wednesday and Friday; the Wednesday after. */
    private static final String WED = "598 937", FRI = "927 937", NEXT_WED = "598 1236", CLOSE = "tap 600 1900";
    private final Device d = new Device();
    private final Context app = RuntimeEnvironment.getApplication();
    // Every at() offset is relative to this day. It is only meaningful after open(), or after the
    // widget test has moved it itself.
    private final Calendar day = Calendar.getInstance();   // the day at WED

    /** Starts with some events stored, allows, opens this year's June and taps a day. */
    private void open(String cell, Runnable store) throws Exception {
        d.start();
        // Midnight of June 1 this year, so at() yields whole hours, and dtstart values read back
        // from the provider equal at() exactly.
        day.set(day.get(Calendar.YEAR), Calendar.JUNE, 1, 0, 0, 0);
        // set() leaves milliseconds alone. Without clearing them, the dtstart comparisons against
        // at() would miss by a few milliseconds.
        day.set(Calendar.MILLISECOND, 0);
        // From June 1 this moves to the Wednesday two weeks after the Wednesday of June 1's week,
        // with weeks counted from Sunday as DAY_OF_WEEK counts them. If June 1 is a Saturday (7),
        // it adds 14 - 7 + 4 = 11 days, giving June 12. If June 1 is a Sunday (1), it adds 17
        // days, giving June 18. The day therefore always lies between June 12 and June 18.
        day.add(Calendar.DATE, 14 - day.get(Calendar.DAY_OF_WEEK) + Calendar.WEDNESDAY);
        store.run();
        // The day cell is tapped last, once June is shown; each wait lets the previous step finish
        // drawing.
        cmd("tap 600 1170", "allow", "wait 1000", "tap 880 700", "wait 1000", "tap " + cell, "wait 1000");
    }

    private void cmd(String... commands) {
        for (String c : commands) {
            String answer = d.command(c);
            // An answer that contains "error" fails the test, with the command and the answer in
            // the message.
            assertFalse(c + ": " + answer, answer.contains("error"));
        }
    }

    private long insert(String title, int days, int hour, boolean allDay, String rrule) {
        ContentValues cv = new ContentValues();
        cv.put(Events.CALENDAR_ID, 1);
        cv.put(Events.TITLE, title);
        cv.put(Events.DTSTART, at(days, hour));
        cv.put(Events.ALL_DAY, allDay ? 1 : 0);
        cv.put(Events.STATUS, Events.STATUS_CONFIRMED);
        cv.put(Events.RRULE, rrule);
        if (rrule == null) {
            // A one-off event needs an end. All-day events end at the same hour next day; timed
            // ones end an hour later. Hour 23 becomes 24, which the lenient Calendar turns into
            // midnight of the next day.
            cv.put(Events.DTEND, at(days + (allDay ? 1 : 0), hour + (allDay ? 0 : 1)));
        } else {
            // A repeating event is given a duration instead of an end, in seconds: 86400 is one
            // day, 3600 one hour.
            cv.put(Events.DURATION, allDay ? "P86400S" : "P3600S");
        }
        return ContentUris.parseId(app.getContentResolver().insert(Events.CONTENT_URI, cv));
    }

    private void remind(long eventId, int minutes) {
        ContentValues cv = new ContentValues();
        cv.put(Reminders.EVENT_ID, eventId);
        cv.put(Reminders.MINUTES, minutes);
        app.getContentResolver().insert(Reminders.CONTENT_URI, cv);
    }

    private long at(int days, int hour) {
        Calendar c = (Calendar) day.clone();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        return c.getTimeInMillis();
    }

    /** The provider's rows, one "a|b|c" a row. */
    private List<String> rows(Uri uri, String... columns) {
        List<String> ret = new ArrayList<>();
        // Rows are sorted by _id, so they come back in insertion order. The tests' get(0), get(1)
        // and get(2) rely on this; a null value joins as "null".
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

    /** The shown views that match, the topmost window first, outer views before inner ones. */
    private static List<View> find(Predicate<View> p) {
        // Windows are walked from the last added, so get(0) picks a dialog's view over the screen
        // behind it.
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews()), ret = new ArrayList<>();
        for (int i = roots.size() - 1; i >= 0; i--) {
            collect(roots.get(i), p, ret);
        }
        return ret;
    }

    private static void collect(View v, Predicate<View> p, List<View> into) {
        // A hidden view and everything under it are skipped, so views of closed dialogs or gone
        // panels never match.
        if (v.isShown()) {
            if (p.test(v)) {
                into.add(v);
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), p, into);
            }
        }
    }

    private static View id(int id) {
        // get(0) throws when no shown view has the id, which fails the test at that point.
        return find(v -> v.getId() == id).get(0);
    }

    private static List<View> text(String s) {
        // Only the whole text matches. An empty result is how the tests check that something is
        // not listed.
        return find(v -> v instanceof TextView && s.equals(((TextView) v).getText().toString()));
    }

    /** A choice dialog's button, tagged with the value it stands for. */
    private static View tagged(int tag, Class<?> type) {
        // The tag must be an Integer equal to the value; a tag of any other type never matches.
        return find(v -> type.isInstance(v) && Integer.valueOf(tag).equals(v.getTag())).get(0);
    }

    /** A row of the day list or the agenda. */
    private static View row(String title) {
        return find(v -> v.getTag() instanceof EventInfo && title.equals(((EventInfo) v.getTag()).title)).get(0);
    }

    private void tap(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // The view's centre in screen pixels. The wait lets dialogs and animations started by the
        // tap settle.
        cmd("tap " + (at[0] + v.getWidth() / 2) + " " + (at[1] + v.getHeight() / 2), "wait 800");
    }

    private void tap(String... texts) {
        for (String t : texts) {
            tap(text(t).get(0));
        }
    }

    private void type(int field, String text) {
        tap(id(field));
        cmd("text " + text);
    }

    @Test
    public void j11DayListShowsTheDayAndJumpsToTheWeek() throws Exception {
        open(WED, () -> remind(insert("Dentist", 0, 10, false, null), 30));
        assertEquals(1, ((ViewGroup) row("Dentist").findViewById(R.id.alarms)).getChildCount());
        assertEquals(new SimpleDateFormat("EEEE").format(day.getTime()), ((TextView) id(R.id.week)).getText());
        assertTrue(((TextView) id(R.id.lunarDate)).getText().toString().startsWith("Lunar"));
        tap(id(R.id.toWeek));
        cmd("wait 1500");
        assertTrue(text("Dentist").isEmpty());
        java.lang.reflect.Method current = switcher.MainViewSwitcher.class.getDeclaredMethod("getCurrentView");
        current.setAccessible(true);
        assertTrue(current.invoke(switcher.MainViewSwitcher.getInstance()) instanceof calendar.WeekCalendarView);
    }

    @Test
    public void j12AddStoresTheEventAndOffersTheTitleAgain() throws Exception {
        open(WED, () -> { });
        tap(id(R.id.add));
        type(R.id.titleEdit, "Dentist");
        type(R.id.location, "City Clinic");
        type(R.id.memo, "Bring the card");
        tap(id(R.id.item));
        // Tags are 0-based, so tag 4 is the fifth colour and is stored as eventColor_index 4.
        tap(tagged(4, Button.class));   // the 5th colour
        tap(id(R.id.save));
        // The trailing 0 is a timed event and 1 is STATUS_CONFIRMED.
        assertEquals(Arrays.asList("Dentist|City Clinic|Bring the card|4|0|1"),
                rows(Events.CONTENT_URI, "title", "eventLocation", "description", "eventColor_index", "allDay", "eventStatus"));
        tap(id(R.id.add));
        type(R.id.titleEdit, "D");
        assertEquals(2, text("Dentist").size());   // the row below, and the suggestion
        // Appended to "D", this makes "Date".
        cmd("text ate");
        tap(id(R.id.fromDate));   // moved two days on, it is stored but not listed on this day
        DatePicker p = (DatePicker) find(v -> v instanceof DatePicker).get(0);
        // The day lies between June 12 and 18, so two days on stays within June.
        p.updateDate(p.getYear(), p.getMonth(), p.getDayOfMonth() + 2);
        tap("OK");
        tap(id(R.id.save));
        assertTrue(text("Date").isEmpty() && rows(Events.CONTENT_URI, "title").contains("Date"));
    }

    /** The mistake of an end before the start moves the start back; a start after the end moves the end on. */
    @Test
    public void timePeriodKeepsTheStartBeforeTheEnd() throws Exception {
        open(WED, () -> { });
        tap(id(R.id.add));
        TimePeriod period = (TimePeriod) id(R.id.timePeriod);
        // First the end goes a day before the start, then the start a day after the end. Each time
        // the other side follows, and the span stays one hour (3,600,000 ms).
        for (int days : new int[] {-1, 1}) {
            tap(id(days < 0 ? R.id.toDate : R.id.fromDate));
            DatePicker p = (DatePicker) find(v -> v instanceof DatePicker).get(0);
            p.updateDate(p.getYear(), p.getMonth(), p.getDayOfMonth() + days);
            tap("OK");
            assertEquals(3600000L, period.getToDateTime().getTimeInMillis() - period.getFromDateTime().getTimeInMillis());
        }
        // After -1 then +1 the start is back on the tapped day.
        assertEquals(day.get(Calendar.DATE), period.getFromDateTime().get(Calendar.DATE));
    }

    @Test
    public void j13EditUpdatesTheEvent() throws Exception {
        open(WED, () -> insert("Dentist", 0, 10, false, null));
        tap(row("Dentist"));
        // The typed text begins with a space, so the title reads "Dentist checkup".
        cmd("tap 900 215", "text  checkup");
        tap(id(R.id.save));
        assertEquals(Arrays.asList("Dentist checkup|" + at(0, 10) + "|" + at(0, 11)),
                rows(Events.CONTENT_URI, "title", "dtstart", "dtend"));
        assertEquals(1, text("Dentist checkup").size());
    }

    /** A series from last Wednesday, on Wednesday and Friday: this one, then this and following; a plain event. */
    @Test
    public void j14DeleteThisOneFollowingAndAll() throws Exception {
        open(WED, () -> {
            insert("Gym", -7, 8, false, "FREQ=WEEKLY;BYDAY=WE,FR;COUNT=6;WKST=SU");
            remind(insert("Dentist", 0, 10, false, null), 30);
        });
        tap(row("Gym").findViewById(R.id.delete));
        tap("Only this event", "OK");
        // Row 2 is the exception written for the cancelled instance. It points at the series (_id
        // 1), has status 2 (STATUS_CANCELED), and has today's 08:00 as its original time.
        assertEquals("1|2|" + at(0, 8), rows(Events.CONTENT_URI, "original_id", "eventStatus", "originalInstanceTime").get(2));
        tap(row("Dentist").findViewById(R.id.delete));
        tap("OK");
        assertTrue(text("Dentist").isEmpty() && text("Gym").isEmpty() && rows(Reminders.CONTENT_URI, "_id").isEmpty());
        // Closing the day list and opening Friday of the same week gives the series' fourth
        // instance.
        cmd(CLOSE, "wait 1000", "tap " + FRI, "wait 1000");
        tap(row("Gym"));
        tap(id(R.id.eventTitleBar).findViewById(R.id.delete));   // from the editor
        tap("This and following events", "OK");
        assertTrue(text("Gym").isEmpty());
        // The instances run at days -7, -5, 0, 2, 7 and 9. Ending before Friday (day 2) keeps the
        // first three, and the cancelled Wednesday still counts, so COUNT becomes 3.
        assertEquals("FREQ=WEEKLY;COUNT=3;BYDAY=WE,FR;WKST=SU", rows(Events.CONTENT_URI, "rrule").get(0));
    }

    /** The delete question of a series survives a turn of the phone, its choice kept; OK then deletes that one. The editor's too. */
    @Test
    public void deleteQuestionSurvivesRotation() throws Exception {
        open(WED, () -> {
            insert("Gym", -7, 8, false, "FREQ=WEEKLY;BYDAY=WE,FR;COUNT=6;WKST=SU");
            insert("Dentist", 0, 10, false, null);
        });
        tap(row("Gym").findViewById(R.id.delete));
        tap("Only this event");
        // The rotation rebuilds the dialog, and the kept choice still limits OK to this instance.
        cmd("rotate", "wait 1000");
        tap("OK");
        assertEquals("1|2|" + at(0, 8), rows(Events.CONTENT_URI, "original_id", "eventStatus", "originalInstanceTime").get(2));
        tap(row("Dentist"));
        tap(id(R.id.eventTitleBar).findViewById(R.id.delete));
        cmd("rotate", "wait 1000");
        tap("OK");
        assertTrue(text("Dentist").isEmpty());
        assertFalse(rows(Events.CONTENT_URI, "title").contains("Dentist"));
    }

    /** A day full of events and a two-day event from it still draw on the widget, also when the event's first row is all full. */
    @Test
    public void widgetDrawsATwoDayEventFromAFullDay() throws Exception {
        d.start();
        cmd("tap 600 1170", "allow", "wait 1000");
        // The time of day is left from now, since open() is not called here.
        day.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);   // in the widget's week
        for (int i = 0; i < 50; i++) {
            insert("E" + i, 0, 1, false, null);
        }
        ContentValues cv = new ContentValues();
        cv.put(Events.DTEND, at(1, 8));
        app.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, insert("Long", 0, 1, false, null)), cv, null, null);
        for (int i = 0; i < 50; i++) {   // Wednesday, the last day of the widget's first row, full too
            insert("W" + i, 3, 0, false, null);
        }
        cv.put(Events.DTEND, at(4, 8));
        app.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, insert("Late", 3, 20, false, null)), cv, null, null);
        // No assertion follows: any "error" answer from drawing fails the test through cmd().
        cmd("widget " + System.getProperty("java.io.tmpdir") + "/w.png");
    }

    /** A second tap on Save while the editor shrinks away does not list the new event again. */
    @Test
    public void doubleSaveListsTheEventOnce() throws Exception {
        open(WED, () -> { });
        tap(id(R.id.add));
        type(R.id.titleEdit, "Tea");
        View save = id(R.id.save);
        // Both clicks run without a wait, so the second one arrives while the editor is closing.
        save.performClick();
        save.performClick();
        cmd("wait 1000");
        assertEquals(1, text("Tea").size());
    }

    /** A yearly event opens; weekly on Wednesday and Friday six times; this and following from next week, an hour earlier. */
    @Test
    public void j15RepeatWeeklyAndSplitTheSeries() throws Exception {
        open(WED, () -> insert("Anniversary", 0, 8, true, "FREQ=YEARLY;COUNT=10;WKST=SU"));
        tap(row("Anniversary"));
        assertTrue(((RadioButton) id(103)).isChecked());
        tap(id(R.id.cancel));
        tap(id(R.id.add));
        type(R.id.titleEdit, "Gym");
        tap(id(R.id.swRepeat));
        tap(id(101));
        tap(tagged(1, MyButton.class));   // every week
        // The week-day buttons use Calendar's day constants as ids; Friday joins the start's
        // Wednesday.
        tap(id(R.id.weekDay).findViewById(Calendar.FRIDAY));
        cmd("swipe 600 1500 600 800 400", "wait 500");
        tap(id(200));
        tap(tagged(6, MyButton.class));   // 6 times
        tap(id(R.id.save));
        // Row 0 is the anniversary and row 1 the new series.
        String start = rows(Events.CONTENT_URI, "dtstart").get(1);   // the next whole hour
        assertEquals("Gym|FREQ=WEEKLY;BYDAY=WE,FR;COUNT=6;WKST=SU", rows(Events.CONTENT_URI, "title", "rrule").get(1));
        // Next Wednesday holds the third instance.
        cmd(CLOSE, "wait 1000", "tap " + NEXT_WED, "wait 1000");
        tap(row("Gym"));
        tap(id(R.id.fromTime));
        TimePicker time = (TimePicker) find(v -> v instanceof TimePicker).get(0);
        time.setHour(time.getHour() - 1);
        tap("OK");
        tap(id(R.id.save));
        tap("This and following events", "OK");
        // The new series starts one week minus one hour after the first start: 167 h, or
        // 601,200,000 ms.
        long later = Long.parseLong(start) + (7 * 24 - 1) * 3600000L;
        // Wednesday and Friday of the first week stay with the old series (COUNT=2); the other
        // four go to the new one. The end is unchanged while the start moved back an hour, so the
        // duration grows to 7200 s.
        assertEquals(Arrays.asList("Gym|" + start + "|FREQ=WEEKLY;COUNT=2;BYDAY=WE,FR;WKST=SU|P3600S",
                "Gym|" + later + "|FREQ=WEEKLY;COUNT=4;BYDAY=WE,FR;WKST=SU|P7200S"),   // the end stayed: two hours
                rows(Events.CONTENT_URI, "title", "dtstart", "rrule", "duration").subList(1, 3));
    }

    /** A new alarm changed before saving joins the old one; a zero-minute alarm is dropped; an all-day one. */
    @Test
    public void j16Reminders() throws Exception {
        open(WED, () -> remind(insert("Dentist", 0, 10, false, null), 60));
        tap(row("Dentist"));
        ViewGroup alarms = (ViewGroup) id(R.id.alarmList);
        tap(id(R.id.addAlarm));
        tap(alarms.getChildAt(1));
        tap("3 hours", "OK");
        tap(id(R.id.addAlarm));
        tap(alarms.getChildAt(2));
        tap("Custom", "OK");   // and no days, hours or minutes
        assertEquals(2, alarms.getChildCount());
        tap(id(R.id.save));
        assertEquals(Arrays.asList("1|60", "1|180"), rows(Reminders.CONTENT_URI, "event_id", "minutes"));
        tap(id(R.id.add));
        type(R.id.titleEdit, "Dragon Boat");
        tap(id(R.id.addAlarm));   // a timed alarm, dropped by the switch to all-day
        tap(id(R.id.allDay));
        tap(id(R.id.addAlarm));
        tap(((ViewGroup) id(R.id.alarmList)).getChildAt(0));
        tap("On the day", "OK");
        tap(id(R.id.save));
        // An all-day reminder "on the day" is stored as -540 minutes. That is 9 × 60 minutes after
        // the event's midnight start, so 09:00 on the day.
        assertEquals(Arrays.asList("1|60", "1|180", "2|-540"), rows(Reminders.CONTENT_URI, "event_id", "minutes"));
    }

    @Test
    public void j17AgendaListsThePeriodByDay() throws Exception {
        open(WED, () -> {
            insert("Dragon Boat", 0, 8, true, null);
            insert("Dentist", 1, 10, false, null);
        });
        cmd(CLOSE, "wait 1000");
        tap(id(R.id.tbb2));
        assertEquals(1, text("Dragon Boat").size());   // a one-day all-day event on its day only
        assertEquals(1, text("Dentist").size());
        assertEquals(1, text(new SimpleDateFormat("MMMM d, EEEE").format(day.getTime())).size());
        tap(id(R.id.cancel));
        // A right swipe goes back to May, which has no events.
        cmd("swipe 200 1000 1000 1000 300", "wait 2000");   // May
        tap(id(R.id.tbb2));
        assertEquals(1, text("No events").size());
    }

    /** Every 3 weeks on Friday, 3 times, chosen in the editor and kept through turns of the phone; monthly too. */
    @Test
    public void repeatChoicesSurviveRotation() throws Exception {
        open(WED, () -> insert("Gym", 0, 8, false, "FREQ=WEEKLY;INTERVAL=2;BYDAY=WE;COUNT=6;WKST=SU"));
        tap(row("Gym"));
        tap(id(101));
        tap(tagged(3, MyButton.class));   // every 3 weeks
        tap(id(R.id.weekDay).findViewById(Calendar.FRIDAY));
        tap(id(R.id.weekDay).findViewById(Calendar.WEDNESDAY));
        cmd("rotate", "wait 2000");
        assertEquals(1, text("6 times").size());
        cmd("rotate", "wait 2000", "swipe 600 1500 600 800 400", "wait 500");
        tap(id(200));
        tap(tagged(3, MyButton.class));   // 3 times
        cmd("rotate", "wait 2000");
        tap(id(R.id.save));
        tap("All events", "OK");
        // Adding Friday and removing Wednesday leaves BYDAY=FR, and the three-weeks interval
        // replaces the old one.
        assertEquals("FREQ=WEEKLY;INTERVAL=3;BYDAY=FR;COUNT=3;WKST=SU", rows(Events.CONTENT_URI, "rrule").get(0));
        cmd("rotate", "wait 2000");
        tap(id(R.id.add));   // a new monthly one, on the start's day
        type(R.id.titleEdit, "Rent");
        tap(id(R.id.swRepeat));
        tap(id(102));
        tap("OK");
        cmd("rotate", "wait 2000");
        tap(id(R.id.save));
        // With no other choice made, the monthly rule repeats on the start's day of the month.
        assertEquals("FREQ=MONTHLY;BYMONTHDAY=" + day.get(Calendar.DATE) + ";WKST=SU", rows(Events.CONTENT_URI, "rrule").get(1));
    }

    /** The daily interval list ends at 150 in a short last row, however its rows are reused. */
    @Test
    public void intervalListKeepsItsShortLastRow() throws Exception {
        open(WED, () -> { });
        tap(id(R.id.add));
        tap(id(R.id.swRepeat));
        tap(id(100));
        ListView list = (ListView) find(v -> v instanceof ListView).get(0);
        list.setSelection(list.getCount() - 1);
        cmd("wait 500");
        // Buttons 1 to 148 fill 37 rows of four, leaving 149 and 150 in a last row of two. After
        // scrolling back, the first row must hold four again.
        assertEquals(2, ((ViewGroup) tagged(150, MyButton.class).getParent()).getChildCount());
        list.setSelection(0);
        cmd("wait 500");
        assertEquals(4, ((ViewGroup) tagged(1, MyButton.class).getParent()).getChildCount());
    }
}
