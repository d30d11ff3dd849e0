/*
 * Checks, against the stub calendar provider, which reminder rows remain after the alarm adapter's
 * update, insert and delete batches run, and which preset a new timed alarm takes after leaving
 * all-day. stored() writes a real reminder row and hands back an AlarmInfo with the same id, so
 * the adapter starts from rows that exist. minutes() reads one event's rows back in ascending
 * order. The batches run one after another against the same provider, so each assertion depends on
 * the batches before it.
 */
package alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Reminders;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import main.MyDimension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import provider.CalendarProviderStub;

/** The reminder batches of a save: by each alarm's action for an update, all but the deleted for an insert. */
@RunWith(RobolectricTestRunner.class)
public class AlarmAdapterTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Event 3 is the event the update and delete batches target, and the row id is shared with the
     * returned AlarmInfo so a batch can select that exact row.
     */
    private AlarmInfo stored(String id, long minutes) {
        ContentValues cv = new ContentValues();
        cv.put(Reminders._ID, id);
        cv.put(Reminders.EVENT_ID, 3);
        cv.put(Reminders.MINUTES, minutes);
        cv.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        app.getContentResolver().insert(Reminders.CONTENT_URI, cv);
        return new AlarmInfo(app, 3, id, minutes, Reminders.METHOD_ALERT, false);
    }

    private List<String> minutes(long eventId) {
        List<String> ret = new ArrayList<>();
        // Ordering by MINUTES lets the assertions compare plain lists; values come back as
        // strings, e.g. "30".
        try (Cursor c = app.getContentResolver().query(Reminders.CONTENT_URI, new String[] {Reminders.MINUTES},
                "event_id=?", new String[] {Long.toString(eventId)}, Reminders.MINUTES)) {
            while (c.moveToNext()) {
                ret.add(c.getString(0));
            }
        }
        return ret;
    }

    @Test
    public void batchesFollowTheActions() throws Exception {
        // The stub must be registered before stored() inserts any row.
        CalendarProviderStub.register();
        MyDimension.initialize(app);
        List<AlarmInfo> alarms = new ArrayList<>(Arrays.asList(stored("5", 30), stored("6", 60), stored("7", 120)));
        // Alarm 5 keeps its default action and should pass through unchanged; alarm 6 is edited to
        // 45 and alarm 7 marked for deletion.
        alarms.get(1).minutes = 45;
        alarms.get(1).action = AlarmInfo.ACTION_UPDATE;
        alarms.get(2).action = AlarmInfo.ACTION_DELETE;
        AlarmAdapter adapter = new AlarmAdapter(app, new GridView(app), alarms, false, null);
        adapter.addNew(3, false);   // the preset after 2 hours: 3 hours
        adapter.addNew(3, false);   // 6 hours, deleted before the save
        // Index 4 is the second added alarm (6 hours), so no batch should write it.
        alarms.get(4).action = AlarmInfo.ACTION_DELETE;
        app.getContentResolver().applyBatch("com.android.calendar", adapter.getUpdateTransaction(3));
        // Traced: 30 is kept, 60 becomes 45, 120 is deleted, 180 is inserted and 360 is skipped.
        assertEquals(Arrays.asList("30", "45", "180"), minutes(3));
        // The insert batch copies every alarm not marked deleted, including the stored ones, so
        // event 9 gets the same three minutes.
        app.getContentResolver().applyBatch("com.android.calendar", adapter.getInsertTransaction(9));
        assertEquals(Arrays.asList("30", "45", "180"), minutes(9));
        app.getContentResolver().applyBatch("com.android.calendar", adapter.getDeleteTransaction(3));
        assertEquals(Arrays.asList(), minutes(3));
    }

    /** After a switch from all-day, whose alarms are then all deleted, a new timed alarm is the default preset. */
    @Test
    public void timedAlarmAfterAllDayStartsFromThePreset() {
        MyDimension.initialize(app);
        List<AlarmInfo> alarms = new ArrayList<>();
        AlarmAdapter adapter = new AlarmAdapter(app, new GridView(app), alarms, true, null);
        // The all-day alarm still holds index 0, which is why the new timed alarm is read at index
        // 1.
        adapter.addNew(3, true);
        adapter.setAllday(false);
        adapter.addNew(3, false);
        assertEquals(30, alarms.get(1).minutes);
        assertFalse(alarms.get(1).isAlldayAlarm());
    }
}
