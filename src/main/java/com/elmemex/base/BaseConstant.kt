/*
 * Holds app-wide values and analytics event keys in a singleton. The application, main handler,
 * package name and channel come lazily from UtilInitializer on first access, so nothing here
 * touches them until a caller reads them. Most event keys are plain constants. The click keys are
 * private and are reached through getters, which report Umeng events through MobclickAgent before
 * returning the key. Two mutable flags hold shared foreground and launch state.
 */
package com.elmemex.base

import com.umeng.analytics.MobclickAgent

/**
 * 全局常量等配置
 */
object BaseConstant {
    val mainHandler by lazy { UtilInitializer.mainHandlerInit() }
    val application by lazy { UtilInitializer.applicationInit() }
    /**
     * A null package name from the initializer is stored as an empty string, so callers always get
     * a non-null value.
     */
    val packageName by lazy { UtilInitializer.packageNameInit()?:"" }
    val channel by lazy { UtilInitializer.channelInit() }

    /**
     * 获取Application的strings.xml下的字符串
     */
    fun getString(resId: Int): String {
        // Goes through the lazy application, so the first call here triggers its initialization.
        return application.getString(resId)
    }

    /**
     * 获取应用当前版本名
     */
    fun getVersionName():String{
        val packageName = application.packageName
        // Reads the version name of the running package from PackageManager with no flags on every
        // call, and nothing is cached.
        val versionName = application.packageManager.getPackageInfo(packageName, 0).versionName
        return versionName
    }

    // 所有事件
    var isForeground: Boolean = false//判断应用是否在前台
    var isFromStart: Boolean = false//是否刚刚启动APP

    private const val all_button_click = "50001_button_click"
    /**
     * Reports the event keyed button_tabbar_click, not all_button_click, and then returns
     * all_button_click for the caller to use.
     */
    fun getAll_button_click():String{
        MobclickAgent.onEvent(application,button_tabbar_click)
        return all_button_click
    }

    const val button_tabbar_click = "50002_button_tabbar_click"

    // 广告之广点通事件
    const val NATIVE_REQUEST_GDT = "nativeRequest_gdt"
    const val NATIVE_SHOW_GDT = "nativeShow_gdt"
    const val NATIVE_REQUEST_SUCCESS_GDT = "nativeRequestSuccess_gdt"
    const val NATIVE_ERROR_GDT = "nativeRequestError_gdt"
    const val NATIVE_FAIL_GDT = "nativeonRenderFail_gdt"
    const val SPLASH_REQUEST_GDT = "spreadRequest_gdt"
    const val SPLASH_SHOW_GDT = "spreadShow_gdt"
    const val SPLASH_REQUEST_SUCCESS_GDT = "spreadRequestSuccess_gdt"
    const val SPLASH_ERROR_GDT = "spreadRequestError_gdt"

    // 广告之头条事件
    const val NATIVE_REQUEST_TT = "nativeRequest_toutiao"
    const val NATIVE_SHOW_TT = "nativeShow_toutiao"
    const val NATIVE_REQUEST_SUCCESS_TT = "nativeRequestSuccess_toutiao"
    const val NATIVE_ERROR_TT = "nativeRequestError_toutiao"
    const val SPLASH_REQUEST_TT = "spreadRequest_toutiao"
    const val SPLASH_SHOW_TT = "spreadShow_toutiao"
    const val SPLASH_REQUEST_SUCCESS_TT = "spreadRequestSuccess_toutiao"
    const val SPLASH_ERROR_TT = "spreadRequestError_toutiao"
    const val SPLASH_TIME_OUT_TT = "spreadTimeOut_toutiao"


    // 其他
    const val apkClick_UM = "setting_apk_click"
    const val miniProgressClick_UM = "setting_mini_progress_click"
    const val videoClick_UM = "setting_see_video_click"

    // 头条
    object Toutiao{
        /**
         * The keys are private, so they can only be reached through the matching getters, which
         * record click events as a side effect.
         */
        private const val s70001_toutiao_tuijian = "70001_toutiao_tuijian"
        private const val s70002_toutiao_ship = "70002_toutiao_ship"
        private const val s70003_toutiao_rexun = "70003_toutiao_rexun"
        private const val s70004_toutiao_yule = "70004_toutiao_yule"
        private const val s70005_toutiao_jiankang = "70005_toutiao_jiankang"
        private const val s70006_toutiao_junshi = "70006_toutiao_junshi"
        private const val s70007_toutiao_muying = "70007_toutiao_muying"
        private const val s70008_toutiao_shenghuo = "70008_toutiao_shenghuo"
        private const val s70009_toutiao_tuji = "70009_toutiao_tuji"
        private const val s70010_toutiao_gaoxiao = "70010_toutiao_gaoxiao"
        /**
         * Each getter first calls getAll_button_click, which logs button_tabbar_click and returns
         * all_button_click as the event key, and then logs button_tabbar_click again. One call
         * therefore records button_tabbar_click twice and all_button_click once, and the returned
         * key itself is never logged here.
         */
        fun getS70001_toutiao_tuijian():String{
            MobclickAgent.onEvent(application,getAll_button_click())
            MobclickAgent.onEvent(application,button_tabbar_click)
            return s70001_toutiao_tuijian
        }

        fun getS70002_toutiao_ship():String{
            MobclickAgent.onEvent(application,getAll_button_click())
            MobclickAgent.onEvent(application,button_tabbar_click)
            return s70002_toutiao_ship
        }

        fun getS70003_toutiao_rexun():String{
            MobclickAgent.onEvent(application,getAll_button_click())
            MobclickAgent.onEvent(application,button_tabbar_click)
            return s70003_toutiao_rexun
        }

        fun getS70004_toutiao_yule():String{
            MobclickAgent.onEvent(application,getAll_button_click())
            MobclickAgent.onEvent(application,button_tabbar_click)
            return s70004_toutiao_yule
        }

        fun getS70005_toutiao_jiankang():String{
            MobclickAgent.onEvent(application,getAll_button_click())
            MobclickAgent.onEvent(application,button_tabbar_click)
            return s70005_toutiao_jiankang
        }

        fun getS70006_toutiao_junshi():String{
            MobclickAgent.onEvent(application,getAll_button_click())
            MobclickAgent.onEvent(application,button_tabbar_click)
            return s70006_toutiao_junshi
        }

        fun getS70007_toutiao_muying():String{
            MobclickAgent.onEvent(application,getAll_button_click())
            MobclickAgent.onEvent(application,button_tabbar_click)
            return s70007_toutiao_muying
        }

        fun getS70008_toutiao_shenghuo():String{
            MobclickAgent.onEvent(application,getAll_button_click())
            MobclickAgent.onEvent(application,button_tabbar_click)
            return s70008_toutiao_shenghuo
        }

        fun getS70009_toutiao_tuji():String{
            MobclickAgent.onEvent(application,getAll_button_click())
            MobclickAgent.onEvent(application,button_tabbar_click)
            return s70009_toutiao_tuji
        }

        /**
         * Runs the same three events per call as the other getters, so calling it twice for one
         * tap records them all twice.
         */
        fun getS70010_toutiao_gaoxiao():String{
            MobclickAgent.onEvent(application,getAll_button_click())
            MobclickAgent.onEvent(application,button_tabbar_click)
            return s70010_toutiao_gaoxiao
        }
    }
}
