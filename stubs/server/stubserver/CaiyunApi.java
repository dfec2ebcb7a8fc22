// Stand-in for the Caiyun weather API v2 (api.caiyunapp.com): GET /caiyun/v2/{token}/{lon},{lat}/realtime.json,
// daily.json (5 days from today, dates yyyy-MM-dd) and hourly.json (48 hours from this hour, datetimes
// yyyy-MM-ddTHH:mm+08:00), answered from the city of Cities within half a degree of the point. An unknown place or
// path answers HTTP 404 with status "failed", as Caiyun answers its errors with a non-2xx status.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CaiyunApi {
    /**
     * The token segment matches any text and is never checked, while the real API rejects an
     * invalid token.
     */
    private static final Pattern PATH = Pattern.compile("/caiyun/v2/[^/]+/(-?[\\d.]+),(-?[\\d.]+)/(realtime|daily|hourly)\\.json");
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mmXXX");
    /** Number of requests served, by file name (realtime, daily, hourly). */
    public final Map<String, Integer> served = new LinkedHashMap<>();

    public CaiyunApi(StubServer server) {
        server.http.createContext("/caiyun", this::handle);
    }

    private void handle(HttpExchange ex) {
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        Cities.City c = m.matches() ? Cities.near(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1))) : null;
        if (c == null) {
            StubServer.send(ex, 404, StubServer.GSON.toJson(map("status", "failed", "error", "location not supported")));
            return;
        }
        String file = m.group(3);
        synchronized (served) {
            served.merge(file, 1, Integer::sum);
        }
        // Of the query only lang is read: the real API's dailysteps, hourlysteps and unit are
        // ignored, so daily always has at most five days and hourly always 48.
        Object result = file.equals("realtime") ? realtime(c) : map(file, file.equals("daily") ? daily(c) : hourly(c));
        StubServer.send(ex, 200, StubServer.GSON.toJson(map("status", "ok", "api_version", "v2",
                "lang", StubServer.query(ex).getOrDefault("lang", "zh_CN"),
                "location", new double[]{c.latitude, c.longitude}, "result", result)));
    }

    private static Map<String, Object> realtime(Cities.City c) {
        return map("status", "ok", "temperature", c.temperature, "skycon", c.skycon, "humidity", c.humidity,
                "pres", c.pressure, "wind", map("speed", c.windSpeed, "direction", c.windDirection), "aqi", c.aqi,
                "ultraviolet", map("index", 1, "desc", c.ultraviolet), "comfort", map("index", 1, "desc", c.comfort));
    }

    /** days[1] of the city is today. */
    private static Map<String, Object> daily(Cities.City c) {
        String[] names = {"skycon", "temperature", "aqi", "wind", "pres", "ultraviolet", "comfort", "carWashing", "coldRisk", "dressing"};
        String[] desc = {c.ultraviolet, c.comfort, c.carWashing, c.coldRisk, c.dressing};
        Map<String, Object> daily = map("status", "ok");
        for (String n : names) daily.put(n, new ArrayList<>());
        LocalDate today = LocalDate.now();
        for (int i = 1; i <= 5 && i < c.days.size(); i++) {
            Cities.Day d = c.days.get(i);
            String date = today.plusDays(i - 1).toString();
            add(daily, "skycon", map("date", date, "value", d.skycon));
            add(daily, "temperature", map("date", date, "max", d.max, "min", d.min, "avg", (d.max + d.min) / 2));
            // Each day repeats the realtime aqi, wind and pressure with max, min and avg equal,
            // unlike the real per-day forecast.
            add(daily, "aqi", map("date", date, "max", c.aqi, "min", c.aqi, "avg", c.aqi));
            Map<String, Object> wind = map("speed", c.windSpeed, "direction", c.windDirection);
            add(daily, "wind", map("date", date, "max", wind, "min", wind, "avg", wind));
            add(daily, "pres", map("date", date, "max", c.pressure, "min", c.pressure, "avg", c.pressure));
            for (int k = 0; k < desc.length; k++) add(daily, names[5 + k], map("datetime", date, "index", "1", "desc", desc[k]));
        }
        return daily;
    }

    /** Lowest at 04:00 and highest at 16:00 of each day; the night hours get the _NIGHT sky. */
    private static Map<String, Object> hourly(Cities.City c) {
        Map<String, Object> hourly = map("status", "ok");
        for (String n : new String[]{"temperature", "aqi", "wind", "skycon"}) hourly.put(n, new ArrayList<>());
        // Hours and dates follow the JVM's default zone, so the datetimes carry +08:00 only when
        // that zone is UTC+8, while the real API uses the point's own zone.
        ZonedDateTime now = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS);
        for (int i = 0; i < 48; i++) {
            ZonedDateTime t = now.plusHours(i);
            int day = 1 + (int) ChronoUnit.DAYS.between(now.toLocalDate(), t.toLocalDate());
            Cities.Day d = c.days.get(Math.min(day, c.days.size() - 1));
            int h = t.getHour();
            double temp = d.min + (d.max - d.min) * (1 - Math.cos((h - 4) * Math.PI / 12)) / 2;
            String time = t.format(HOUR);
            boolean night = h < 6 || h >= 18;
            add(hourly, "temperature", map("datetime", time, "value", Math.round(temp * 10) / 10.0));
            add(hourly, "aqi", map("datetime", time, "value", (double) c.aqi));
            add(hourly, "wind", map("datetime", time, "speed", c.windSpeed, "direction", c.windDirection));
            add(hourly, "skycon", map("datetime", time, "value", night ? d.skycon.replace("_DAY", "_NIGHT") : d.skycon));
        }
        return hourly;
    }

    @SuppressWarnings("unchecked")
    private static void add(Map<String, Object> series, String name, Object item) {
        ((List<Object>) series.get(name)).add(item);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
