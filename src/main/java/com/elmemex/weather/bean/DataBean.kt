/*
 * Only msg is mapped, and callers treat "OK" as success.
 */
package com.elmemex.weather.bean

/**
 * 账号接口的通用返回
 */
class DataBean {
    var msg: String? = null
}
