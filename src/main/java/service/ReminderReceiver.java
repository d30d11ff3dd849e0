/*
 * Turns a calendar-provider alarm broadcast into one notification per matching alert. onReceive
 * reads the alarm time from the intent URI and queries CalendarAlerts for all rows with that time,
 * copying each row into a column-name map. For each alert it posts a notification whose text gives
 * a day prefix, the start date and time, and the location. Tapping the notification opens
 * MainActivity with the event's EventInfo and start Calendar as extras.
 */
package service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.ArrayMap;

import com.telrivo.p103_2.R;

import event.CalendarCenter;
import event.EventDb;
import event.EventInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import main.MainActivity;

//--------------------------------------------------------------------------------------------------
public class ReminderReceiver extends BroadcastReceiver {

//　constants

    public static final String K_EVENT_INFO = "event info";
    /**
     * Extra keys under which the tap intent carries the EventInfo and the event start Calendar.
     */
    public static final String K_EVENT_CALENDAR = "event calendar";

//　members

    private String[] columns = new String[]{
            CalendarContract.CalendarAlerts.EVENT_ID,
            CalendarContract.CalendarAlerts.CALENDAR_ID,
            CalendarContract.CalendarAlerts.ALARM_TIME,
            CalendarContract.CalendarAlerts.TITLE,
            CalendarContract.CalendarAlerts.DTSTART,
            CalendarContract.CalendarAlerts.DTEND,
            CalendarContract.CalendarAlerts.ALL_DAY,
            CalendarContract.CalendarAlerts.DESCRIPTION,
            "eventColor_index",
            CalendarContract.CalendarAlerts.EVENT_LOCATION
    };

//　methods

    @Override
    public void onReceive(Context context, Intent intent) {
        // The alert maps are built only after CalendarCenter is initialized for this context.
        CalendarCenter.initialize(context);
        List<ArrayMap<String,String>> infos = getAlertInfo(context, intent);
        if (infos != null) {
            for (ArrayMap<String,String> am : infos) {
                String eventId = am.get(CalendarContract.CalendarAlerts.EVENT_ID);
                sendNotification(context, eventId, am);
            }
        }
    }

    private void sendNotification(Context context, String eventId, ArrayMap<String,String> am) {
        // The event id is both the notification id and the PendingIntent request code. A second
        // alert for the same event replaces the first notification, while different events get
        // separate PendingIntents whose extras FLAG_UPDATE_CURRENT refreshes.
        int id = Integer.parseInt(eventId);
        NotificationManager nm =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pi = PendingIntent.getActivity(context, id,
                getIntent(context, eventId, am), PendingIntent.FLAG_UPDATE_CURRENT);
        // Devices before Lollipop get the launcher icon, and later ones use the separate noti
        // drawable.
        int res = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_launcher : R.drawable.noti;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(res)
                .setContentTitle(am.get(CalendarContract.CalendarAlerts.TITLE))
                .setContentText(makeMessage(am))
                .setContentIntent(pi)
                .setAutoCancel(true);
        Notification noti = builder.build();
        nm.notify(id, noti);
    }

    private Calendar getAlertCalendar(ArrayMap<String,String> am) {
        // DTSTART is epoch milliseconds as a string, interpreted in the device's default time
        // zone.
        long start = Long.parseLong(am.get(CalendarContract.CalendarAlerts.DTSTART));
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(start);
        return cal;
    }


    private String makeMessage(ArrayMap<String,String> am) {
        String s, msg;
        Calendar cal = getAlertCalendar(am);
        Calendar calNow = Calendar.getInstance();
        s = "";
        // The prefix is chosen by comparing the start date with today, then tomorrow, then the day
        // after. An event three or more days out gets no prefix, so the message then begins with a
        // single space.
        if (isSameDate(calNow, cal)) {
            s = "今天 ";
        }
        else {
            // Adding a day to calNow rolls months and years correctly: on Dec 31 a start on Jan 1
            // of the next year matches the second check.
            calNow.add(Calendar.DATE, 1);
            if (isSameDate(calNow, cal)) {
                s = "明天 ";
            }
            else {
                calNow.add(Calendar.DATE, 1);
                if (isSameDate(calNow, cal)) {
                    s = "後天 ";
                }
            }
        }
        // h is the 1-12 hour and mm is padded, so 9:05 PM shows as "下午 9:05" in a Chinese locale.
        SimpleDateFormat sdf = new SimpleDateFormat("M月d日 a h:mm");
        // An event without a location ends with the time.
        String location = am.get(CalendarContract.CalendarAlerts.EVENT_LOCATION);
        // The location is passed as an argument even when the two-placeholder format drops it,
        // since String.format ignores extra arguments.
        msg = String.format(location == null || location.isEmpty() ? "%s %s" : "%s %s, %s", s,
                sdf.format(cal.getTime()),
                location);
        return msg;
    }

    private boolean isSameDate(Calendar cal1, Calendar cal2) {
        boolean ret = false;
        // Two calendars count as the same date only when year and day-of-year both match. Hours
        // are ignored, so 00:01 and 23:59 on one day are equal.
        if ((cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) &&
            (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR))) {
            ret = true;
        }
        return ret;
    }

    private Intent getIntent(Context context, String eventId, ArrayMap<String,String> am) {
        String calendarId = am.get(CalendarContract.CalendarAlerts.CALENDAR_ID);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_INFO);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The EventInfo extra is null when the event lookup does not find exactly one row.
        intent.putExtra(K_EVENT_INFO, getEventInfo(context, eventId, calendarId));
        intent.putExtra(K_EVENT_CALENDAR, getAlertCalendar(am));

        return intent;
    }

    private EventInfo getEventInfo(Context context, String eventId, String calendarId) {
        EventInfo ei = null;
        String sel = String.format("( ( %s = ? ) AND ( %s = ? ) )",
                CalendarContract.Events._ID, CalendarContract.Events.CALENDAR_ID);
        // The event is selected by both its id and its calendar id, with the values bound as query
        // arguments.
        Cursor cur = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                EventDb.EVENT_COLUMNS,
                sel,
                new String[]{eventId, calendarId},
                null);
        // An EventInfo is built only when exactly one event matches, and any other count returns
        // null.
        if ((cur.getCount() > 0) && (1 == cur.getCount())) {
            cur.moveToFirst();
            ei = new EventInfo(cur);
        }
        cur.close();
        return ei;
    }

    private List<ArrayMap<String,String>> getAlertInfo(Context context, Intent intent) {
        Uri uri = intent.getData();
        List<ArrayMap<String,String>> infos = null;
        // the last path segment of the alert uri is the alarm time
        String alarmTime = uri.getLastPathSegment();
        String sel = CalendarContract.CalendarAlerts.ALARM_TIME + "=?";
        // The per-instance alerts URI can return several rows for one alarm time, and each row
        // becomes one notification.
        Cursor cur = context.getContentResolver().query(
                CalendarContract.CalendarAlerts.CONTENT_URI_BY_INSTANCE,
                columns,
                sel,
                new String[]{alarmTime},
                null);
        // Returns null, not an empty list, when no alert matches, which onReceive checks for.
        // Values are stored with getString, so DTSTART and EVENT_ID arrive as text and are parsed
        // later.
        if (cur.getCount() > 0) {
            infos = new ArrayList<>();
            while (cur.moveToNext()) {
                ArrayMap<String,String> am = new ArrayMap<>();
                for (int i = 0 ;i < cur.getColumnCount() ;i++) {
                    am.put(cur.getColumnName(i), cur.getString(i));
                }
                infos.add(am);
            }
        }
        cur.close();
        return infos;
    }

}
