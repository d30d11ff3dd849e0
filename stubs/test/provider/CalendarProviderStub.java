/*
 * Stands in for the system Calendar Provider (authority com.android.calendar, android.provider.CalendarContract),
 * which Robolectric does not have. An in-memory SQLite database serves the URIs the app uses: calendars, events and
 * events/#, reminders, calendar_alerts/by_instance, and applyBatch (ContentProvider's own loop over these).
 * Selections, arguments and sort orders go to SQLite as given. It starts with one owner calendar (access level 700,
 * account type com.google), as event.CalendarCenter expects. Register it with CalendarProviderStub.register().
 */
package provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;

public class CalendarProviderStub extends ContentProvider {
    private SQLiteDatabase db;

    public static CalendarProviderStub register() {
        return Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
    }

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_access_level INTEGER,"
                        + " calendar_displayName TEXT, name TEXT, account_name TEXT, account_type TEXT,"
                        + " calendar_color INTEGER, calendar_color_index TEXT)");
                d.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                        + " eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,"
                        + " allDay INTEGER NOT NULL DEFAULT 0, rrule TEXT, rdate TEXT, eventColor INTEGER,"
                        + " eventColor_index TEXT, eventStatus INTEGER DEFAULT 0, original_id INTEGER,"
                        + " originalInstanceTime INTEGER, eventTimezone TEXT,"
                        + " deleted INTEGER NOT NULL DEFAULT 0)");
                // column order as EventDb.queryAlarm reads it by index from a null projection
                d.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                        + " minutes INTEGER, method INTEGER)");
                d.execSQL("CREATE TRIGGER events_delete AFTER DELETE ON events"
                        + " BEGIN DELETE FROM reminders WHERE event_id = old._id; END");
                d.execSQL("CREATE VIEW view_events AS SELECT events.*, COALESCE(eventColor, calendar_color) AS displayColor,"
                        + " calendar_color, calendar_color_index FROM events LEFT JOIN calendars ON calendar_id = calendars._id");
                // one alert per reminder; the CAST gives alarmTime the integer affinity that a string argument needs
                d.execSQL("CREATE VIEW calendar_alerts AS SELECT event_id, calendar_id,"
                        + " CAST(dtstart - minutes * 60000 AS INTEGER) AS alarmTime, title, dtstart, dtend, allDay,"
                        + " description, eventColor_index, eventLocation FROM reminders JOIN events ON event_id = events._id");
                ContentValues cv = new ContentValues();
                cv.put("calendar_access_level", 700);
                cv.put("calendar_displayName", "My calendar");
                cv.put("name", "My calendar");
                cv.put("account_name", "owner@gmail.com");
                cv.put("account_type", "com.google");
                cv.put("calendar_color", 0xff4285f4);
                cv.put("calendar_color_index", "0");
                d.insert("calendars", null, cv);
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = uri.getPathSegments().get(0);
        return db.query("events".equals(table) ? "view_events" : table, projection, where(uri, selection),
                args(uri, args), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any set of columns is accepted here, whereas the real Calendar Provider rejects an event
        // insert that lacks required fields such as dtstart or the event time zone.
        return ContentUris.withAppendedId(uri, db.insertOrThrow(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(uri.getPathSegments().get(0), values, where(uri, selection), args(uri, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Rows are removed outright, and the trigger drops their reminders; the real provider, for
        // a caller that is not a sync adapter, only marks an event deleted.
        return db.delete(uri.getPathSegments().get(0), where(uri, selection), args(uri, args));
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI, unlike the real provider, which reports MIME types
        // for its calendar URIs.
        return null;
    }

    // <table>/<id> adds "_id=?" to the selection
    private static boolean hasId(Uri uri) {
        return uri.getPathSegments().size() == 2 && TextUtils.isDigitsOnly(uri.getLastPathSegment());
    }

    private static String where(Uri uri, String selection) {
        return hasId(uri) ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
    }

    private static String[] args(Uri uri, String[] args) {
        return hasId(uri) ? DatabaseUtils.appendSelectionArgs(args, new String[] {uri.getLastPathSegment()}) : args;
    }
}
