// Stand-in for the ad configuration server that AdService.getADConfig asks: GET <its path>?name=&channel=&version=.
// The answer (AdsConfig: ad_switch and one TypeBean per page) is built from the per-page switches of a small data file,
// the System property stub.ads (default stubs/server/ads.json), read anew on each request so a try can change it.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdConfigApi {
    /** The query of every request, as the app sent it. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    public AdConfigApi(StubServer server) {
        // AdService's @Url path starts with "/", so it replaces the path of the base address
        server.http.createContext("/ytkapplicaton/", ex -> {
            Map<String, String> q = StubServer.query(ex);
            requests.add(q);
            for (String key : new String[]{"name", "channel", "version"}) {
                if (q.getOrDefault(key, "").isEmpty()) {
                    StubServer.send(ex, 400, StubServer.GSON.toJson(AccountApi.msg("缺少参数 " + key)));
                    return;
                }
            }
            JsonObject file = load();
            JsonObject data = new JsonObject();
            for (Map.Entry<String, JsonElement> page : file.getAsJsonObject("pages").entrySet()) {
                JsonObject type = new JsonObject();
                for (String kind : new String[]{"spread_screen", "native_screen", "banner_screen"}) {
                    JsonObject status = new JsonObject();
                    status.addProperty("status", page.getValue().getAsBoolean());
                    type.add(kind, status);
                }
                data.add(page.getKey(), type);
            }
            JsonObject answer = new JsonObject();
            answer.add("ad_switch", file.get("ad_switch"));
            answer.add("data", data);
            StubServer.send(ex, 200, answer.toString());
        });
    }

    private static JsonObject load() {
        try {
            String json = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.ads", "stubs/server/ads.json"))), StandardCharsets.UTF_8);
            return StubServer.GSON.fromJson(json, JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
