// Stand-in for the app's outside servers (account API, Caiyun and QQ weather APIs, ad configuration), run in-process on
// 127.0.0.1 by the tests and by the start. start() points the app's settings (System properties) at it.
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class StubServer {
    public static final Gson GSON = new Gson();
    public final HttpServer http;
    public final String base;
    public final AccountApi account;
    public final OrderApi order;
    public final CaiyunApi caiyun;
    public final QQWeatherApi qq;
    public final AdConfigApi ad;

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        account = new AccountApi(this);
        order = new OrderApi(this);
        caiyun = new CaiyunApi(this);
        qq = new QQWeatherApi(this);
        ad = new AdConfigApi(this);
        http.start();
        System.setProperty("api.account", base + "/api.php");
        System.setProperty("api.caiyun", base + "/caiyun");
        System.setProperty("api.qqweather", base + "/qq");
        System.setProperty("api.adconfig", base + "/ad/");
    }

    public static StubServer start() {
        try {
            return new StubServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public static Map<String, String> query(HttpExchange ex) {
        return decode(ex.getRequestURI().getRawQuery());
    }

    public static Map<String, String> form(HttpExchange ex) {
        try {
            return decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> decode(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    public static void send(HttpExchange ex, int status, String body) {
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (IOException ignored) {
            // the app gave up on the request
        }
    }
}
