/*
 * Reads JSON cached in SPUtil preferences and parses it with GsonUtils: the stored user record
 * gives VIP status and expiry, and the stored start-page record says whether the spread-screen ad
 * is on. Each call parses the stored string again, and the two user lookups turn any parse or null
 * failure into non-VIP or an empty string.
 */
package com.elmemex.weather.utils;

import android.text.TextUtils;

import com.elmemex.base.bean.ad.TypeBean;
import com.elmemex.base.util.GsonUtils;
import com.elmemex.base.util.SPUtil;
import com.elmemex.weather.bean.UserBean;

public class GetDataUtils {
    public static boolean isVip() {
        int vip = 0;
        try {
            UserBean userBean = GsonUtils.parseObject(SPUtil.getInstance().getString("userbean"), UserBean.class);
            // Any exception on this path, such as a missing or unparsable record, leaves vip at 0.
            vip = userBean.getData().getVip();
        }catch (Exception ignored) {
        }
        // Written on every call, so a missing user record also replaces a cached true with false.
        SPUtil.getInstance().putBoolean("isvip",vip!=0);
        return vip != 0;
    }
    public static String vipExpireTime() {
        try {
            UserBean userBean = GsonUtils.parseObject(SPUtil.getInstance().getString("userbean"), UserBean.class);
            return userBean.getData().getVipexpiretime();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean haveAd() {
        String startPage = SPUtil.getInstance().getString("start_page");
        if (!TextUtils.isEmpty(startPage)) {
            TypeBean typeBean = GsonUtils.parseObject(startPage, TypeBean.class);
            TypeBean.SpreadScreenBean spreadScreenBean = typeBean.getSpread_screen();
            // A start-page record without a spread_screen entry counts as no ad.
            if (spreadScreenBean == null) {
                return false;
            }
            return spreadScreenBean.getStatus();
        }
        return false;
    }
}
