// Stand-in for Tencent's weather API (QQ weather) that QQWeatherViewModel calls through the api/*.kt request functions:
// /weather/common (source, weather_type = observe|forecast_1h|forecast_24h|index or air, province, city, county) and
// /city/like (source, city). Answers are computed from Cities, dates counted from today; an unknown place answers 400.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QQWeatherApi {
    private static final double[] BEAUFORT = {0.3, 1.6, 3.4, 5.5, 8.0, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7};
    private static final String[] WIND = {"北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风"};

    public QQWeatherApi(StubServer server) {
        server.http.createContext("/qq/weather/common", this::weather);
        server.http.createContext("/qq/city/like", this::cityLike);
    }

    private void cityLike(HttpExchange ex) {
        String q = StubServer.query(ex).getOrDefault("city", "");
        Map<String, String> data = new LinkedHashMap<>();
        List<Cities.City> all = Cities.load();
        for (int i = 0; i < all.size(); i++) {
            Cities.City c = all.get(i);
            if (!q.isEmpty() && (c.city.contains(q) || c.county.contains(q))) {
                // Ids are 101000 plus the city's position in the file, so they shift when the file
                // changes; the real ids are fixed area codes.
                data.put(String.valueOf(101000 + i), c.province + ", " + c.city + ", " + c.county);
            }
        }
        StubServer.send(ex, 200, StubServer.GSON.toJson(obj("status", 200, "message", "OK", "data", data)));
    }

    private void weather(HttpExchange ex) {
        Map<String, String> q = StubServer.query(ex);
        Cities.City c = q.containsKey("city") ? Cities.byName(q.get("province"), q.get("city"), q.get("county")) : null;
        if (c == null) {
            StubServer.send(ex, 400, StubServer.GSON.toJson(obj("status", 400, "message", "unknown place")));
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        for (String type : q.getOrDefault("weather_type", "").split("\\|")) {
            switch (type) {
                case "observe": data.put(type, observe(c)); break;
                case "forecast_1h": data.put(type, forecast1h(c)); break;
                case "forecast_24h": data.put(type, forecast24h(c)); break;
                // Only four indices are given, each with a name and info; the real index block has
                // many more, such as clothes and umbrella.
                case "index": data.put(type, obj("comfort", item("舒适度", c.comfort), "ultraviolet", item("紫外线强度", c.ultraviolet),
                        "carwash", item("洗车", c.carWashing), "chill", item("风寒", c.coldRisk))); break;
                // Only the aqi and its name are given; the real air block also carries pollutant
                // readings such as pm2.5 and pm10.
                case "air": data.put(type, obj("aqi", c.aqi, "aqi_name", aqiName(c.aqi))); break;
                // Types the real API also serves, such as alarm, limit, tips and rise, get no
                // entry here.
                default: // other types are not served
            }
        }
        StubServer.send(ex, 200, StubServer.GSON.toJson(obj("status", 200, "message", "OK", "data", data)));
    }

    private static Map<String, Object> observe(Cities.City c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("degree", String.valueOf(Math.round(c.temperature)));
        m.put("humidity", String.valueOf(Math.round(c.humidity * 100)));
        m.put("pressure", String.valueOf(Math.round(c.pressure / 100)));
        m.put("weather", sky(c.skycon)[1]);
        m.put("weather_code", sky(c.skycon)[0]);
        m.put("wind_power", String.valueOf(windPower(c.windSpeed)));
        m.put("wind_direction_name", WIND[(int) Math.round(c.windDirection / 45) % 8]);
        m.put("update_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")));
        return m;
    }

    /** 48 hours from the current one; the temperature climbs from the day's min at midnight to its max at 14:00. */
    private static Map<String, Object> forecast1h(Cities.City c) {
        Map<String, Object> out = new LinkedHashMap<>();
        LocalDateTime hour = LocalDateTime.now().withMinute(0).withSecond(0).withNano(0);
        for (int i = 0; i < 48; i++, hour = hour.plusHours(1)) {
            Cities.Day d = c.days.get(Math.min(1 + (int) (hour.toLocalDate().toEpochDay() - LocalDate.now().toEpochDay()), c.days.size() - 1));
            double t = d.min + (d.max - d.min) * (1 - Math.abs(hour.getHour() - 14) / 14.0);
            out.put(String.valueOf(i), obj("degree", String.valueOf(Math.round(t)), "weather", sky(d.skycon)[1],
                    "weather_code", sky(d.skycon)[0], "update_time", hour.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))));
        }
        return out;
    }

    /** days[0] is yesterday. */
    private static Map<String, Object> forecast24h(Cities.City c) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < c.days.size(); i++) {
            Cities.Day d = c.days.get(i);
            // Only daytime fields are given, while the real entries also carry night weather and
            // wind.
            out.put(String.valueOf(i), obj("time", LocalDate.now().plusDays(i - 1).toString(),
                    "day_weather", sky(d.skycon)[1], "day_weather_code", sky(d.skycon)[0],
                    "day_wind_power", String.valueOf(windPower(c.windSpeed)),
                    "max_degree", String.valueOf(Math.round(d.max)), "min_degree", String.valueOf(Math.round(d.min))));
        }
        return out;
    }

    private static Map<String, Object> item(String name, String info) {
        return obj("name", name, "info", info);
    }

    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    /** Caiyun sky code to Tencent's weather code and text. */
    private static String[] sky(String skycon) {
        switch (skycon) {
            case "PARTLY_CLOUDY_DAY": case "PARTLY_CLOUDY_NIGHT": return new String[]{"01", "多云"};
            case "CLOUDY": return new String[]{"02", "阴"};
            case "RAIN": return new String[]{"07", "小雨"};
            case "SNOW": return new String[]{"14", "小雪"};
            case "HAZE": return new String[]{"53", "霾"};
            default: return new String[]{"00", "晴"};
        }
    }

    private static int windPower(double kmh) {
        int grade = 0;
        while (grade < BEAUFORT.length && kmh / 3.6 >= BEAUFORT[grade]) grade++;
        return grade;
    }

    private static String aqiName(int aqi) {
        return aqi <= 50 ? "优" : aqi <= 100 ? "良" : aqi <= 150 ? "轻度污染" : aqi <= 200 ? "中度污染" : aqi <= 300 ? "重度污染" : "严重污染";
    }
}
