/*
 * Tests of how WeatherManager.getWeather chooses between the cache file on external storage, a
 * location check and a forecast download, driven by the file's modified time and the data's
 * lastAccessTime. Before each test the Device starts at the ask screen, the cache file is deleted
 * and a WeatherManager is made whose listener counts redraws and no-internet calls. While a
 * download runs, getWeather returns null with error[0] set to 1; redrawn then lets the main Looper
 * run until the listener has redrawn once. Other cases cover no location reading, no network, no
 * provider, a broken body from a local HttpServer, Parcel round trips and a cut cache file.
 */
package weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import device.Device;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** WeatherManager's choice, by the cache file's and the data's age, between the cache, a location check and a download. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.SCREEN, shadows = {Device.Surface.class, Device.Geo.class})
public class WeatherManagerTest {
    private final Device device = new Device();
    // A one-element array so getWeather can hand back an error code through its last argument.
    private final int[] error = new int[1];
    // Counters written by the listener and checked, then reset, by the tests.
    private int redraws, noInternet;
    private WeatherManager wm;
    private File file;

    @Before
    public void setUp() throws Exception {
        device.start();   // the ask screen: the app's own weather views are not built
        file = new File(Environment.getExternalStorageDirectory(), "download/p103/weather/weather.txt");
        // Deleted so the first getWeather in each test finds no cache.
        file.delete();
        wm = manager();
    }

    private WeatherManager manager() {
        return new WeatherManager(device.ac.get(), new WeatherManager.OnRedrawListener() {
            @Override
            public void onRedraw() {
                // If a redraw ever ran off the main thread, this assertion would throw before the
                // count rose, and redrawn would then fail.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                redraws++;
            }

            @Override
            public void onNoInternetConnection() {
                noInternet++;
            }
        });
    }

    private WeatherInfo today(WeatherManager m, boolean cycleFirst) throws Exception {
        // Reset first, so a code left over from the previous call cannot satisfy a check.
        error[0] = 0;
        return m.getWeather(Calendar.getInstance(), cycleFirst, error);
    }

    /** The download thread ends and the UI thread runs the redraw it posted. */
    private void downloaded(String place) throws Exception {
        // The address text joins the two place words of the location command: "Taipei Xinyi"
        // becomes "Taipei, Xinyi".
        redrawn();
        assertEquals(WeatherManager.STATUS_NORMAL, wm.status);
        assertEquals(place, WeatherManager.getAddressText());
    }

