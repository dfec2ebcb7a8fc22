/*
 * Extension helpers. The toast functions share one file-level Toast, so a new message replaces the
 * one on screen, and the Fragment variants forward to their context. The log functions do nothing,
 * and toMd5 hex-encodes an MD5 digest.
 */
package com.elmemex.base.util

import android.content.Context
import android.os.Handler
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.security.MessageDigest

/**
 * This is only read or written inside runnables posted to the main looper, so it is always touched
 * on the main thread.
 */
private var toast: Toast? = null

fun Context.toast(msg: String) {
    // Posting to the main looper lets background threads call this safely.
    Handler(mainLooper).post {
        toast?.cancel()
        toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast?.show()
    }
}

fun Context.toast(resId: Int) {
    Handler(mainLooper).post {
        toast?.cancel()
        toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT)
        toast?.show()
    }
}

fun Fragment.toast(msg: String) {
    requireContext().toast(msg)
}

fun Fragment.toast(msgID: Int) {
    requireContext().toast(msgID)
}

fun Any.iLog(text: String?, tag: String = javaClass.simpleName) {
    // logging is disabled
}

fun Any.eLog(text: String?, tag: String = javaClass.simpleName) {
    // logging is disabled
}

fun String.toMd5(): String {
    // An empty string is returned unchanged rather than hashed.
    if (isEmpty()) return this
    val instance = MessageDigest.getInstance("MD5")
    val digest = instance.digest(toByteArray())
    return try {
        var strDes = ""
        digest.forEach {
            // Masking with 0xff turns the signed byte into 0 to 255, so byte -1 becomes "ff" and
            // byte 10 becomes "a", then padded to "0a", giving 32 lowercase hex characters.
            var hex = Integer.toHexString(0xff and it.toInt())
            if (hex.length == 1) {
                hex = "0$hex"
            }
            strDes += hex
        }
        strDes
    } catch (e: Exception) {
        ""
    }
}
