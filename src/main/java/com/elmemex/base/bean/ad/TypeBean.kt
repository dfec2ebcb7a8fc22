package com.elmemex.base.bean.ad

/**
 * 某个页面的广告配置(开屏、信息流、横幅),存在 SP 里,键为页面名
 */
class TypeBean {
    //开屏广告
    var spread_screen: SpreadScreenBean? = null

    //信息流广告,放在页面的广告容器里
    var native_screen: StatusBean? = null

    //横幅广告
    var banner_screen: StatusBean? = null

    class SpreadScreenBean {
        //开屏开关
        var status: Boolean = false
    }
}
