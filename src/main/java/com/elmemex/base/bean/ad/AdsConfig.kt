package com.elmemex.base.bean.ad

/**
 * 广告配置接口的返回
 */
class AdsConfig {
    //总开关,关闭时不显示 VIP 购买入口
    var ad_switch: Boolean = false

    //各页面的广告配置
    var data: AdPage? = null
}
