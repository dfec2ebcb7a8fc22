// Stand-in data for the weather servers: a few cities with their readings, from a JSON file whose path is the
// System property stub.cities (default stubs/server/cities.json), read anew on each lookup so a try can change it.
package stubserver;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class Cities {
    public static class Day {
        public double max, min;
        public String skycon;
    }

    public static class City {
        public String province, city, county;
        public double latitude, longitude;
        public double temperature, humidity, pressure, windSpeed, windDirection;
        public int aqi;
        public String skycon, ultraviolet, comfort, carWashing, coldRisk, dressing;
        public List<Day> days;
    }

    public static List<City> load() {
        try {
            String json = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.cities", "stubs/server/cities.json"))), StandardCharsets.UTF_8);
            return StubServer.GSON.fromJson(json, new TypeToken<List<City>>() {}.getType());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The city within half a degree of the point, or null. */
    public static City near(double lat, double lon) {
        for (City c : load()) {
            if (Math.abs(c.latitude - lat) <= 0.5 && Math.abs(c.longitude - lon) <= 0.5) return c;
        }
        return null;
    }

    /** The city whose county (when given) or city matches, or null. */
    public static City byName(String province, String city, String county) {
        for (City c : load()) {
            if (province != null && !province.isEmpty() && !province.equals(c.province)) continue;
            if (county != null && !county.isEmpty() ? county.equals(c.county) : c.city.equals(city)) return c;
        }
        return null;
    }
}
