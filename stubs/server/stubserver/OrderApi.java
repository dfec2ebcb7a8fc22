// Stand-in for the order service of the account API that PayUtils calls (service "pay.createOrder") and for the pay
// page it answers (context "/pay/"), which would hand over to Alipay or WeChat. Billing is a stand-in: the page takes
// no money and an order never makes a user VIP.
package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class OrderApi {
    public static class Order {
        public String id, goodsid, subject, payway;
        public int userid;
        public double price;
    }

    public final List<Order> orders = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(1);

    public OrderApi(StubServer server) {
        server.account.services.put("pay.createOrder", f -> {
            String userid = f.getOrDefault("userid", "");
            if (server.account.users.values().stream().noneMatch(u -> String.valueOf(u.id).equals(userid))) {
                return AccountApi.msg("用户不存在");
            }
            if (!Arrays.asList("ALI", "WX").contains(f.get("payway"))) return AccountApi.msg("不支持的支付方式");
            if (f.getOrDefault("goodsid", "").isEmpty()) return AccountApi.msg("商品不存在");
            Order o = new Order();
            try {
                o.price = Double.parseDouble(f.get("price"));
            } catch (RuntimeException e) {
                return AccountApi.msg("价格错误");
            }
            o.id = "NO" + ids.getAndIncrement();
            o.userid = Integer.parseInt(userid);
            o.goodsid = f.get("goodsid");
            o.subject = f.getOrDefault("subject", "");
            o.payway = f.get("payway");
            orders.add(o);
            Map<String, Object> answer = AccountApi.msg("OK");
            Map<String, Object> data = new HashMap<>();
            data.put("orderid", o.id);
            data.put("payurl", server.base + "/pay/?orderid=" + o.id);
            answer.put("data", data);
            return answer;
        });
        server.http.createContext("/pay/", ex -> {
            String id = StubServer.query(ex).get("orderid");
            Order o = orders.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
            String html = o == null ? "<p>订单不存在</p>"
                    : "<h3>" + o.subject + "</h3><p>订单号 " + o.id + "</p><p>¥" + String.format("%.2f", o.price) + "</p>"
                    + "<a href=\"" + ("ALI".equals(o.payway) ? "alipays://platformapi/startapp?orderid=" : "weixin://wap/pay?orderid=")
                    + o.id + "\">" + ("ALI".equals(o.payway) ? "打开支付宝付款" : "打开微信付款") + "</a>";
            byte[] bytes = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + html + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(o == null ? 404 : 200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            } catch (IOException ignored) {
                // the page was left
            }
        });
    }
}
