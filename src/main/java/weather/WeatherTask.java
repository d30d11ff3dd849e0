/*
 * Builds a forecast request URL for one latitude/longitude pair, runs a blocking HTTP GET, buffers
 * the whole response body and reports it through OnCompleteListener. All work happens inside
 * run(), so the caller chooses the thread by where it runs the task. The listener is optional and
 * is skipped when null.
 */
package weather;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches forecast text for one coordinate and hands it to the listener on the thread that runs
 * this task. The body is decoded as UTF-8 once it was read whole; on any exception, which is
 * printed, the listener is told with the success flag false.
 */
public class WeatherTask implements Runnable {
    public final static int BUFFER_LEN = 8192;
    private double latitude, longitude;
    private OnCompleteListener listener;
    public interface OnCompleteListener {
        public void onComplete(String result, boolean succeeded);
    }
    public WeatherTask(double lat, double lng, OnCompleteListener listener) {
        latitude = lat;
        longitude = lng;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            String urlText;
            // The language of Locale.TAIWAN is "zh", so any Chinese default locale, not only
            // Taiwan, adds the lang=zh-tw query.
            if (Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.TAIWAN.getLanguage())) {
                // Formatting with Locale.US keeps a dot as the decimal separator, and coordinates
                // are rounded to four places, e.g. 25.033012 becomes 25.0330. The forecast.url
                // system property can replace the base URL.
                urlText = String.format(Locale.US, System.getProperty("forecast.url", "https://api.forecast.io/") + "forecast/YOUR_API_KEY/%.4f,%.4f?lang=zh-tw", latitude, longitude);
            } else {
                urlText = String.format(Locale.US, System.getProperty("forecast.url", "https://api.forecast.io/") + "forecast/YOUR_API_KEY/%.4f,%.4f", latitude, longitude);
            }
            URL url = new URL(urlText);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // Both timeouts are in milliseconds; if either expires, the exception reaches the
            // catch block and the listener gets an empty string.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            InputStream is = conn.getInputStream();
            byte[] buf = new byte[BUFFER_LEN];
            boolean succeeded = false;
            do {
                // Reads until read returns -1, appending each chunk of up to 8192 bytes. Decoding
                // waits for the full body, so a multi-byte UTF-8 character split across two chunks
                // stays intact.
                int n = is.read(buf, 0, BUFFER_LEN);
                if (-1 == n) {
                    succeeded = true;
                    break;
                }
                body.write(buf, 0, n);
            } while (true);
            is.close();
            if (null != listener) {
                listener.onComplete(body.toString("UTF-8"), succeeded);
            }
        } catch(Exception e) {
            e.printStackTrace();
            if (null != listener) {
                listener.onComplete("", false);
            }
        }
    }
}
