package com.elmemex.base.util

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    private fun info(c: Context) =
        (c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    fun isAvailable(c: Context): Boolean = info(c)?.isAvailable == true

    fun isConnected(c: Context): Boolean = info(c)?.isConnected == true
}
