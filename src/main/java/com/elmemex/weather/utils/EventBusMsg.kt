package com.elmemex.weather.utils

import android.os.Bundle

/**
 * 页面之间经 EventBus 传的消息：type 说是什么事，data 或 bundle 带内容。
 */
class EventBusMsg {
    var type: MsgType? = null
    var data: Any? = null
    val bundle = Bundle()
}
