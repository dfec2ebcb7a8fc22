// 高德定位 SDK（com.amap.api.location）的替身：定位参数
package com.amap.api.location

class AMapLocationClientOption {
    var locationMode = AMapLocationMode.Battery_Saving
    var isNeedAddress = true
    var httpTimeOut = 30000L
    var isOnceLocation = false

    /**
     * The SDK's enum also has Device_Sensors and Hight_Accuracy.
     */
    enum class AMapLocationMode { Battery_Saving }
}
