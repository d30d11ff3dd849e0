/*
 * Tests of ReminderReceiver: events with one alert reminder are inserted through the content
 * resolver, then an EVENT_REMINDER intent is delivered whose URI ends in the alarm time in
 * milliseconds. The first test sends it through the Device's broadcast command after passing the
 * ask screen, then taps the posted notification and checks that the editor opens on the event and
 * the notification goes away. The second calls onReceive directly against the calendar provider
 * stub and checks the text for events today, tomorrow, the day after and three days ahead, read
 * back from the NotificationManager shadow.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract.Reminders;
import android.view.View;
import android.widget.TextView;

import com.telrivo.p103_2.R;

import device.Device;
import event.CalendarCenter;
import event.EventInfo;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import provider.CalendarProviderStub;

/** J18: the calendar's EVENT_REMINDER broadcast posts a notification per alert; opening it brings the editor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.SCREEN, shadows = {Device.Surface.class, Device.Geo.class})
public class ReminderReceiverTest {
    // The alarm time in milliseconds is appended to this prefix to form the intent's data URI.
    private static final String REMINDER = "broadcast android.intent.action.EVENT_REMINDER content://com.android.calendar/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** An event from start, an hour long, with one alert the given minutes before; returns the alarm time. */
    private long event(String title, Calendar start, int minutes) {
        // A clone, so the caller's start Calendar is not moved when the end is derived.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, 1);
        EventInfo ei = new EventInfo(start, end);
        ei.title = title;
        ei.location = "Harbour Clinic";
        ContentValues cv = new ContentValues();
        // insert returns the new event's id, which links the reminder row to the event.
        cv.put(Reminders.EVENT_ID, ei.insert(app));
        cv.put(Reminders.MINUTES, minutes);
        cv.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        app.getContentResolver().insert(Reminders.CONTENT_URI, cv);
        // For 30 minutes the alarm is 1,800,000 ms before the start, the value a matching
        // broadcast must carry.
        return start.getTimeInMillis() - minutes * 60000L;
    }

    // Seconds and milliseconds are zeroed so the alarm time is an exact minute: at(1, 21, 5) is
    // tomorrow at 21:05:00.000.
    private static Calendar at(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Test
    public void reminderNotifiesAndOpensTheEditor() throws Exception {
        Device device = new Device();
        device.start();
        // Gets past the ask screen with a tap and allow, as the other tests do, before the event
        // is inserted.
        View ask = device.ac.get().findViewById(R.id.pmButton);
        int[] xy = new int[2];
        ask.getLocationOnScreen(xy);
        device.command("tap " + (xy[0] + ask.getWidth() / 2) + " " + (xy[1] + ask.getHeight() / 2));
        device.command("allow");
        long alarm = event("Dentist", at(1, 21, 5), 30);

        // One minute past the alarm matches no reminder: the command still answers "ok" and
        // nothing is posted.
        assertEquals("ok", device.command(REMINDER + (alarm + 60000)));   // a time with no alert
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        device.command(REMINDER + alarm);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Dentist", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The 21:05 start appears as "PM 9:05", after a day word for tomorrow and before the
        // event's location.
        assertTrue(text, text.startsWith("明天 ") && text.endsWith(" PM 9:05, Harbour Clinic"));

        // Tapping the notification delivers its intent to MainActivity, which opens the editor
        // showing the event's title.
        String answer = device.command("notificationtap");
        assertTrue(answer, answer.contains("MainActivity got the intent"));
        TextView title = (TextView) device.ac.get().findViewById(R.id.titleEdit);
        assertTrue(title.isShown());
        assertEquals("Dentist", title.getText().toString());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());   // opened, it goes away
        device.command("wait 2000");
    }

    @Test
    public void textNamesTodayTomorrowOrTheDayAfterAndPadsTheTime() {
        // No Device here, so the provider stub and CalendarCenter are set up by hand before
        // onReceive runs.
        CalendarProviderStub.register();
        CalendarCenter.initialize(app);
        // Index k is days ahead: the words for today, tomorrow and the day after are used for k
        // from 0 to 2, and three days ahead gets none.
        String[] day = {"今天 ", "明天 ", "後天 ", ""};
        // The hour is on a 12-hour clock with no leading zero, 00:07 showing as "AM 12:07" and
        // 12:30 as "PM 12:30", while minutes keep two digits.
        String[] time = {"PM 9:05", "PM 12:30", "AM 12:07", "AM 9:00"};
        int[][] hm = {{21, 5}, {12, 30}, {0, 7}, {9, 0}};
        for (int k = 0; k < 4; k++) {
            Calendar start = at(k, hm[k][0], hm[k][1]);
            long alarm = event("E" + k, start, 10);
            new ReminderReceiver().onReceive(app, new Intent("android.intent.action.EVENT_REMINDER",
                    Uri.parse("content://com.android.calendar/" + alarm)));
            // MONTH is zero-based, hence the +1, giving text such as "6月10日 ".
            String md = (start.get(Calendar.MONTH) + 1) + "月" + start.get(Calendar.DATE) + "日 ";
            Notification n = shadowOf(nm).getNotification(k + 1);   // the event id is the notification id
            // The day word already ends in a space and another one is added, so three days ahead
            // the text begins with a single space.
            assertEquals(day[k] + " " + md + time[k] + ", Harbour Clinic",
                    n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        // Four events gave ids 1 to 4, so no fifth notification exists.
        assertNull(shadowOf(nm).getNotification(5));
    }
}
