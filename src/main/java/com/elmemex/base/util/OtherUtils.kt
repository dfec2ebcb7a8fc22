package com.elmemex.base.util

import com.google.gson.JsonParser

object OtherUtils {
    /**
     * 已登录用户(SP 的 userbean)的 data.vip 不为 0 即为会员
     */
    fun isVip(): Boolean = try {
        JsonParser.parseString(SPUtil.getInstance().getString("userbean")).asJsonObject
            .getAsJsonObject("data").get("vip").asInt != 0
    } catch (e: Exception) {
        false
    }
}
