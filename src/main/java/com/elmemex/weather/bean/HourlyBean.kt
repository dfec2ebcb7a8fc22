/*
 * Nullable per-hour record; HourlyView draws a missing temperature as 0.0.
 */
package com.elmemex.weather.bean

/**
 * 一个小时的预报，由逐小时的各个序列按时间合成。
 */
class HourlyBean {
    var dateTime: String? = null
    var temperature: Double? = null
    var aqi: Int? = null
    var speed: Double? = null
    var sky: String? = null
}
