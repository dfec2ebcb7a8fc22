// Stand-in for the QQ Open SDK (com.tencent.tauth), which no registry serves. Login goes through the QQ client:
// without it installed, login answers the listener's onError; the client's answer (request code 11101) carries
// the login JSON (openid, access_token) in the extra "key_response".
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(QQ_PACKAGE);
        if (intent == null) {
            listener.onError(new UiError(-6, "未安装QQ客户端", appId));
            return -1;
        }
        activity.startActivityForResult(intent.putExtra("client_id", appId).putExtra("scope", scope), 11101);
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != 11101 || listener == null) return false;
        String response = data == null ? null : data.getStringExtra("key_response");
        if (resultCode != Activity.RESULT_OK || response == null) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (Exception e) {
            listener.onError(new UiError(-4, "返回数据有误", response));
        }
        return true;
    }
}
