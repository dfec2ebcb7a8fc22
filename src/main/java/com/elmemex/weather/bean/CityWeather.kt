/*
 * Groups one city's three weather responses; any part may be null.
 */
package com.elmemex.weather.bean

/**
 * 一个城市的实况、逐天和逐小时天气，整体转成 JSON 按城市代码缓存。
 */
class CityWeather {
    var realTimeBean: WeatherRealTimeBean? = null
    var daily: WeatherDailyBean? = null
    var hourly: WeatherHourlyBean? = null
}
