package com.elmemex.weather.bean

/**
 * 城市表（assets 里的 csv）的一行，参数顺序即列的顺序
 */
class CityDataBean(
    val id: String?,
    val city: String?,
    val province: String?,
    val county: String?,
    val address: String?,
    val longitude: String?,
    val latitude: String?
)
