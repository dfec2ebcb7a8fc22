package com.elmemex.base

import android.app.Application
import com.elmemex.base.baseclass.ForegroundObserver

open class BaseApplication : Application() {
    companion object {
        lateinit var application: BaseApplication
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        // 监听前后台切换
        ForegroundObserver.register(this)
    }
}
