/*
 * Robolectric tests of the permission ask screen shown at start, each driving a Device through
 * text commands such as tap, allow, deny and wait, then checking which views MainActivity holds.
 * askFromButton starts the app and taps the ask button until the answer reports the permission
 * dialog, which the allow and deny tests then answer. grantWhileAway grants the permissions
 * through the application shadow while the activity is stopped and brings it back, optionally with
 * an intent carrying a DateInfo extra. It then checks that the main screen, or a shown
 * EventListDialog over it, appears without any prompt.
 */
package main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.telrivo.p103_2.R;

import device.Device;
import event.DateInfo;
import event.EventListDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J1: started without permissions, the app shows the ask screen; Allow brings the main screen, Deny keeps the ask. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.SCREEN, shadows = {Device.Surface.class, Device.Geo.class})
public class PermissionStartTest {
    // One Device per test instance; JUnit makes a new instance for each test method, so no state
    // carries from one test to the next.
    private final Device device = new Device();

    // Shared first half of the allow and deny tests; the returned activity is read after the tap,
    // so the caller holds the activity the answer refers to.
    private MainActivity askFromButton() throws Exception {
        device.start();
        View button = device.ac.get().findViewById(R.id.pmButton);
        assertTrue(button.isShown());
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        // getLocationOnScreen gives the top-left corner, so adding half the size taps the centre:
        // a 400 by 120 button at (100, 800) becomes "tap 300 860".
        String answer = device.command("tap " + (at[0] + button.getWidth() / 2) + " " + (at[1] + button.getHeight() / 2));
        // The answer text is passed as the message so a failure shows what the tap produced
        // instead.
        assertTrue(answer, answer.contains("permission dialog"));
        return device.ac.get();
    }

    @Test
    public void allowShowsMainScreen() throws Exception {
        MainActivity activity = askFromButton();
        device.command("allow");
        // findViewById returns null, so the ask button was taken out of the hierarchy, not merely
        // hidden.
        assertNull(activity.findViewById(R.id.pmButton));
        assertTrue(activity.findViewById(R.id.titleBar).isShown());
        SurfaceView calendar = (SurfaceView) activity.findViewById(R.id.mainSwitcher);
        assertTrue(calendar.isShown());
        // isShown alone does not prove the SurfaceView got a surface, so the Device.Surface shadow
        // is asked as well.
        assertTrue(Device.Surface.of(calendar).hasSurface());
        device.command("wait 2000");   // the views built in the background finish before the test ends
    }

    @Test
    public void denyKeepsAskScreen() throws Exception {
        MainActivity activity = askFromButton();
        device.command("deny");
        // After deny the ask button is still attached, the title bar was never built, and the
        // activity keeps running rather than finishing.
        assertNotNull(activity.findViewById(R.id.pmButton));
        assertNull(activity.findViewById(R.id.titleBar));
        assertFalse(activity.isFinishing());
    }

    /** The permissions granted in the system settings while the ask screen is away, then back by the intent, if any. */
    private MainActivity grantWhileAway(Intent intent) throws Exception {
        device.start();
        device.ac.pause().stop();
        // The five permissions are granted at application level with no dialog, the way a change
        // in the system settings would appear on return.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // With a null intent the activity is only restarted; otherwise newIntent delivers the
        // given intent between restart and resume, before the screen is checked.
        MainActivity activity = (intent == null ? device.ac.restart() : device.ac.restart().newIntent(intent)).resume().get();
        // Checks come after this wait so views the app builds after resume are in place.
        device.command("wait 2000");
        assertNull(activity.findViewById(R.id.pmButton));
        assertTrue(activity.findViewById(R.id.titleBar).isShown());
        return activity;
    }

    @Test
    public void grantInSettingsWhileAwayShowsMainScreenOnReturn() throws Exception {
        grantWhileAway(null);
    }

    @Test
    public void grantInSettingsWhileAwayThenAWidgetDayOpensIt() throws Exception {
        // The DateInfo travels as the "day info" extra, the key MainActivity is expected to read
        // on the new intent.
        MainActivity activity = grantWhileAway(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("day info", new DateInfo()));
        // Overlays such as EventListDialog are added beside mainSwitcher in its parent, so that
        // parent is the container searched.
        ViewGroup screen = (ViewGroup) activity.findViewById(R.id.mainSwitcher).getParent();
        boolean list = false;
        for (int i = 0; i < screen.getChildCount(); i++) {
            // Every child is checked and the results ORed, so any shown EventListDialog passes
            // whatever its position among the children.
            list |= screen.getChildAt(i) instanceof EventListDialog && screen.getChildAt(i).isShown();
        }
        assertTrue(list);
    }
}
