package com.elmemex.base.util

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.elmemex.base.BaseApplication

object ToastUtil {
    @JvmStatic
    fun showShortToast(msg: String?) = show(msg, Toast.LENGTH_SHORT)

    @JvmStatic
    fun showToast(msg: String?) = show(msg, Toast.LENGTH_LONG)

    // 回调可能在子线程,切到主线程再弹
    private fun show(msg: String?, duration: Int) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(BaseApplication.application, msg ?: "", duration).show()
        }
    }
}
