/*
 * Covers lunar date labels, the holiday download kept in a file and in preferences, and two
 * drawing edge cases. lunar() initialises the lunar table before every lookup. retrieve() waits
 * for the holiday callback by idling the main looper. The holiday test steps through one file and
 * one preference store in order: first fetch, same-day call, new day with an unchanged length, new
 * day with a different length.
 */
package calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import cells.DrawString;

import holiday.Holiday;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import provider.CalendarProviderStub;
import server.StubServer;
import weather.WeatherManager;

/** The rules under J6 and J7: lunar dates from res/raw/lunar, and the holiday file fetched at most once a day. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private LunarCalendar.Date lunar(int year, int month, int date) {
        // Months are zero-based, so (2025, 6, 25) is 25 July 2025.
        LunarCalendar.initialize(app);
        return LunarCalendar.getInstance().getDate(new GregorianCalendar(year, month, date));
    }

    @Test
    public void leapMonthsNewYearsEveAndTheThirtieth() {
        assertEquals("leap Jun 1", lunar(2025, 6, 25).getLunarDateString());
        // 5 February 2027 is the last day of a 29-day twelfth month; the holiday text is set on
        // that day and is gone two days later.
        assertEquals("Dec 29", lunar(2027, 1, 5).getLunarDateString());   // a 29-day twelfth month
        assertEquals("除夕", lunar(2027, 1, 5).getHolidayString());
        assertEquals("Jan 1", lunar(2027, 1, 6).getLunarDateString());
        assertNull(lunar(2027, 1, 7).getHolidayString());
        Calendar c = new GregorianCalendar(2020, 0, 1);
        String last = "";
        // Covers 3653 days, about ten years from 2020; consecutive days must never give the same
        // label, since a duplicate means two dates print alike.
        for (int i = 0; i < 3653; i++, c.add(Calendar.DATE, 1)) {   // a 30th once printed as the next month's 1st
            String s = LunarCalendar.getInstance().getDate(c).getLunarDateString();
            assertFalse(s, s.equals(last));
            last = s;
        }
    }

    /** Runs one retrieve; the list it reports, or null when it reports nothing. */
    private List<Holiday.Item> retrieve() throws Exception {
        List<List<Holiday.Item>> got = new ArrayList<>();
        // The list is copied when reported, so later changes inside Holiday cannot alter what the
        // test checks.
        new Holiday(app).retrieve(list -> got.add(new ArrayList<>(list)));
        // Polls up to 100 times, 20 ms apart (about 2 seconds), running whatever the retrieve
        // posted to the main looper.
        for (int i = 0; i < 100 && got.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return got.isEmpty() ? null : got.get(0);
    }

    @Test
    public void holidayFileIsFetchedOnceADayUnlessItsLengthIsUnchanged() throws Exception {
        StubServer.start();
        // The holiday file is written at this path under external storage, so deleting it shows
        // whether a later call downloads again.
        File file = new File(Environment.getExternalStorageDirectory(), "download/p103/holiday.xml");
        file.getParentFile().mkdirs();
        List<Holiday.Item> list = retrieve();
        assertEquals(20, list.size());
        assertEquals("開國紀念日", Holiday.getText(new GregorianCalendar(2026, 0, 1), new ArrayList<>(list)));
        assertTrue(file.delete());
        // A second call on the same day neither downloads nor rebuilds the file, and reading the
        // missing file gives an empty list.
        assertEquals(0, retrieve().size());   // the same day: no download, and the missing file gives an empty list
        assertFalse(file.exists());
        // Clearing the day key makes the next call treat it as a new day, yet the size kept from
        // the first download still matches the served length, so nothing is fetched.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HOLIDAY_KEY", "").commit();
        assertEquals(0, retrieve().size());   // another day, but the served length is the one kept
        // A kept size of 1 differs from the served length, so this call downloads again and yields
        // all 20 items.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HOLIDAY_KEY", "")
                .putLong("HOLIDAY_FILE_SIZE", 1).commit();
        assertEquals(20, retrieve().size());
    }

    @Test
    public void viewsBeforeAnyWeatherCellAndTextInACellNarrowerThanOneChar() {
        CalendarProviderStub.register();
        MainActivity.initStaticClasses(app);
        Calendar today = Calendar.getInstance();
        // Views built before any weather data report the normal status rather than failing.
        assertEquals(WeatherManager.STATUS_NORMAL, new WeekCalendarView(app, today, 1200, 1600).getWeatherStatus());
        assertEquals(WeatherManager.STATUS_NORMAL, new MonthCalendarView(app, today, 1200, 1600).getWeatherStatus());
        Canvas canvas = new Canvas(Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888));
        // A cell 1 pixel wide still returns a positive value from drawHorizontal.
        assertTrue(new DrawString(new Rect()).drawHorizontal(canvas, "Wednesday", new Rect(0, 0, 1, 80), DrawString.LEFT, DrawString.TOP, 0) > 0);
    }
}
