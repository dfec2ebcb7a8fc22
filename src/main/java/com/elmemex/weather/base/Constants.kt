package com.elmemex.weather.base

/**
 * 定位得到的城市的 cityCode
 */
const val LOCATION_CODE = "location_city"

/**
 * 热门城市，名字都能在国内城市表里找到
 */
val HOT_CITY: ArrayList<Any> = arrayListOf("北京", "上海", "广州", "深圳", "杭州", "成都", "南京", "武汉", "西安", "重庆", "天津", "苏州")
