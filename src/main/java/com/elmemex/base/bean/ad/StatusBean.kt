/*
 * Holds an ad on/off switch along with fields that pick the next trigger count, channel and
 * channel percentage.
 */
package com.elmemex.base.bean.ad

import com.elmemex.base.util.OtherUtils

class StatusBean {
    //广告开关，会员始终为 false
    var status: Boolean = false
        get() {
            return !OtherUtils.isVip() && field
        }

    var change_times: Long = 0

    //下次是几次触发
    var times: Long = 0

    //下次换哪个渠道的广告
    var ad_origin = ""

    //下次用哪个渠道的广告概率为多少
    var ad_percent = ""
}
