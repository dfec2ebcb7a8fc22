/*
 * Gson model of the hourly section: four lists keyed by datetime, one element per hour. Each
 * nullable field stays null when its key is absent.
 */
package com.elmemex.weather.bean

/**
 * 彩云天气 hourly.json。
 */
class WeatherHourlyBean {
    var result: HourlyResult? = null

    class HourlyResult {
        var hourly: PredictionHourly? = null
    }

    class PredictionHourly {
        var temperature: List<Value>? = null
        var aqi: List<Aqi>? = null
        var wind: List<Wind>? = null
        var skycon: List<Sky>? = null
    }

    class Value {
        var datetime: String? = null
        var value: Double? = null
    }

    class Aqi {
        var datetime: String? = null
        /**
         * Non-null with a 0.0 default, so an absent value reads as zero rather than null.
         */
        var value: Double = 0.0
    }

    class Wind {
        var datetime: String? = null
        var speed: Double? = null
        var direction: Double? = null
    }

    class Sky {
        var datetime: String? = null
        var value: String? = null
    }
}
