// 高德定位 SDK（com.amap.api.location）的替身：一次定位的结果，errorCode 为 0 才算成功
package com.amap.api.location

/**
 * Unlike the AMap SDK's class, which extends android.location.Location, this stub extends nothing,
 * so it lacks Location's own fields and methods.
 */
class AMapLocation {
    var errorCode = 0
    var errorInfo: String? = null
    var latitude = 0.0
    var longitude = 0.0
    var address: String? = null
    var province: String? = null
    var city: String? = null
    var district: String? = null
}