    private void redrawn() throws Exception {
        // Polls up to 250 times 20 ms, about five seconds, idling the main Looper each round so
        // the redraw posted by the download thread can run.
        for (int k = 0; k < 250 && redraws == 0; k++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one redraw per download; the count is cleared for the next wait.
        assertEquals(1, redraws);
        redraws = 0;
    }

    /** Cache file and data as if written that many minutes ago. */
    private void age(int fileMinutes, int dataMinutes) {
        // Minutes become milliseconds: 30 gives 1,800,000 ms before now.
        file.setLastModified(System.currentTimeMillis() - fileMinutes * 60000L);
        WeatherManager.getWeatherData().lastAccessTime = System.currentTimeMillis() - dataMinutes * 60000L;
    }

    private void downloading() throws Exception {
        // A download in progress: null weather, error 1, status downloading.
        assertNull(today(wm, true));
        assertEquals(1, error[0]);
        assertEquals(WeatherManager.STATUS_DOWNLOADING, wm.status);
    }

    private void cached() throws Exception {
        // Cached weather: a value and error 0.
        assertNotNull(today(wm, true));
        assertEquals(0, error[0]);
    }

    @Test
    public void cacheUnderTenMinutesLocationCheckWithinTheHourElseDownload() throws Exception {
        device.command("location 25.0330 121.5654 Taipei Xinyi");
        downloading();   // no file yet
        downloaded("Taipei, Xinyi");
        device.command("location 35.6812 139.7671 Tokyo Chiyoda");
        cached();   // file under 10 minutes: no location check
        // The file is past ten minutes but the data is not, so the cache is still used.
        age(30, 5);
        cached();   // data under 10 minutes
        age(30, 30);
        downloading();   // location check: the place changed
        downloaded("Tokyo, Chiyoda");
        age(30, 30);
        cached();   // location check: same place
        age(61, 61);
        downloading();   // over an hour: download whatever the place
        downloaded("Tokyo, Chiyoda");
    }

    @Test
    public void noFixWaitsForOneNoNetworkAlertsOnceNoProviderThrowsOnFirstCellOnly() throws Exception {
        Throwable[] thrown = new Throwable[1];
        // getWeather is called on a thread with no Looper and must not throw there; thrown carries
        // any error back to the test thread.
        Thread flip = new Thread(() -> {   // like the flip thread: no Looper
            try {
                today(wm, true);
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        flip.start();
        flip.join();
        assertNull(thrown[0]);
        // With no location reading yet, error 2 and STATUS_REQ_UPDATE mark the wait for one.
        assertEquals(2, error[0]);
        assertEquals(WeatherManager.STATUS_REQ_UPDATE, wm.status);
        device.command("location 25.0330 121.5654 Taipei Xinyi");   // the single fix arrives
        downloaded("Taipei, Xinyi");

        device.command("offline");
        age(61, 61);
        // Offline with data over an hour old gives error 4 and STATUS_NO_CONNECTION.
        assertNull(today(wm, true));
        assertEquals(4, error[0]);
        assertEquals(WeatherManager.STATUS_NO_CONNECTION, wm.status);
        assertNull(today(wm, true));   // no retry in this state
        // The listener heard about the missing connection once, though getWeather was asked twice.
        assertEquals(1, noInternet);

        device.command("noprovider");
        // A fresh manager, so the no-connection state of wm does not affect the no-provider path.
        WeatherManager other = manager();
        // Two rounds show NoProviderException comes on every first-cell call, not only the first
        // one.
        for (int k = 0; k < 2; k++) {
            try {
                today(other, true);
                fail();
            } catch (WeatherManager.NoProviderException e) {
                assertEquals(WeatherManager.STATUS_NO_PROVIDER, other.status);
            }
        }
        assertNull(today(other, false));   // other cells skip
    }

    @Test
    public void failedOrBrokenDownloadKeepsTheCacheSplitCharactersReadWholeDataParcels() throws Exception {
        device.command("location 25.0330 121.5654 Taipei Xinyi");
        downloading();
        downloaded("Taipei, Xinyi");
        WeatherObject cache = WeatherManager.getWeatherData();
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Kept so the finally block can restore the forecast address after pointing it at the
        // local server.
        String url = System.getProperty("forecast.url");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = "{\"summary\":\"\u6674\u6717\"}".getBytes(StandardCharsets.UTF_8);
        server.createContext("/", ex -> {   // the first read ends inside the first Chinese character
            // The declared length fixes the body size; "{"summary":"" is 12 UTF-8 bytes and each
            // of the two characters after it is 3 bytes, so 13 bytes stop one byte into the first
            // character.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body, 0, 13);
            ex.getResponseBody().flush();
            try {
                // The pause splits the body across two reads on the client side.
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            ex.getResponseBody().write(body, 13, body.length - 13);
            ex.close();
        });
        server.start();
        String[] got = new String[1];
        try {
            System.setProperty("forecast.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            new WeatherTask(25, 121, (result, ok) -> got[0] = result).run();
            age(61, 61);
            // With the data aged past an hour, the manager downloads from the local server, and
            // the body is no forecast.
            downloading();   // a body that is no forecast
            redrawn();
            assertEquals(WeatherManager.STATUS_NO_CONNECTION, wm.status);
            // After the failed body the manager stays in the no-connection state and does not try
            // again.
            assertNull(today(wm, true));   // no retry, like no connection
            server.stop(0);
            // A new manager, since the previous one would not retry.
            wm = manager();
            age(61, 61);
            downloading();   // nothing listens now
            redrawn();
            assertEquals(WeatherManager.STATUS_NO_CONNECTION, wm.status);
        } finally {
            server.stop(0);
            System.setProperty("forecast.url", url);
        }
        assertEquals(new String(body, StandardCharsets.UTF_8), got[0]);
        // Both failures leave the same cached object in place and the file text unchanged.
        assertSame(cache, WeatherManager.getWeatherData());
        assertEquals(saved, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        Bundle b = new Bundle();   // the data through a parcel and back
        b.putParcelable("all", cache);
        b.putParcelable("now", cache.currently);
        b.putParcelable("day", cache.dailyInfo.data.get(0));
        Parcel p = Parcel.obtain();
        p.writeBundle(b);
        p.setDataPosition(0);
        // The test's class loader lets the bundle find the weather classes when it reads the
        // parcelables back.
        b = p.readBundle(getClass().getClassLoader());
        // Values are compared through toList and toString texts, covering the whole object, its
        // current entry and a daily entry.
        assertEquals(cache.toList(), ((WeatherObject) b.getParcelable("all")).toList());
        assertEquals(cache.currently.toString(), b.getParcelable("now").toString());
        assertEquals(cache.dailyInfo.data.get(0).toString(), b.getParcelable("day").toString());

        // Only the first half of the saved text is written back, ending the file partway through
        // the data.
        Files.write(file.toPath(), saved.substring(0, saved.length() / 2).getBytes(StandardCharsets.UTF_8));
        assertNull(WeatherObject.loadFromFile(device.ac.get(), file.getPath()));   // a cut file is no data
    }
}
