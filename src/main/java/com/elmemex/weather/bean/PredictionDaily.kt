/*
 * Gson model of the daily section. Each field is a list of dated entries with one element per day.
 * Most entry types are keyed by date, and wind nests its speed and direction inside an avg object.
 * Any list or field stays null when its key is absent from the JSON.
 */
package com.elmemex.weather.bean

/**
 * 彩云天气逐天预报，每一项都是按日期排的序列。
 */
class PredictionDaily {
    var skycon: List<Sky>? = null
    var temperature: List<Temperature>? = null
    var aqi: List<Avg>? = null
    var wind: List<Wind>? = null
    var pres: List<Avg>? = null
    var ultraviolet: List<Index>? = null
    var comfort: List<Index>? = null
    var carWashing: List<Index>? = null
    var coldRisk: List<Index>? = null
    var dressing: List<Index>? = null

    class Sky {
        var date: String? = null
        var value: String? = null
    }

    class Temperature {
        var date: String? = null
        var max: Double? = null
        var min: Double? = null
    }

    class Avg {
        var date: String? = null
        var avg: Double? = null
    }

    class Wind {
        var date: String? = null
        var avg: WindValue? = null
    }

    class WindValue {
        var speed: Double? = null
        var direction: Double? = null
    }

    /**
     * Keyed by datetime, unlike the date key of the other entry types.
     */
    class Index {
        var datetime: String? = null
        var desc: String? = null
    }
}
