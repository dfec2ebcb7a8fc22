// Stand-in for the account API (api.php) that HttpUtils posts to: a signed form POST with field "service".
// Users live in memory; passwords are kept as sent. Codes of passport.regcode are kept in `codes` (a test reads
// them as a phone would get the SMS). Billing is a stand-in: only a test's own setVip call makes a user VIP.
package stubserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class AccountApi {
    /** The salt placeholder HttpUtils signs with. */
    static final String SALT = "YOUR_SIGNATURE_SALT";

    public static class User {
        public String mobile, password, vipexpiretime = "";
        public int id, vip;
    }

    public final Map<String, Function<Map<String, String>, Object>> services = new ConcurrentHashMap<>();
    /** mobile (or "type:openId" for a third-party user) → user */
    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    public final List<String> feedback = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(10000);
    private final Random random = new Random();

    public AccountApi(StubServer server) {
        server.http.createContext("/api.php", ex -> {
            Map<String, String> f = StubServer.form(ex);
            Function<Map<String, String>, Object> service = services.get(String.valueOf(f.get("service")));
            Object answer = !signed(f) ? msg("签名错误") : service == null ? msg("服务不存在") : service.apply(f);
            StubServer.send(ex, 200, StubServer.GSON.toJson(answer));
        });
        services.put("passport.regcode", f -> {
            if (!f.getOrDefault("mobile", "").matches("1\\d{10}")) return msg("手机号格式错误");
            codes.put(f.get("mobile"), String.valueOf(100000 + random.nextInt(900000)));
            return msg("OK");
        });
        services.put("passport.checkcode", f -> codeOk(f.get("mobile"), f.get("key")) ? msg("OK") : msg("验证码错误"));
        services.put("passport.registerByMobile", f -> {
            if (!codeOk(f.get("mobile"), f.get("code"))) return msg("验证码错误");
            if (users.containsKey(f.get("mobile"))) return msg("该手机号已注册");
            User u = newUser(f.get("mobile"), f.get("mobile"));
            u.password = f.get("password");
            codes.remove(u.mobile);
            return msg("OK");
        });
        services.put("passport.loginMobile", f -> {
            User u = users.get(f.getOrDefault("mobile", ""));
            if (u == null) return msg("该手机号未注册");
            return u.password.equals(f.get("password")) ? userBean(u) : msg("账号或密码错误");
        });
        services.put("passport.loginThird", f -> {
            String openId = f.getOrDefault("openId", ""), type = f.getOrDefault("type", "");
            if (openId.isEmpty() || type.isEmpty()) return msg("登录信息有误");
            User u = users.get(type + ":" + openId);
            return userBean(u != null ? u : newUser(type + ":" + openId, null));
        });
        services.put("passport.setPassByFind", f -> {
            if (!codeOk(f.get("mobile"), f.get("code"))) return msg("验证码错误");
            User u = users.get(f.get("mobile"));
            if (u == null) return msg("该手机号未注册");
            u.password = f.get("password");
            codes.remove(u.mobile);
            return msg("OK");
        });
        services.put("passport.unregister", f -> users.values().removeIf(u -> String.valueOf(u.id).equals(f.get("id")))
                ? msg("OK") : msg("用户不存在"));
        services.put("feedback.add", f -> {
            if (f.getOrDefault("content", "").trim().isEmpty()) return msg("反馈内容不能为空");
            feedback.add(f.get("content"));
            return msg("OK");
        });
    }

    /** Only a test calls this: billing never makes a user VIP. */
    public void setVip(String mobile, String expire) {
        User u = users.get(mobile);
        u.vip = 1;
        u.vipexpiretime = expire;
    }

    private User newUser(String key, String mobile) {
        User u = new User();
        u.id = ids.incrementAndGet();
        u.mobile = mobile;
        users.put(key, u);
        return u;
    }

    private boolean codeOk(String mobile, String code) {
        return mobile != null && code != null && code.equals(codes.get(mobile));
    }

    /** HttpUtils: md5(salt + timestamp + nonce + service + the other values sorted ascending). */
    private static boolean signed(Map<String, String> f) {
        List<String> values = new ArrayList<>();
        for (Map.Entry<String, String> e : f.entrySet()) {
            if (!Arrays.asList("timestamp", "nonce", "signature", "service").contains(e.getKey())) values.add(e.getValue());
        }
        values.sort(null);
        String s = SALT + f.get("timestamp") + f.get("nonce") + f.get("service") + String.join("", values);
        return md5(s).equalsIgnoreCase(String.valueOf(f.get("signature")));
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, Object> msg(String msg) {
        Map<String, Object> m = new HashMap<>();
        m.put("msg", msg);
        return m;
    }

    static Map<String, Object> userBean(User u) {
        Map<String, Object> data = new HashMap<>();
        data.put("id", u.id);
        data.put("mobile", u.mobile);
        data.put("vip", u.vip);
        data.put("vipexpiretime", u.vipexpiretime);
        Map<String, Object> m = msg("OK");
        m.put("data", data);
        return m;
    }
}
