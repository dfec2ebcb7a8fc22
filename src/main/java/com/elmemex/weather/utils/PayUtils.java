/*
 * Places a VIP order and then shows the returned payment page. payByWXOrALI builds the order
 * fields and sends pay.createOrder. On an "OK" reply, it hands payurl to openPayPage on the UI
 * thread, which puts a WebView into the given layout. Each failure path ends in a toast and leaves
 * the layout unchanged.
 */
package com.elmemex.weather.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.elmemex.base.util.GsonUtils;
import com.elmemex.base.util.SPUtil;
import com.elmemex.base.util.ToastUtil;
import com.elmemex.weather.bean.PayBean;
import com.elmemex.weather.bean.UserBean;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.TreeMap;

/**
 * 购买 VIP：向账号服务下单，拿到支付页地址后在 layout 里用 WebView 打开，支付页再拉起支付宝/微信
 */
public class PayUtils {
    public static void payByWXOrALI(Activity activity, LinearLayout layout, PayBean bean, String payWay) {
        TreeMap<String, String> map = new TreeMap<>();
        try {
            // The user id comes from the userbean JSON stored at login; if that JSON is absent or
            // cannot be parsed, the catch sends "0".
            UserBean userBean = GsonUtils.parseObject(SPUtil.getInstance().getString("userbean"), UserBean.class);
            map.put("userid", String.valueOf(userBean.getData().getId()));
        } catch (Exception e) {
            map.put("userid", "0");
        }
        map.put("goodsid", bean.getId());
        // String.valueOf on a double always includes a decimal part; for example, 30 becomes
        // "30.0".
        map.put("price", String.valueOf(bean.getPrice()));
        map.put("subject", bean.getSubject());
        map.put("body", bean.getBody());
        map.put("payway", payWay);
        HttpUtils.getData(map, "pay.createOrder", new HttpUtils.RequestCallback() {
            @Override
            public void onSuccess(String s) {
                String url;
                try {
                    JsonObject json = JsonParser.parseString(s).getAsJsonObject();
                    // A missing msg key throws here and is reported by the catch as an order
                    // failure.
                    if (!"OK".equals(json.get("msg").getAsString())) {
                        ToastUtil.showShortToast(json.get("msg").getAsString());
                        return;
                    }
                    url = json.getAsJsonObject("data").get("payurl").getAsString();
                } catch (Exception e) {
                    ToastUtil.showShortToast("下单失败");
                    return;
                }
                // A WebView must be created and used on the UI thread, and the callback's thread
                // is not assumed.
                activity.runOnUiThread(() -> openPayPage(activity, layout, url));
            }

            @Override
            public void onFailure(String des, Exception e) {
                ToastUtil.showShortToast("下单失败");
            }
        });
    }

    private static void openPayPage(Activity activity, LinearLayout layout, String url) {
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Covers both http and https; returning false keeps those pages inside the
                // WebView.
                if (url.startsWith("http")) {
                    return false;
                }
                // alipays:// weixin:// 等交给支付 App
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    ToastUtil.showShortToast("无法打开支付应用");
                }
                return true;
            }
        });
        // Clearing first means a repeated order replaces the old page instead of stacking a second
        // WebView.
        layout.removeAllViews();
        layout.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.loadUrl(url);
    }
}
