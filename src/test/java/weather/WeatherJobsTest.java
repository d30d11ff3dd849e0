/*
 * End-to-end tests of the weather face in the month view. monthWeather starts the app, allows the
 * permissions, applies device state commands such as a location, offline or noprovider, swipes
 * down to the month view and taps the title bar's right button twice. Checks then read the
 * SurfaceView's drawing, counting strongly blue pixels, the data WeatherManager holds, and overlay
 * views added beside the surface: WeatherLayout for the details and WeatherAlertDialog for the
 * alerts.
 */
package weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrivo.p103_2.R;

import device.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import titlebar.TitleBar;

/** J8-J10 through the app: the month weather face reached by the flip arrows, its details and its alerts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.SCREEN, shadows = {Device.Surface.class, Device.Geo.class})
public class WeatherJobsTest {
    private final Device device = new Device();

    // Taps the centre of the view on screen and returns the Device's answer.
    private String tap(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return device.command("tap " + (at[0] + v.getWidth() / 2) + " " + (at[1] + v.getHeight() / 2));
    }

    /** Allow, the given device state, down from the year view to the month view, two flips to face 2. */
    private void monthWeather(String... state) throws Exception {
        device.start();
        tap(device.ac.get().findViewById(R.id.pmButton));
        device.command("allow");
        // State commands run after allow and before the swipe, so the first weather request
        // already sees them.
        for (String s : state) {
            device.command(s);
        }
        device.command("swipe 600 600 600 1500 300");
        device.command("wait 1500");
        for (int k = 0; k < 2; k++) {
            tap(TitleBar.getInstance().getRightButton());
            // Each flip is given time to finish before the next tap or any check.
            device.command("wait 5000");
        }
    }

    private View surface() {
        return device.ac.get().findViewById(R.id.mainSwitcher);
    }

    // Overlays sit beside the surface in its parent; the first child of the type is returned, or
    // null when none is there.
    private <T> T overlay(Class<T> type) {
        ViewGroup parent = (ViewGroup) surface().getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) {
                return type.cast(parent.getChildAt(i));
            }
        }
        return null;
    }

    private Bitmap shown() {
        // Renders the surface into a bitmap of its own size, which needs the surface laid out;
        // createBitmap throws for a zero width or height.
        Bitmap b = Bitmap.createBitmap(surface().getWidth(), surface().getHeight(), Bitmap.Config.ARGB_8888);
        surface().draw(new Canvas(b));
        return b;
    }

    /** Pixels of the blue of the umbrella and rain icons, which only weather cells draw. */
    private static int blue(Bitmap b) {
        int n = 0;
        // Every second pixel in each direction is sampled, so the count is roughly a quarter of
        // the matching area.
        for (int y = 0; y < b.getHeight(); y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                int c = b.getPixel(x, y);
                // A pixel counts when blue is above 180 and beats red by more than 90: (60, 120,
                // 230) counts, while (200, 200, 255) does not, as 255 - 200 is only 55.
                n += Color.blue(c) > 180 && Color.blue(c) - Color.red(c) > 90 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void j8WeatherFacesShowTheForecastAndThePlace() throws Exception {
        monthWeather("location 25.0330 121.5654 Taipei Xinyi");
        // More than 1000 sampled blue pixels means weather cells were drawn.
        assertTrue(blue(shown()) > 1000);
        // The progress view is gone once the download has ended.
        assertEquals(View.GONE, device.ac.get().findViewById(R.id.progress).getVisibility());
        boolean rain = false;
        for (WeatherInfo wi : WeatherManager.getWeatherData().dailyInfo.data) {
            // At least one day must be rain with a probability above one half and a maximum above
            // the minimum.
            rain |= wi.icon.equals("rain") && wi.precipProbability > 0.5 && wi.temperatureMax > wi.temperatureMin;
        }
        assertTrue(rain);
        device.command("swipe 600 600 600 1500 300");   // month to week: face 2 there too
        device.command("wait 5000");
        assertTrue(blue(shown()) > 1000);
        String title = ((TitleView) device.ac.get().findViewById(R.id.title)).text;
        assertTrue(title, title.contains("Xinyi") && title.contains("Taipei"));
    }

    @Test
    public void j9TapOpensDetailsAndTheUnitButtonsSwitch() throws Exception {
        monthWeather("location 35.6812 139.7671 Tokyo Chiyoda");
        WeatherObject wo = WeatherManager.getWeatherData();
        device.command("tap 600 1300");
        device.command("wait 2000");
        WeatherLayout details = overlay(WeatherLayout.class);
        // The forecast list holds one child per hourly entry.
        assertEquals(wo.hourlyInfo.data.size(), ((ViewGroup) details.findViewById(R.id.forecast)).getChildCount());
        TextView now = details.findViewById(R.id.temperature);
        // The temperature is rounded to whole degrees and followed by a degree sign: 71.6 shows as
        // "72°".
        assertEquals(Math.round(wo.currently.temperature) + "\u00B0", now.getText().toString());
        tap(details.findViewById(R.id.save));
        // Save switches the details to Celsius, converted with WeatherBase.F2C.
        assertEquals(WeatherBase.F2C(wo.currently.temperature) + "\u00B0", now.getText().toString());
        tap(details.findViewById(R.id.cancel));
        device.command("wait 1500");
        // Cancel takes the details overlay off the screen once the wait is over.
        assertFalse(details.hasParent());
        Bitmap celsius = shown();
        tap(TitleBar.getInstance().getBarButton2());
        device.command("wait 500");
        assertEquals(DegreeDrawer.DEGREE_F, new DegreeDrawer(device.ac.get()).getTemperatureUnit());
        // The bar button switches the drawn unit to Fahrenheit, so the surface no longer matches
        // the Celsius drawing.
        assertFalse(celsius.sameAs(shown()));
    }

    @Test
    public void j10NoProviderDialogOpensLocationSettings() throws Exception {
        monthWeather("noprovider");
        WeatherAlertDialog alert = overlay(WeatherAlertDialog.class);
        // With no location provider the alert titles itself with no_location_service, and its
        // turn-on button opens the location settings.
        assertEquals(device.ac.get().getString(R.string.no_location_service),
                ((TextView) alert.findViewById(R.id.title)).getText().toString());
        String answer = tap(alert.findViewById(R.id.turnOn));
        assertTrue(answer, answer.contains("action=android.settings.LOCATION_SOURCE_SETTINGS"));
    }

    @Test
    public void j10OfflineShowsNoInternetDialog() throws Exception {
        monthWeather("location 25.0330 121.5654 Taipei Xinyi", "offline");
        WeatherAlertDialog alert = overlay(WeatherAlertDialog.class);
        assertEquals(device.ac.get().getString(R.string.no_internet_connection),
                ((TextView) alert.findViewById(R.id.title)).getText().toString());
        // Offline, the alert shows the no-internet title and hides the turn-on button, since there
        // are no settings to open.
        assertEquals(View.GONE, alert.findViewById(R.id.turnOn).getVisibility());
    }
}
