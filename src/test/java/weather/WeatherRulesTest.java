/*
 * Checks the weather helpers against fixed numbers. It covers the static Fahrenheit-to-Celsius and
 * mile-to-kilometre conversions, and DegreeDrawer's text and speed output before and after its
 * click listener flips the unit. It also checks which drawable WeatherBase and WeatherInfo return
 * for a JSON icon name. The icon test initializes MyImageCache first because the expected bitmaps
 * are fetched from that cache's instance.
 */
package weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.telrivo.p103_2.R;

import main.MyImageCache;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The unit conversions and the F/C switch of DegreeDrawer, and WeatherBase's icon choice. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void conversionsRoundToWholeUnits() {
        assertEquals(10, WeatherBase.F2C(50));
        // (0 - 32) * 5 / 9 is about -17.8, so the expected -18 shows rounding to the nearest whole
        // degree, not truncation toward zero; 10 miles is about 16.09 km, giving 16.
        assertEquals(-18, WeatherBase.F2C(0));
        assertEquals(16, WeatherBase.mile2Km(10));
    }

    @Test
    public void degreeSwitchStartsAtFahrenheitAndTurnsTemperatureAndSpeed() {
        int[] switched = new int[1];
        // The lambda counts how often the listener given to DegreeDrawer is called; each click
        // should call it once, hence 2 at the end.
        DegreeDrawer dd = new DegreeDrawer(app, () -> switched[0]++);
        assertEquals(DegreeDrawer.DEGREE_F, dd.getTemperatureUnit());
        // While the unit is F, 49.6 shows as 50 with a degree sign and 10.4 mph as 10, both
        // rounded and not converted.
        assertEquals("50\u00B0", dd.getTemperatureText(49.6));
        assertEquals(10, dd.getSpeed(10.4));
        assertEquals(app.getString(R.string.speed_unit_mph), dd.getSpeedUnitText());
        dd.onClickListener.onClick(new View(app));
        assertEquals(DegreeDrawer.DEGREE_C, new DegreeDrawer(app).getTemperatureUnit());   // stored
        // After the click the same kind of input is converted: 50 F becomes 10 C and 10 mph
        // becomes 16 kph.
        assertEquals("10\u00B0", dd.getTemperatureText(50));
        assertEquals(16, dd.getSpeed(10));
        assertEquals(app.getString(R.string.speed_unit_kph), dd.getSpeedUnitText());
        dd.onClickListener.onClick(new View(app));
        assertEquals(DegreeDrawer.DEGREE_F, dd.getTemperatureUnit());
        assertEquals(2, switched[0]);
    }

    private static Drawable icon(String name) throws Exception {
        return new WeatherBase(new JSONObject().put("summary", "s").put("icon", name)).getDrawable();
    }

    private static Bitmap bitmap(Drawable d) {
        return ((BitmapDrawable) d).getBitmap();
    }

    @Test
    public void everyForecastIconNameHasAPictureCaseIgnoredOthersNone() throws Exception {
        MyImageCache.initialize(app);
        for (String name : new String[] {"clear-day", "clear-night", "rain", "snow", "sleet", "wind", "fog",
                "cloudy", "partly-cloudy-day", "partly-cloudy-night", "hail", "thunderstorm", "tornado"}) {
            assertNotNull(name, icon(name));
        }
        // Upper-case RAIN still maps to the rain picture, and assertSame on the bitmaps expects
        // the very bitmap held by the cache, not a copy.
        assertSame(bitmap(MyImageCache.getInstance().getForecastRainDrawable()), bitmap(icon("RAIN")));
        assertSame(bitmap(MyImageCache.getInstance().getWeatherCloudyDrawable()), bitmap(icon("cloudy")));
        assertNull(icon("meteor-shower"));
        assertNull(new WeatherBase(new JSONObject().put("summary", "s")).getDrawable());   // no icon key
        JSONObject day = new JSONObject().put("summary", "Rain").put("icon", "rain");
        // Every listed field is set, so moonPhase is the only difference between the two
        // WeatherInfo checks below.
        for (String k : ("time precipIntensity precipProbability dewPoint humidity windSpeed windBearing cloudCover pressure"
                + " ozone precipIntensityMax temperatureMin temperatureMax apparentTemperatureMin apparentTemperatureMax")
                .split(" ")) {
            day.put(k, 50);
        }
        assertNull(new WeatherInfo(day).getDrawable());   // a day without moonPhase is not drawn with zero temperatures
        assertNotNull(new WeatherInfo(day.put("moonPhase", 0.5)).getDrawable());
    }
}
