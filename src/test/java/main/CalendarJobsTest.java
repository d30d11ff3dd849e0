/*
 * Robolectric tests that run the whole app through Device commands (tap, swipe, wait, rotate, key)
 * and check what the user would see. Each end-to-end test calls open first: it starts the device,
 * stores two events, runs any setup commands, then passes the ask screen. Results are read back in
 * three ways. The switcher saves its state into a SharedPreferences file, the shown view tree is
 * searched for a type and text, and pixels of the drawn calendar surface are counted. Tap points
 * are built from a view's on-screen centre or from fractions of the surface's size, so they hold
 * on any screen size.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.provider.CalendarContract.Events;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import calendar.CalendarUtility;
import calendar.LunarCalendar;

import com.google.android.gms.ads.AdView;
import com.telrivo.p103_2.R;

import device.Device;

import event.EventListDialog;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import switcher.CalendarViews;
import switcher.InProgress;
import switcher.MainViewSwitcher;
import titlebar.TitleBar;
import weather.WeatherLayout;

/** J2-J7, J21-J23 through the app as it joins itself, driven on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.SCREEN, shadows = {Device.Surface.class, Device.Geo.class})
public class CalendarJobsTest {
    // Combines the traditional Chinese (Taiwan) locale with the shared screen qualifier, so the
    // lunar tests keep the same screen but load zh-rTW resources.
    private static final String ZH = "zh-rTW-" + Device.SCREEN;
    private final Device device = new Device();
    // Fixed when the test object is built; every expected year, month and day below is derived
    // from it.
    private final Calendar now = Calendar.getInstance();

    /** Two events (the 14th and 16th of this month) in the calendar, then Allow on the ask screen. */
    private void open(String... state) throws Exception {
        device.start();
        // Both events start at 10:00 and last one hour, on the 14th and the 16th; j3 relies on the
        // 14th listing Dentist and not Lunch.
        for (int day : new int[] {14, 16}) {
            Calendar c = (Calendar) now.clone();
            c.set(Calendar.DAY_OF_MONTH, day);
            c.set(Calendar.HOUR_OF_DAY, 10);
            ContentValues v = new ContentValues();
            v.put(Events.CALENDAR_ID, 1);
            v.put(Events.TITLE, day == 14 ? "Dentist" : "Lunch");
            v.put(Events.DTSTART, c.getTimeInMillis());
            v.put(Events.DTEND, c.getTimeInMillis() + 3600000);
            v.put(Events.EVENT_TIMEZONE, c.getTimeZone().getID());
            RuntimeEnvironment.getApplication().getContentResolver().insert(Events.CONTENT_URI, v);
        }
        // These run before the ask screen is passed, so settings such as j4's location and online
        // mode are already in effect when the main screen first loads.
        for (String s : state) {
            device.command(s);
        }
        // Tapping pmButton and then allow gets past the ask screen; the two-second wait lets the
        // main screen finish building.
        tap(device.ac.get().findViewById(R.id.pmButton));
        device.command("allow");
        device.command("wait 2000");
    }

    // Taps the view's centre, its screen position plus half its width and height, and returns the
    // device's reply so a test can check what the tap opened.
    private String tap(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return device.command("tap " + (at[0] + v.getWidth() / 2) + " " + (at[1] + v.getHeight() / 2));
    }

    private View surface() {
        return device.ac.get().findViewById(R.id.mainSwitcher);
    }

    /** A point of the calendar surface, as fractions of its size, in screen pixels. */
    private String at(double fx, double fy) {
        // Example: a 1080x1600 surface whose top-left is at (0, 200) turns at(0.5, 0.5) into "540
        // 1000".
        int[] at = new int[2];
        surface().getLocationOnScreen(at);
        return (int) (at[0] + fx * surface().getWidth()) + " " + (int) (at[1] + fy * surface().getHeight());
    }

    private void cmd(String... commands) {
        for (String c : commands) {
            device.command(c);
        }
    }

    private void swipe(double fx1, double fy1, double fx2, double fy2) {
        // The wait lets the paging animation end before state() is read.
        cmd("swipe " + at(fx1, fy1) + " " + at(fx2, fy2), "wait 1500");
    }

    private void flip(boolean right, int times) {
        for (int k = 0; k < times; k++) {
            // Each flip taps the title bar's right or left button and waits 2.5 s for the turn to
            // finish.
            tap(right ? TitleBar.getInstance().getRightButton() : TitleBar.getInstance().getLeftButton());
            cmd("wait 2500");
        }
    }

    /** From the year view into a month of the shown year (0-based), by a tap on it. */
    private void month(int m) {
        // Treats the year view as three months per row over four rows; m = 4 (May) gives column 1,
        // row 1, so fractions (0.5, 0.375), the centre of that month.
        cmd("tap " + at((m % 3 + 0.5) / 3, (m / 3 + 0.5) / 4), "wait 2000");
    }

    /** What the switcher saves: view position, flip index and the week, month and year calendars. */
    private SharedPreferences state() {
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("jobs", 0);
        // Saved afresh on each call, so every read shows the switcher as it is at that moment;
        // view position 2 is the year view, 1 the month view and 0 the week view.
        MainViewSwitcher.getInstance().saveState(sp.edit(), null);
        return sp;
    }

    // Depth-first: true if v or any view below it is shown, of the type, and has the text. A null
    // text matches any view; a non-null text assumes the type is a TextView.
    private boolean shows(View v, Class<?> type, String text) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), type, text)) {
                    return true;
                }
            }
        }
        return v.isShown() && type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text));
    }

    private boolean shows(Class<?> type, String text) {
        return shows(device.ac.get().getWindow().getDecorView(), type, text);
    }

    /** The index of a day in its month view's grid of 42 cells. */
    private static int cell(Calendar day) {
        // The month table holds the 42 dates of the grid; the day's index gives its row as i / 7
        // and its column as i % 7.
        List<Calendar> dates = CalendarUtility.getMonthDateTable(day);
        int i = 0;
        while (!CalendarUtility.isSameDate(dates.get(i), day)) {
            i++;
        }
        return i;
    }

    /** Pixels of red (holidays) or of the solar terms' purple in the month view's cell of that day, as shown. */
    private int pixels(Calendar day, boolean red) {
        Bitmap b = Bitmap.createBitmap(surface().getWidth(), surface().getHeight(), Bitmap.Config.ARGB_8888);
        surface().draw(new Canvas(b));
        // The surface height minus the week-title strip is split into six equal rows. Example:
        // cell 17 is row 2, column 3.
        int i = cell(day), w = b.getWidth(), wh = MyDimension.get(R.dimen.MC_WEEK_HEIGHT), ch = (b.getHeight() - wh) / 6;
        int n = 0;
        // Scans a cell's lower three quarters, kept 4 px inside its sides and bottom edge, so
        // neighbouring cells and borders are not counted.
        for (int y = wh + i / 7 * ch + ch / 4; y < wh + (i / 7 + 1) * ch - 4; y++) {
            for (int x = i % 7 * w / 7 + 4; x < (i % 7 + 1) * w / 7 - 4; x++) {
                int c = b.getPixel(x, y);
                // Red means strong red with little green and blue; purple means blue over green by
                // more than 80 with red above 80.
                boolean hit = red ? Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60
                        : Color.blue(c) - Color.green(c) > 80 && Color.red(c) > 80;
                n += hit ? 1 : 0;
            }
        }
        return n;
    }

    private Calendar day(int year, int month, int date) {
        // The clone keeps now's time of day and zone; only year, month and day change.
        Calendar c = (Calendar) now.clone();
        c.set(year, month, date);
        return c;
    }

    @Test
    public void j2MainScreenWithAdsFirstShowsTheYear() throws Exception {
        open();
        assertEquals(2, state().getInt("view position", -1));
        assertTrue(TitleBar.getInstance().isShown() && Device.Surface.of((SurfaceView) surface()).hasSurface());
        ViewGroup ad = device.ac.get().findViewById(R.id.adChanger);
        View pro = ad.getChildAt(1);
        // At start the pro banner (child 1) shows and the ad (child 0) is hidden; after ten
        // seconds they swap.
        assertTrue(pro.isShown() && !(ad.getChildAt(0)).isShown());
        assertTrue(tap(pro).contains("market://details?id=com.example.calendarpro"));
        cmd("wait 10000");
        assertTrue(ad.getChildAt(0) instanceof AdView && ad.getChildAt(0).isShown() && !pro.isShown());
        cmd("rotate");
        // Looked up again because the rotation rebuilds the activity.
        assertEquals(90f, device.ac.get().findViewById(R.id.adChanger).getRotation(), 0);
    }

    @Test
    public void j3ViewsDrillPageAndSwitch() throws Exception {
        open();
        // A tap on the line between two months must open neither, so the view stays at 2.
        cmd("tap " + at(1 / 3.0, 1 / 8.0), "wait 1500");   // on the border between January and February
        assertEquals(2, state().getInt("view position", -1));
        month(now.get(Calendar.MONTH));
        assertEquals(1, state().getInt("view position", -1));
        assertEquals(now.get(Calendar.MONTH), state().getInt("month calendar_month", -1));
        int i = cell(day(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 14));
        double top = MyDimension.get(R.dimen.MC_WEEK_HEIGHT) / (double) surface().getHeight();
        // Same cell geometry as pixels(): below the week strip, six equal rows, each tap at the
        // centre of the cell.
        cmd("tap " + at((i % 7 + 0.5) / 7, top + (i / 7 + 0.5) * (1 - top) / 6), "wait 2000");
        assertTrue(shows(TextView.class, "Dentist") && !shows(TextView.class, "Lunch"));
        cmd("key BACK", "wait 1000");
        swipe(0.9, 0.5, 0.1, 0.5);
        int next = state().getInt("month calendar_month", -1);
        assertEquals((now.get(Calendar.MONTH) + 1) % 12, next);
        // A drag of 5% of the width over 500 ms is too short to change the month.
        cmd("swipe " + at(0.5, 0.5) + " " + at(0.45, 0.5) + " 500", "wait 1000");   // too short to page
        assertEquals(next, state().getInt("month calendar_month", -1));
        swipe(0.5, 0.8, 0.5, 0.2);
        assertEquals(2, state().getInt("view position", -1));
        swipe(0.5, 0.8, 0.5, 0.2);
        assertEquals(0, state().getInt("view position", -1));
    }

    @Test
    public void j4FacesTurnAndTheWeekWeatherFaceOpensAfterLeftFlips() throws Exception {
        open("location 25.0330 121.5654 Taipei Xinyi", "online");
        swipe(0.5, 0.2, 0.5, 0.8);   // down from the year to the month view
        flip(true, 2);
        // The index counts net flips: two right give 2, three left then give -1.
        assertEquals(2, state().getLong("flipIndex", 0));
        flip(false, 3);
        assertEquals(-1, state().getLong("flipIndex", 0));
        swipe(0.5, 0.2, 0.5, 0.8);   // down to the week view, still on the weather face
        cmd("wait 3000", "tap " + at(0.25, 0.125), "wait 2000");
        assertTrue(shows(WeatherLayout.class, null));
        // No live thread may still be inside a flip's run method.
        for (StackTraceElement[] t : Thread.getAllStackTraces().values()) {   // each flip's thread has ended
            assertFalse(Arrays.toString(t).contains("FlipTask.run"));
        }
    }

    @Test
    public void j5TodayReturnsToTheCurrentPeriod() throws Exception {
        open();
        swipe(0.1, 0.5, 0.9, 0.5);
        swipe(0.1, 0.5, 0.9, 0.5);
        // Each swipe to the right goes one year back.
        assertEquals(now.get(Calendar.YEAR) - 2, state().getInt("year calendar_year", 0));
        tap(TitleBar.getInstance().getBarButton1());
        cmd("wait 1500");
        assertEquals(now.get(Calendar.YEAR), state().getInt("year calendar_year", 0));
        swipe(0.5, 0.2, 0.5, 0.8);
        swipe(0.9, 0.5, 0.1, 0.5);
        tap(TitleBar.getInstance().getBarButton1());
        cmd("wait 1500");
        assertEquals(now.get(Calendar.MONTH), state().getInt("month calendar_month", -1));
    }

    @Test
    @Config(qualifiers = ZH)
    public void j6LunarFaceShowsTheSolarTermOnItsDay() throws Exception {
        open();
        month(0);
        flip(true, 1);
        Calendar term = day(now.get(Calendar.YEAR), 0, 1);
        // Steps from January 1 one day at a time to the year's first day that has a solar term; a
        // day a week later must have no purple.
        while (LunarCalendar.getInstance().getDate(term).getSolarTermString() == null) {
            term.add(Calendar.DATE, 1);
        }
        Calendar plain = (Calendar) term.clone();
        plain.add(Calendar.DATE, 7);
        assertTrue(pixels(term, false) > 100);
        assertEquals(0, pixels(plain, false));
    }

    @Test
    @Config(qualifiers = ZH)
    public void j7HolidayFromTheServiceShowsOnTheLunarFace() throws Exception {
        open();
        // Pages back one year at a time until the year view shows 2026.
        for (int y = now.get(Calendar.YEAR); y > 2026; y--) {   // the served holiday file lists 2026 and 2027
            swipe(0.1, 0.5, 0.9, 0.5);
        }
        month(0);
        flip(true, 1);
        assertTrue(pixels(day(2026, 0, 1), true) > 100);   // 開國紀念日, a Thursday
        assertEquals(0, pixels(day(2026, 0, 8), true));
    }

    @Test
    public void j21ServiceReportsRedrawTheViews() throws Exception {
        open();
        assertEquals(20, ServiceHandler.getHolidayList().size());
        swipe(0.5, 0.2, 0.5, 0.8);
        flip(true, 1);   // the lunar face listens for the reports
        swipe(0.9, 0.5, 0.1, 0.5);
        swipe(0.9, 0.5, 0.1, 0.5);   // its view is gone now
        int[] fired = {0};
        // Registered after the lunar face's view is gone; up to twelve extra seconds are allowed,
        // stopping at the first report, and exactly one must arrive.
        ServiceHandler.addUpdateListener(v -> fired[0]++);
        cmd("key HOME", "wait 3000");   // back from the background, the app binds again
        for (int i = 0; i < 12 && fired[0] == 0; i++) {
            cmd("wait 1000");   // a slow machine: the three reports may take longer
        }
        assertEquals(1, fired[0]);
    }

    @Test
    public void j22StateKeptAndClosedLayoutStaysClosed() throws Exception {
        open();
        month(now.get(Calendar.MONTH));
        flip(true, 1);
        flip(false, 1);
        // Opens the day's event list, which must survive a rotation; BACK closes it, so returning
        // from HOME must not bring it back. The last BACK closes the app.
        cmd("tap " + at(0.5, 0.5), "wait 2000");
        assertTrue(shows(EventListDialog.class, null));
        cmd("rotate", "wait 4000");
        assertTrue(shows(EventListDialog.class, null));
        assertEquals(1, state().getInt("view position", -1));
        cmd("key BACK", "wait 1500", "key HOME", "wait 4000");
        assertFalse(shows(EventListDialog.class, null));
        assertEquals(now.get(Calendar.MONTH), state().getInt("month calendar_month", -1));
        assertTrue(device.command("key BACK").contains("app closed"));
    }

    @Test
    public void j23LicenceNeverReportsSoTheBoardStaysLockedAndItsFailureScreenIsReady() throws Exception {
        open();
        TitleBar bar = TitleBar.getInstance();
        // The bar's top is kept to show that the board did not slide down.
        int top = bar.getTop();
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        // a fling down from the bar's shown part opens the board only once the checker has unlocked it
        cmd("swipe " + (at[0] + bar.getWidth() / 2) + " " + (at[1] + bar.getHeight()) / 2 + " " + at(0.5, 0.5) + " 200",
                "wait 1500");
        assertEquals(top, bar.getTop());
        assertTrue(device.ac.get().findViewById(R.id.adChanger).isShown());
        // Inflated without a parent only to check that both buttons of the failure screen exist.
        View failed = LayoutInflater.from(device.ac.get()).inflate(R.layout.layout_checker_failed, null);
        assertTrue(failed.findViewById(R.id.btnLeave) instanceof Button);
        assertTrue(failed.findViewById(R.id.btnPurchase) instanceof Button);
    }

    private static Bitmap drawn(Drawable d) {
        // Drawn at a fixed 26x26 so two drawables can be compared pixel by pixel with sameAs.
        Bitmap b = Bitmap.createBitmap(26, 26, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 26, 26);
        d.draw(new Canvas(b));
        return b;
    }

    /** The index of the state that a button in these states shows. */
    private static int shown(StateListDrawable d, int... states) {
        // After setting the states, returns the index of the drawable the list now shows, or -1 if
        // none matches.
        d.setState(states);
        for (int i = 0; i < d.getStateCount(); i++) {
            if (d.getStateDrawable(i) == d.getCurrent()) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void buttonBackgroundsShowEachState() {
        MyImageCache cache = new MyImageCache(Robolectric.setupActivity(Activity.class));
        int enabled = android.R.attr.state_enabled, checked = android.R.attr.state_checked;
        StateListDrawable small = cache.getButtonDefaultSmall();
        assertEquals(3, shown(small, enabled, checked, android.R.attr.state_pressed));
        assertEquals(4, shown(small, enabled, android.R.attr.state_focused));
        assertTrue(drawn(cache.getUncheckedButtonDrawable()).sameAs(drawn(small.getStateDrawable(1))));
        StateListDrawable plain = cache.getButtonDefault();
        assertEquals(2, shown(plain, checked));
        assertEquals(3, shown(plain, enabled, android.R.attr.state_pressed));
        assertEquals(1, shown(plain, enabled));
    }

    @Test
    public void switcherPartsLetGoOfOldScreensAndDates() throws Exception {
        open();
        Activity old = device.ac.get(), now = Robolectric.setupActivity(Activity.class);
        RelativeLayout shown = new RelativeLayout(old), next = new RelativeLayout(now);
        InProgress.show(old, shown);
        // The spinner placed in the new layout must take its context from the new activity, not
        // the old one.
        InProgress.show(now, next);   // a new screen while the old one still shows the spinner
        assertEquals(now, next.getChildAt(0).getContext());

        CalendarViews month = new CalendarViews(old, CalendarViews.MONTH, surface().getWidth(), surface().getHeight());
        month.renew(day(2026, 0, 1), null);
        // The second renew starts before the first fill ends; up to ten seconds are allowed for
        // the view to become ready.
        month.renew(day(2026, 5, 1), null);   // before the first fill has ended
        for (int i = 0; i < 20 && !month.isReady(); i++) {
            cmd("wait 500");
        }
        assertTrue(month.isReady());

        AlertDialog dialog = new AlertDialog.Builder(old).create();
        WeakReference<AlertDialog> kept = new WeakReference<>(dialog);
        DialogManager.add(dialog);
        // The only strong reference is dropped, so the dialog can be collected only if
        // DialogManager does not keep it; up to ten garbage collections are tried.
        dialog = null;
        for (int i = 0; i < 10 && kept.get() != null; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertTrue(kept.get() == null);
    }
}
