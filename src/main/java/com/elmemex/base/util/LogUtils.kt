package com.elmemex.base.util

import android.util.Log

object LogUtils {
    private const val TAG = "myLog"

    fun e(msg: String?) = e(TAG, msg)

    fun e(tag: String?, msg: String?) {
        Log.e(tag, msg ?: "null")
    }
}
