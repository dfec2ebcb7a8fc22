package com.elmemex.base.baseclass

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.elmemex.base.BaseConstant

/**
 * 前后台切换监听,按已启动的页面数计
 */
object ForegroundObserver : Application.ActivityLifecycleCallbacks {
    interface Observer {
        fun onForeground(activity: Activity)
        fun onBackground(activity: Activity)
    }

    private val observers = ArrayList<Observer>()
    private var startedCount = 0

    /**
     * 注册到 Application,计数从零开始
     */
    fun register(application: Application) {
        startedCount = 0
        application.registerActivityLifecycleCallbacks(this)
    }

    fun addObserver(observer: Observer) {
        observers.add(observer)
    }

    override fun onActivityStarted(activity: Activity) {
        if (startedCount++ == 0) {
            BaseConstant.isForeground = true
            observers.forEach { it.onForeground(activity) }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedCount == 0) {
            BaseConstant.isForeground = false
            observers.forEach { it.onBackground(activity) }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
