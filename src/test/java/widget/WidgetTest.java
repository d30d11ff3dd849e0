/*
 * Drives the home-screen widget in two ways: through Device, which places it, taps at coordinates
 * and runs the app, and directly through Robolectric's AppWidgetManager shadow with performClick.
 * One test pages between weeks, opens a day in MainActivity and checks that saving a new event
 * brings the widget back to this week. Another binds two widget ids and checks that paging one
 * leaves the other. The last traces AdjustCellSize's numbers from reported options.
 */
package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrivo.p103_2.R;

import calendar.CalendarUtility;
import device.Device;
import event.DateInfo;
import event.EventInfo;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import provider.CalendarProviderStub;

/** J19: the home-screen widget's week, its buttons, a day tap into the app, and the refresh after an edit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.SCREEN, shadows = {Device.Surface.class, Device.Geo.class})
public class WidgetTest {
    // The seven day cells in week order; CELLS[0] is the first date of the week shown.
    private static final int[] CELLS = {R.id.cell1, R.id.cell2, R.id.cell3, R.id.cell4, R.id.cell5, R.id.cell6, R.id.cell7};
    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = new Device();

    private View widget() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(1);
    }

    private String title() {
        return ((TextView) widget().findViewById(R.id.title)).getText().toString();
    }

    /** The shown view with that id, or null. */
    private static View shown(View v, int id) {
        if (v.getId() == id && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A tap at the centre of v, on the screen or (inWidget) in the widget. */
    private String tap(View v, boolean inWidget) {
        // In widget mode the centre is shifted by each ancestor's left and top up to the widget's
        // root, giving coordinates from the widget's top-left corner, where Device's widgettap hit
        // test starts; on screen the view's screen location is added instead.
        int x = v.getWidth() / 2, y = v.getHeight() / 2;
        for (View p = v; inWidget && p != widget(); p = (View) p.getParent()) {
            x += p.getLeft();
            y += p.getTop();
        }
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        return inWidget ? device.command("widgettap " + x + " " + y)
                : device.command("tap " + (xy[0] + x) + " " + (xy[1] + y));
    }

    @Test
    public void widgetPagesOpensTheDayAndIsRefreshedAfterAnEdit() throws Exception {
        device.start();
        tap(device.ac.get().findViewById(R.id.pmButton), false);
        device.command("allow");
        Calendar start = Calendar.getInstance();
        // Minutes and seconds keep the current time, so Lunch starts within the first hour of
        // Sunday and lasts one hour.
        start.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);   // the morning of the week's first day
        start.set(Calendar.HOUR_OF_DAY, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, 1);
        EventInfo ei = new EventInfo(start, end);
        ei.title = "Lunch";
        ei.insert(app);

        // The first widget command binds and sizes the widget and sends its update, so the title
        // exists only after this call.
        assertTrue(device.command("widget " + System.getProperty("java.io.tmpdir") + "/w.png").startsWith("wrote"));
        String thisWeek = title();
        assertEquals("nothing to tap there", device.command("widgettap 1 1"));
        tap(widget().findViewById(R.id.btnNext), true);
        String nextWeek = title();
        assertNotEquals(thisWeek, nextWeek);
        tap(widget().findViewById(R.id.btnLast), true);
        assertEquals(thisWeek, title());
        tap(widget().findViewById(R.id.btnNext), true);
        tap(widget().findViewById(R.id.btnThisWeek), true);
        assertEquals(thisWeek, title());

        // Tapping a cell on the home screen makes Device send the app to the background and
        // deliver the widget's intent to the running activity.
        String answer = tap(widget().findViewById(CELLS[0]), true);
        assertTrue(answer, answer.contains("MainActivity got the intent"));
        View list = device.ac.get().getWindow().getDecorView();
        String date = ((TextView) shown(list, R.id.date)).getText().toString();
        assertTrue(date, date.contains(" " + start.get(Calendar.DATE) + ","));
        assertTrue(shown(list, R.id.delete) != null);   // the row of Lunch
        assertEquals(1, device.ac.get().getPreferences(Context.MODE_PRIVATE).getInt("view position", -1));

        // The widget is moved to next week before the edit, so seeing thisWeek at the end shows
        // the save made the widget refresh to the current week.
        tap(widget().findViewById(R.id.btnNext), true);
        tap(shown(list, R.id.add), false);
        device.command("wait 1000");
        tap(shown(list, R.id.titleEdit), false);
        device.command("text Tea");
        tap(shown(list, R.id.save), false);
        device.command("wait 1000");
        device.command("key BACK");   // the day list closes with the change
        device.command("wait 1000");
        assertEquals(thisWeek, title());
    }

    @Test
    public void twoWidgetsEachKeepTheirWeekOnButtonsAndDays() {
        // No Device here: CalendarProviderStub is registered by hand and each widget is updated
        // directly, id 1 with today and id 2 with a date three weeks on.
        CalendarProviderStub.register();
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        Calendar now = Calendar.getInstance(), later = Calendar.getInstance();
        later.add(Calendar.DATE, 21);
        for (int id = 1; id <= 2; id++) {
            shadowOf(awm).bindAppWidgetId(id, new ComponentName(app, CalendarWidgetProvider.class));
            new MyWidgetProvider(app).update(awm, id, id == 1 ? now : later);
        }
        String thisWeek = title(), other = ((TextView) shadowOf(awm).getViewFor(2).findViewById(R.id.title)).getText().toString();
        widget().findViewById(CELLS[0]).performClick();
        // performClick on the first cell starts an activity whose DateInfo extra must be the first
        // date of today's week.
        DateInfo di = shadowOf(app).getNextStartedActivity().getParcelableExtra(MyWidgetProvider.K_DAY_INFO);
        assertTrue(CalendarUtility.isSameDate(CalendarUtility.getWeekDateTable(now).get(0), di.calendar));
        widget().findViewById(R.id.btnNext).performClick();
        // The next-week click is handled through the main looper, so it is idled before the titles
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(thisWeek, title());
        assertEquals(other, ((TextView) shadowOf(awm).getViewFor(2).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void cellSizeSplitsTheReportedSizeIntoFourByTwo() {
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        shadowOf(awm).bindAppWidgetId(1, new ComponentName(app, CalendarWidgetProvider.class));
        int[] size = new int[2];
        // Density is 3 (xxhdpi); the width is split into 4 columns and the height into 2 rows:
        // (300 - 16) * 3 / 4 = 213 and (320 - 16 - 40) * 3 / 2 = 396.
        new AdjustCellSize(app).setSize(awm, 1, size);   // nothing reported: 300 x 320 dp; 8 dp margins, 40 dp title
        assertEquals(213, size[0]);
        assertEquals(396, size[1]);
        Bundle o = new Bundle();
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 380);
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300);
        awm.updateAppWidgetOptions(1, o);
        new AdjustCellSize(app).setSize(awm, 1, size);
        // The width comes from the min width and the height from the max height: (380 - 16) * 3 /
        // 4 = 273 and (300 - 56) * 3 / 2 = 366.
        assertEquals(273, size[0]);
        assertEquals(366, size[1]);
        ShadowBuild.setModel("Nexus 5X");   // reports 60 dp too little height
        new AdjustCellSize(app).setSize(awm, 1, size);
        // With 60 dp added, (360 - 56) * 3 / 2 = 456; the width is not checked again.
        assertEquals(456, size[1]);
    }
}
