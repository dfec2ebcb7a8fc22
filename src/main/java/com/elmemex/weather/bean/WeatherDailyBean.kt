/*
 * Only result.daily is mapped; Gson skips every other key.
 */
package com.elmemex.weather.bean

/**
 * 彩云天气 daily.json。
 */
class WeatherDailyBean {
    var result: DailyResult? = null

    class DailyResult {
        var daily: PredictionDaily? = null
    }
}
