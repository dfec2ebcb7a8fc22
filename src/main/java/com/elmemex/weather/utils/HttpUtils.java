/*
 * Sends a signed form POST asynchronously with OkHttp. getData builds an MD5 signature from a
 * salt, a millisecond timestamp, a random nonce, the service name and the argument values. It adds
 * those four fields to the arguments and posts everything as form fields. Results come back
 * through RequestCallback on OkHttp's callback thread, not the caller's.
 */
package com.elmemex.weather.utils;

import com.elmemex.base.util.LogUtils;
import com.elmemex.base.util.MD5Utlis;
import com.elmemex.base.util.maputils.MapUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {
    public static void  getData(Map<String, String> args, String service, RequestCallback onResult) {
        String time = System.currentTimeMillis() + "";
        // The nonce is an integer from 0 to 9999, sent as text.
        String nonce = (int) (Math.random() * 10000) + "";

        StringBuilder values = new StringBuilder();
        // Only the values are signed, joined without keys or separators in this map's iteration
        // order; for example, the values "bj" and "cn" give "bjcn".
        Map<String, String> sortedArgs = MapUtils.sortMapByValue(args);
        if (sortedArgs != null) {
            for (Map.Entry<String, String> entry : sortedArgs.entrySet()) {
                values.append(entry.getValue());

            }
        }
        String signText = "YOUR_SIGNATURE_SALT" + time + nonce + service + values;
        LogUtils.INSTANCE.e("拼接的字符串--------------->", time + nonce + service + values);
        String signature = MD5Utlis.md5(signText);
        // These fields are added after signing, so they are sent with the request but are not part
        // of the joined values.
        sortedArgs.put("timestamp", time);
        sortedArgs.put("nonce", nonce);
        sortedArgs.put("signature", signature);
        sortedArgs.put("service", service);

        //创建okhttpClient对象
        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        StringBuilder query = new StringBuilder();
        if (sortedArgs != null) {
            // 遍历
            for (Map.Entry<String, String> entry : sortedArgs.entrySet()) {
                System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());
                builder.add(entry.getKey(), entry.getValue());
                query.append(entry.getKey() + "=" + entry.getValue() + "&");
            }
        }
        // The query string only feeds the log line, and the trailing separator is cut: "a=1&b=2&"
        // becomes "a=1&b=2".
        int pos = query.lastIndexOf("&");
        String queryString = query.substring(0, pos);
        // Uses the built-in endpoint when the api.account property is unset.
        String url = System.getProperty("api.account", "https://api.weather.example/api.php");
        LogUtils.INSTANCE.e("请求的网址为------------------>" + url + "?" + queryString);
        FormBody requestBody = builder.build();
        //创建一个Request
        final Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        //new call
        Call call = mOkHttpClient.newCall(request);
        //请求加入调度
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures report an empty description together with the IOException.
                onResult.onFailure("", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {
                    // string() reads the whole body and closes the response.
                    onResult.onSuccess(response.body().string());
                } else {
                    // Every non-2xx status is reported as "Not Found" with a null exception,
                    // whatever the actual code.
                    response.close();
                    onResult.onFailure("Not Found", null);
                }

            }
        });

    }

    public interface RequestCallback {
        void onFailure(String des, Exception e);

        void onSuccess(String des);
    }
}
