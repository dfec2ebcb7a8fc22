package com.elmemex.base.util

object RegularUtils {
    // 11 位手机号
    @JvmStatic
    fun validatePhoneNumber(s: String): Boolean = Regex("^1[3-9]\\d{9}$").matches(s)

    // 6-16 位字母或数字
    @JvmStatic
    fun isPassword(s: String): Boolean = Regex("^[A-Za-z0-9]{6,16}$").matches(s)
}
