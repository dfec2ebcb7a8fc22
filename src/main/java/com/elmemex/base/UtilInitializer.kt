package com.elmemex.base

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.elmemex.base.util.PackageUtils

/**
 * BaseConstant 各项的初始化
 */
object UtilInitializer {
    fun mainHandlerInit(): Handler = Handler(Looper.getMainLooper())

    fun applicationInit(): Application = BaseApplication.application

    fun packageNameInit(): String? = BaseApplication.application.packageName

    // 渠道号取自清单的 CHANNEL
    fun channelInit(): String = PackageUtils.getAppMetaData(BaseApplication.application, "CHANNEL")
}
