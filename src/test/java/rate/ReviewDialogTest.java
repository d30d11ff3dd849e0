/*
 * Tests of ReviewDialog's seven-day rule, which the dialog keeps in shared preferences as a show
 * flag and the year, month and date of first use. firstUse writes those keys the same way, so a
 * test can move the first-use date back by a number of days. One test runs the whole app through
 * Device commands, from allow to the market link; the other calls ReviewDialog.isTimeToShow and
 * clicks the dialog's later, never and open buttons on a plain Robolectric activity, checking both
 * the prompt's removal and the next isTimeToShow answer.
 */
package rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;

import com.telrivo.p103_2.R;

import device.Device;
import java.util.Calendar;
import main.MyDimension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J20: seven days after the first use the review prompt shows; never, later and review do what they say. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.SCREEN, shadows = {Device.Surface.class, Device.Geo.class})
public class ReviewDialogTest {
    // The tests both write and read these preferences; the isTimeToShow results below show they
    // are the ones ReviewDialog uses.
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("", Context.MODE_PRIVATE);
    private final Device device = new Device();

    /** The first-use date put the given days back, as the app keeps it. */
    private void firstUse(int daysBack) {
        // Calendar.add rolls across months and years: with today on 3 March of a common year,
        // seven days back gives 24 February, stored as month 1 (MONTH is zero-based) and date 24.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysBack);
        // The show flag is set back to true on each call, so a case that follows a never click
        // starts due again; commit writes at once, so the next isTimeToShow sees the new date.
        prefs.edit().putBoolean("review show", true).putInt("review year", c.get(Calendar.YEAR))
                .putInt("review month", c.get(Calendar.MONTH)).putInt("review date", c.get(Calendar.DATE)).commit();
    }

    // Taps the centre of the view with the given id in the current activity and returns the
    // Device's answer text.
    private String tap(int id) {
        View v = device.ac.get().findViewById(id);
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        return device.command("tap " + (xy[0] + v.getWidth() / 2) + " " + (xy[1] + v.getHeight() / 2));
    }

    // The prompt may not be in the hierarchy at all, hence the null check before isShown.
    private boolean shown() {
        View v = device.ac.get().findViewById(R.id.reviewApp);
        return v != null && v.isShown();
    }

    @Test
    public void promptAfterSevenDaysClosesOnBackAndOpensTheMarket() throws Exception {
        device.start();
        // The date is written before allow, so it is already in place when the main screen comes
        // up.
        firstUse(7);
        tap(R.id.pmButton);
        device.command("allow");
        device.command("wait 1000");
        assertTrue(shown());
        tap(R.id.message);   // the text is no button: the prompt stays
        assertTrue(shown());
        String answer = device.command("key BACK");
        device.command("wait 1000");
        // Back must neither close the app nor leave the prompt on screen; the answer is the
        // failure message.
        assertFalse(answer, answer.contains("app closed") || shown());
        device.command("rotate");   // still due, so the new screen asks again
        device.command("wait 1000");
        answer = tap(R.id.reviewApp);
        // The tap starts a market URI for the app's package, and the show flag is cleared so the
        // prompt never returns.
        assertTrue(answer, answer.contains("started market://details?id=com.telrivo.p103_2"));
        assertFalse(prefs.getBoolean("review show", true));
        device.command("wait 2000");
    }

    @Test
    public void sevenDayRuleAndTheNeverAndLaterButtons() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        assertFalse(ReviewDialog.isTimeToShow(activity));   // the first use: today is kept
        // Only the date field is compared, which is enough to tell today from a date written by
        // firstUse.
        assertEquals(Calendar.getInstance().get(Calendar.DATE), prefs.getInt("review date", 0));
        // Six days back is not yet due and seven days is, so the rule is at least seven whole
        // days.
        firstUse(6);
        assertFalse(ReviewDialog.isTimeToShow(activity));
        firstUse(7);
        assertTrue(ReviewDialog.isTimeToShow(activity));

        MyDimension.initialize(activity);
        FrameLayout parent = new FrameLayout(activity);
        // A click on later removes the prompt from the parent it was added to, leaving zero
        // children.
        new ReviewDialog(activity, parent, null).findViewById(R.id.later).performClick();
        assertEquals(0, parent.getChildCount());
        assertFalse(ReviewDialog.isTimeToShow(activity));   // seven days again from today
        firstUse(30);
        // Never clears the show flag, so even a first use 30 days back is not due.
        new ReviewDialog(activity, parent, null).findViewById(R.id.neverShow).performClick();
        assertFalse(ReviewDialog.isTimeToShow(activity));
        // firstUse sets the show flag true again, so the next case starts due.
        firstUse(30);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // no store app on the phone
        // Even with no activity to take the market intent, the click removes the prompt and the
        // rule stops showing it; the test passing shows no exception escapes the click.
        new ReviewDialog(activity, parent, null).findViewById(R.id.reviewApp).performClick();
        assertEquals(0, parent.getChildCount());
        assertFalse(ReviewDialog.isTimeToShow(activity));
    }
}
