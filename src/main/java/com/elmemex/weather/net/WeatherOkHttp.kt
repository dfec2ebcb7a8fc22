/*
 * Builds Caiyun v2 URLs for realtime, daily, hourly and forecast weather and starts each as a JSON
 * request through the shared BaseOkhttp. The host comes from the api.caiyun system property, with
 * the public Caiyun host as the default. Each call returns the OkHttp Call so a caller can cancel
 * it.
 */
package com.elmemex.weather.net

import com.elmemex.base.net.BaseOkhttp
import okhttp3.Call

object WeatherOkHttp {
    private val baseOkhttp = BaseOkhttp.getInstance()

    fun getRealTimeWeather(
            latitude: String,
            longitude: String,
            callBack: BaseOkhttp.RequestCallback,
            lang: String = "zh_CN"
    ): Call {
        // The path puts longitude before latitude: latitude "39.9" and longitude "116.4" give
        // …/116.4,39.9/realtime.json. lang is handed to getJson as a separate lang= argument.
        val url = String.format(System.getProperty("api.caiyun", "https://api.caiyunapp.com") + "/v2/YOUR_CAIYUN_TOKEN/%s,%s/realtime.json", longitude, latitude)
        return baseOkhttp.getJson(url, "lang=$lang", callBack)
    }

    fun getPredictionDailyWeather(
            latitude: String,
            longitude: String,
            callBack: BaseOkhttp.RequestCallback,
            lang: String = "zh_CN"
    ): Call {
        val url = String.format(System.getProperty("api.caiyun", "https://api.caiyunapp.com") + "/v2/YOUR_CAIYUN_TOKEN/%s,%s/daily.json", longitude, latitude)
        return baseOkhttp.getJson(url, "lang=$lang", callBack)
    }

    fun getPredictionHourlyWeather(
            latitude: String,
            longitude: String,
            callBack: BaseOkhttp.RequestCallback,
            lang: String = "zh_CN"
    ): Call {
        val url = String.format(System.getProperty("api.caiyun", "https://api.caiyunapp.com") + "/v2/YOUR_CAIYUN_TOKEN/%s,%s/hourly.json", longitude, latitude)
        return baseOkhttp.getJson(url, "lang=$lang", callBack)
    }

    fun getPredictionWeather(
            latitude: String,
            longitude: String,
            callBack: BaseOkhttp.RequestCallback,
            lang: String = "zh_CN"
    ): Call {
        val url = String.format(System.getProperty("api.caiyun", "https://api.caiyunapp.com") + "/v2/YOUR_CAIYUN_TOKEN/%s,%s/forecast.json", longitude, latitude)
        return baseOkhttp.getJson(url, "lang=$lang", callBack)
    }
}
