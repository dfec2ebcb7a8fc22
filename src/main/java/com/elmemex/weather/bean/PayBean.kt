package com.elmemex.weather.bean

/**
 * VIP 套餐：编号、名称、价格、是否选中、订单标题、订单描述
 */
class PayBean(
    var id: String = "",
    var name: String = "",
    var price: Double = 0.0,
    var select: Boolean = false,
    var subject: String = "",
    var body: String = ""
)
