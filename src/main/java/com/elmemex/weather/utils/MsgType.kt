package com.elmemex.weather.utils

enum class MsgType {
    /** data 是新加的 CityBean */
    addCity,
    /** bundle 里 "city_code" 和 "city_sky"（天气代码） */
    changeBackground
}
