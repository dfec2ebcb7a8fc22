package com.elmemex.base

/**
 * 各模块间跳转用的页面,在 Application 中登记
 */
enum class ActivityList {
    HomeActivity, SplashActivity, BootPageActivity;

    private var c: Class<*>? = null
    val cls: Class<*> get() = c!!

    fun setCls(cls: Class<*>) {
        c = cls
    }
}
