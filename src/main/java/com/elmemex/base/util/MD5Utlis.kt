package com.elmemex.base.util

object MD5Utlis {
    @JvmStatic
    fun md5(s: String?): String = (s ?: "").toMd5()
}
