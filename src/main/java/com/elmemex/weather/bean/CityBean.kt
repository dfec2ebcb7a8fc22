/*
 * Gson reads and writes this class when the city list is saved, and cityCode identifies a city
 * within that list.
 */
package com.elmemex.weather.bean

/**
 * 一个城市：坐标、名字和城市代码（天气缓存的键）。
 */
class CityBean {
    var latitude: String? = null
    var longitude: String? = null
    var city: String? = null
    var address: String? = null
    var cityCode: String? = null
    var province: String? = null
    var county: String? = null
}
