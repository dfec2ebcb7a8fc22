/*
 * Gson model of account responses. data starts as an empty Data, so a response without it still
 * yields id 0 and vip 0.
 */
package com.elmemex.weather.bean

/**
 * 账号接口返回的用户信息
 */
class UserBean {
    var msg: String? = null
    var data: Data = Data()

    class Data {
        var id: Int = 0
        var mobile: String? = null
        var vip: Int = 0
        var vipexpiretime: String? = null
    }
}
