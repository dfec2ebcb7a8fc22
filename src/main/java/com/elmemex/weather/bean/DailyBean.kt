/*
 * Flat forecast record for one date; every field is nullable, so consumers must handle values
 * missing for that day.
 */
package com.elmemex.weather.bean

/**
 * 一天的预报，由 PredictionDaily 的各个序列按日期合成。
 */
class DailyBean {
    var date: String? = null
    var skycon: String? = null
    var maxTemperature: Double? = null
    var minTemperature: Double? = null
    var aqiAvg: Double? = null
    var speedAvg: Double? = null
    var directionAvg: Double? = null
    var presAvg: Double? = null
    var ultravioletDesc: String? = null
    var comfortDesc: String? = null
    var carWashingDesc: String? = null
    var coldRiskDesc: String? = null
    var dressingDes: String? = null
}
