package com.elmemex.weather.api

import com.elmemex.weather.R
import com.google.gson.annotations.SerializedName

/**
 * 腾讯天气接口返回的数据，字段名与接口的 JSON 一致
 */
class QQWeatherBean {
    var status: Int = 0
    var message: String? = null
    var data: Data? = null

    class Data {
        var observe: Observe? = null
        @SerializedName("forecast_1h")
        var forecast1h: Map<String, Forecast1h>? = null
        @SerializedName("forecast_24h")
        var forecast24h: Map<String, Forecast24h>? = null
        var index: Index? = null
        var air: Air? = null

        // 接口按 "0"、"1"…编号给出，按顺序转成列表
        val fieldForecast1H: List<Forecast1h>? get() = forecast1h?.values?.toList()
        val fieldForecast24H: List<Forecast24h>? get() = forecast24h?.values?.toList()
    }

    /** 实况 */
    class Observe {
        var degree: String? = null
        var humidity: String? = null
        var pressure: String? = null
        var weather: String? = null
        var weather_code: String? = null
        var wind_power: String? = null
        var wind_direction_name: String? = null
    }

    /** 生活指数 */
    class Index {
        var comfort: IndexItem? = null
        var ultraviolet: IndexItem? = null
        var carwash: IndexItem? = null
        var chill: IndexItem? = null
    }

    class IndexItem {
        var info: String? = null
    }

    /** 空气质量 */
    class Air {
        var aqi_name: String? = null
    }
}

/** 逐小时预报，update_time 形如 20201217170000 */
class Forecast1h {
    var degree: String? = null
    var update_time: String? = null
    var weather: String? = null
    var weather_code: String? = null
}

/** 逐日预报，0 是昨天，1 是今天 */
class Forecast24h {
    var time: String = ""
    var day_weather: String? = null
    var day_weather_code: String? = null
    var day_wind_power: String? = null
    var max_degree: String? = null
    var min_degree: String? = null
}

fun Forecast24h.getDayWeather() = day_weather

fun Forecast24h.getDayWeatherIcon() = weatherCodeToImageId(day_weather_code)

fun Forecast24h.getDayWindPower() = day_wind_power

fun Forecast24h.getMaxDegree() = max_degree

fun Forecast24h.getMinDegree() = min_degree

/** 天气现象编号转图标：00 晴，01 多云，02 阴，03~12、19、21~25 雨，13~17、26~28 雪，其余是雾、沙尘、霾 */
fun weatherCodeToImageId(code: String?) = when (code?.toIntOrNull()) {
    null, 99 -> R.mipmap.ic_launcher
    0 -> R.mipmap.clear_day
    1 -> R.mipmap.pratly_cloudy
    2 -> R.mipmap.cloudy
    in 3..12, 19, in 21..25 -> R.mipmap.rain
    in 13..17, in 26..28 -> R.mipmap.snow
    else -> R.mipmap.haze
}
