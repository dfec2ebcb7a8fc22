// 高德定位 SDK（com.amap.api.location）的替身：本机设备上的定位。startLocation 取 LocationManager 里
// GPS/网络/被动定位中最新的一次已知位置，需要地址时用 android.location.Geocoder 反查省/市/区；
// 只回调一次（不论 isOnceLocation），回调在主线程。没有位置（含没有权限）errorCode 为 12，查不到地址为 4。
package com.amap.api.location

import android.content.Context
import android.location.Geocoder
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import java.util.Locale
import kotlin.concurrent.thread

class AMapLocationClient(context: Context) {
    private val context = context.applicationContext
    private var listener: AMapLocationListener? = null
    private var option = AMapLocationClientOption()

    fun setLocationListener(listener: AMapLocationListener) {
        this.listener = listener
    }

    fun setLocationOption(option: AMapLocationClientOption) {
        this.option = option
    }

    fun startLocation() {
        val listener = listener ?: return
        val option = option
        // 反查地址会走网络，放到子线程
        thread {
            val result = locate(option)
            Handler(Looper.getMainLooper()).post { listener.onLocationChanged(result) }
        }
    }

    @Suppress("DEPRECATION")
    private fun locate(option: AMapLocationClientOption) = AMapLocation().apply {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only cached last-known fixes are read and the option's mode and timeout are ignored,
        // whereas the real client locates actively by them.
        val fix = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        if (fix == null) {
            errorCode = 12
            errorInfo = "没有可用的位置（未授权或没有定位）"
            return@apply
        }
        latitude = fix.latitude
        longitude = fix.longitude
        if (!option.isNeedAddress) return@apply
        val found = runCatching { Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1)?.firstOrNull() }.getOrNull()
        if (found == null) {
            errorCode = 4
            errorInfo = "查不到这个位置的地址"
            return@apply
        }
        province = found.adminArea
        city = found.locality ?: found.adminArea
        district = found.subLocality
        address = found.getAddressLine(0)
    }
}
