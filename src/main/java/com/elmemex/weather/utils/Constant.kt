package com.elmemex.weather.utils

/**
 * App-wide constants: the launcher package names compared with the foreground app to decide
 * whether the float ball shows, and the identifiers for speech synthesis.
 */
object Constant {
    //常见手机桌面(Launcher)的包名，顶层应用是其中之一时才显示悬浮球
    val SYSTEM_DESKTOP_PACKAGENAME = listOf(
        "com.android.launcher", "com.android.launcher3", "com.google.android.apps.nexuslauncher",
        "com.miui.home", "com.huawei.android.launcher", "com.oppo.launcher", "com.bbk.launcher2",
        "com.sec.android.app.launcher", "net.oneplus.launcher", "com.meizu.flyme.launcher"
    )

    //百度语音合成
    const val TTS_APP_ID = "YOUR_TTS_APP_ID"
    const val TTS_APP_KEY = "YOUR_TTS_APP_KEY"
    const val TTS_SECRET_KEY = "YOUR_TTS_SECRET_KEY"
}
