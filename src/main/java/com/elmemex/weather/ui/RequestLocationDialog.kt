/*
 * Asks for coarse and fine location together. An explanation dialog comes first unless both
 * permissions are already granted.
 */
package com.elmemex.weather.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.elmemex.weather.R

/**
 * 先说明为什么要定位，再申请定位权限；结果回到 activity 的 onRequestPermissionsResult(requestCode)
 */
class RequestLocationDialog(private val context: Activity) {
    private val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * The activity argument receives the permission result; the constructor's context only hosts
     * the explanation dialog.
     */
    fun requestAction(activity: Activity, requestCode: Int) {
        // 已经授权过就不再说明，直接申请（系统会立即回调）
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode)
            return
        }
        // Cancelling requests nothing, so onRequestPermissionsResult is not called and the caller
        // gets no result for requestCode.
        AlertDialog.Builder(context)
            .setTitle(R.string.request_location_title)
            .setMessage(R.string.request_location_message)
            .setPositiveButton(R.string.request_location_ok) { _, _ ->
                ActivityCompat.requestPermissions(activity, permissions, requestCode)
            }
            .setNegativeButton(R.string.request_location_cancel, null)
            .show()
    }
}
