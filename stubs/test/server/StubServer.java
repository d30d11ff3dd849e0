/*
 * Stands in for two servers the app downloads from: the Dark Sky forecast API (api.forecast.io, fetched by
 * weather/WeatherTask) and the Google Drive download of the holiday file (docs.google.com/uc, fetched by
 * holiday/Holiday through service/DownloadFile). start() listens on a free loopback port (once per class loader)
 * and sets the system properties forecast.url and holiday.url to http://127.0.0.1:<port>/.
 *   GET /forecast/<key>/<lat>,<lon>[?lang=zh-tw]  Dark Sky JSON (US units: F, mph) made from the coordinates and the
 *       current time: temperatures by latitude and hour, a 4-day weather cycle with rain, day boundaries in the
 *       machine's time zone (the device's, here).
 *   GET /uc?id=<id>&export=download  the file stubs/test/server/holiday.xml, with its Content-Length.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

public class StubServer {
    private static final String[] ICONS = {"rain", "clear-day", "partly-cloudy-day", "cloudy"};
    private static final String[] NIGHT_ICONS = {"rain", "clear-night", "partly-cloudy-night", "cloudy"};
    private static final String[] SUMMARIES = {"Rain", "Clear", "Partly Cloudy", "Overcast"};
    private static final String[] SUMMARIES_ZH = {"雨", "晴朗", "局部多雲", "陰天"};
    private static final double[] PROBABILITY = {0.8, 0, 0.1, 0.2};
    private static final double[] CLOUD = {0.95, 0.05, 0.45, 0.85};
    private static final double[] HUMIDITY = {0.9, 0.55, 0.65, 0.75};

    private static HttpServer server;

    // starts the server once; later calls return the running one
    public static synchronized HttpServer start() throws IOException {
        if (server != null) {
            return server;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/forecast/", StubServer::forecast);
        server.createContext("/uc", StubServer::holiday);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("forecast.url", base);
        System.setProperty("holiday.url", base);
        return server;
    }

    private static void holiday(HttpExchange ex) throws IOException {
        // Every id gets this same file, unlike Drive, which serves the file the id names.
        send(ex, Files.readAllBytes(Paths.get("stubs/test/server/holiday.xml")), "text/xml");
    }

    private static void send(HttpExchange ex, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void forecast(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] ll = path.substring(path.lastIndexOf('/') + 1).split(",");
        String query = ex.getRequestURI().getQuery();
        // Only a zh lang changes the text. Any other lang, and any units parameter, still gives
        // English and US units, unlike Dark Sky.
        String[] summaries = query != null && query.contains("lang=zh") ? SUMMARIES_ZH : SUMMARIES;
        String json = forecast(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]), summaries).toString();
        send(ex, json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static StringBuilder forecast(double lat, double lon, String[] summaries) {
        // Times use the machine's zone whatever the coordinates, where Dark Sky uses the zone of
        // the requested place.
        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime hour = now.truncatedTo(ChronoUnit.HOURS);
        LocalDate today = now.toLocalDate();
        StringBuilder hourly = new StringBuilder("[");
        for (int i = 0; i < 48; i++, hour = hour.plusHours(1)) {
            hourly.append(i > 0 ? "," : "").append(point(hour, lat, lon, summaries));
        }
        StringBuilder daily = new StringBuilder("[");
        for (int i = 0; i < 8; i++) {
            daily.append(i > 0 ? "," : "").append(day(today.plusDays(i).atStartOfDay(now.getZone()), lat, lon, summaries));
        }
        int w = weather(today, lon);
        return obj("latitude", lat, "longitude", lon, "timezone", now.getZone().getId(),
                "offset", now.getOffset().getTotalSeconds() / 3600.0,
                "currently", point(now, lat, lon, summaries),
                "hourly", obj("summary", summaries[w], "icon", ICONS[w], "data", hourly.append("]")),
                "daily", obj("summary", summaries[w], "icon", ICONS[w], "data", daily.append("]")));
    }

    // 0 rain, 1 clear, 2 partly cloudy, 3 cloudy: a cycle over the days, shifted by longitude
    private static int weather(LocalDate date, double lon) {
        return (int) ((date.toEpochDay() + Math.round(Math.abs(lon))) % 4);
    }

    // degrees F: warmer near the equator, a day-to-day swing, 16 degrees between 3:00 and 15:00
    private static double temperature(ZonedDateTime t, double lat, double lon) {
        double base = 80 - 0.6 * Math.abs(lat) + 4 * Math.sin(t.toLocalDate().toEpochDay() * 1.3 + lon / 10);
        return base + 8 * Math.cos(2 * Math.PI * (t.getHour() + t.getMinute() / 60.0 - 15) / 24);
    }

    private static double wind(LocalDate date, double lon) {
        return 3 + (date.toEpochDay() * 7 + Math.round(Math.abs(lon))) % 12;
    }

    private static StringBuilder point(ZonedDateTime t, double lat, double lon, String[] summaries) {
        LocalDate date = t.toLocalDate();
        int w = weather(date, lon);
        boolean night = t.getHour() < 6 || t.getHour() >= 18;
        double temp = temperature(t, lat, lon);
        return obj("time", t.toEpochSecond(), "summary", summaries[w], "icon", (night ? NIGHT_ICONS : ICONS)[w],
                "precipIntensity", w == 0 ? 0.06 : 0.0, "precipProbability", PROBABILITY[w],
                "precipType", w == 0 ? "rain" : null, "temperature", temp, "apparentTemperature", temp - 0.3 * wind(date, lon),
                "dewPoint", (int) (temp - (1 - HUMIDITY[w]) * 40), "humidity", HUMIDITY[w],
                "windSpeed", wind(date, lon), "windBearing", (date.toEpochDay() * 45 + Math.round(lon + 360)) % 360,
                "cloudCover", CLOUD[w], "pressure", w == 0 ? 1005.0 : 1013.0, "ozone", 280 + Math.abs(lat));
    }

    private static StringBuilder day(ZonedDateTime midnight, double lat, double lon, String[] summaries) {
        LocalDate date = midnight.toLocalDate();
        int w = weather(date, lon);
        ZonedDateTime min = midnight.plusHours(3), max = midnight.plusHours(15);
        double v = wind(date, lon);
        double moon = (date.toEpochDay() - 10962) / 29.530588; // 10962: new moon of 2000-01-06
        // Sunrise and sunset are fixed at 6:00 and 18:00, where Dark Sky works them out for the
        // place and date.
        return obj("time", midnight.toEpochSecond(), "summary", summaries[w], "icon", ICONS[w],
                "sunriseTime", midnight.plusHours(6).toEpochSecond(), "sunsetTime", midnight.plusHours(18).toEpochSecond(),
                "moonPhase", moon - Math.floor(moon), "precipIntensity", w == 0 ? 0.04 : 0.0,
                "precipIntensityMax", w == 0 ? 0.12 : 0.0, "precipIntensityMaxTime", midnight.plusHours(14).toEpochSecond(),
                "precipProbability", PROBABILITY[w], "precipType", w == 0 ? "rain" : null,
                "temperatureMin", temperature(min, lat, lon), "temperatureMinTime", min.toEpochSecond(),
                "temperatureMax", temperature(max, lat, lon), "temperatureMaxTime", max.toEpochSecond(),
                "apparentTemperatureMin", temperature(min, lat, lon) - 0.3 * v, "apparentTemperatureMinTime", min.toEpochSecond(),
                "apparentTemperatureMax", temperature(max, lat, lon) - 0.3 * v, "apparentTemperatureMaxTime", max.toEpochSecond(),
                "dewPoint", (int) (temperature(min, lat, lon) - (1 - HUMIDITY[w]) * 40), "humidity", HUMIDITY[w],
                "windSpeed", v, "windBearing", (date.toEpochDay() * 45 + Math.round(lon + 360)) % 360,
                "cloudCover", CLOUD[w], "pressure", w == 0 ? 1005.0 : 1013.0, "ozone", 280 + Math.abs(lat));
    }

    // a JSON object from name, value pairs (a null value leaves the name out); a StringBuilder value is JSON
    // already, other text is quoted with non-ASCII characters as \\u escapes, so the body reads the same in any
    // platform charset
    private static StringBuilder obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v == null) {
                continue;
            }
            sb.append(sb.length() > 1 ? ",\"" : "\"").append(kv[i]).append("\":");
            if (v instanceof String) {
                sb.append('"');
                for (char c : ((String) v).toCharArray()) {
                    sb.append(c < 128 && c != '"' && c != '\\' ? String.valueOf(c) : String.format("\\u%04x", (int) c));
                }
                sb.append('"');
            } else {
                sb.append(v instanceof Double ? String.format(Locale.US, "%.2f", v) : v);
            }
        }
        return sb.append("}");
    }
}
