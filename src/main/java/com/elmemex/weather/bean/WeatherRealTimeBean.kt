/*
 * Gson model of the realtime section. Every field except city comes from the JSON and stays null
 * when its key is absent. Wind and the index values are nested objects, so callers reach them
 * through safe calls.
 */
package com.elmemex.weather.bean

/**
 * 彩云天气 realtime.json。
 */
class WeatherRealTimeBean {
    var result: RealTime? = null
    /** 不在接口里，由悬浮球填上城市名 */
    var city: String? = null

    class RealTime {
        var temperature: Double? = null
        var skycon: String? = null
        /** 0..1 */
        var humidity: Double? = null
        /** 帕 */
        var pres: Double? = null
        var wind: Wind? = null
        var aqi: Int? = null
        var ultraviolet: Index? = null
        var comfort: Index? = null
    }

    class Wind {
        /** 公里/小时 */
        var speed: Double? = null
        /** 度 */
        var direction: Double? = null
    }

    class Index {
        var desc: String? = null
    }
}
