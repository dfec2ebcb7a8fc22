/*
 * Runs a single battery-saving AMap location fix with address lookup and hands the result to the
 * caller's callbacks. The client, built on the application context, and its options are created
 * lazily on first use and reused by later calls. On success the fix becomes a CityBean tagged with
 * LOCATION_CODE, with coordinates as strings; a null result or a nonzero error code calls fail
 * instead.
 */
package com.elmemex.weather.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.elmemex.base.BaseConstant
import com.elmemex.weather.base.LOCATION_CODE
import com.elmemex.weather.bean.CityBean

class LocationViewModel : ViewModel() {
    private val mLocationClient: AMapLocationClient by lazy { AMapLocationClient(BaseConstant.application) }
    private val mLocationOption: AMapLocationClientOption by lazy {
        AMapLocationClientOption().apply {
            locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
            isNeedAddress = true
            // Network timeout in milliseconds, 20 seconds.
            httpTimeOut = 20000
            // One fix per startLocation call rather than continuous updates.
            isOnceLocation = true
        }
    }

    /**
     * 启动定位
     */
    fun startLocation(success: (CityBean) -> Unit, fail: () -> Unit) {
        // Created on each call, capturing this call's callbacks, and installed before the client
        // starts.
        val mLocationListener =
            AMapLocationListener { aMapLocation ->
                if (aMapLocation != null) {
                    // Zero is the success code; any other value is logged with its error info and
                    // reported through fail.
                    if (aMapLocation.errorCode == 0) {
                        val cityBean = CityBean()
                        cityBean.address = aMapLocation.address
                        cityBean.cityCode = LOCATION_CODE
                        cityBean.latitude = aMapLocation.latitude.toString()
                        cityBean.longitude = aMapLocation.longitude.toString()
                        cityBean.province = aMapLocation.province
                        cityBean.city = aMapLocation.city
                        // The district goes into the county field.
                        cityBean.county = aMapLocation.district
                        success(cityBean)
                    } else {
                        //定位失败
                        Log.e(
                            "AmapError", "location Error, ErrCode:"
                                    + aMapLocation.errorCode + ", errInfo:"
                                    + aMapLocation.errorInfo
                        )
                        fail()
                    }
                } else fail()
            }
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener)
        //设置定位参数
        mLocationClient.setLocationOption(mLocationOption)
        mLocationClient.startLocation()
    }
}
