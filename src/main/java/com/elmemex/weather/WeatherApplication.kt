/*
 * Sets up process-wide state at startup: it stores the instance in a static field, binds
 * ActivityList entries to concrete activity classes, and touches FloatBallManager.instance. It
 * also installs a crash handler that logs the stack trace and then hands the exception on to
 * whatever handler was set before.
 */
package com.elmemex.weather

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.elmemex.ad.SplashActivityAD
import com.elmemex.base.ActivityList
import com.elmemex.base.BaseApplication
import com.elmemex.weather.manager.FloatBallManager
import com.elmemex.weather.ui.activity.BootPageActivity
import com.elmemex.weather.ui.activity.HomeActivity
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer

class WeatherApplication : BaseApplication() {
    companion object {
        lateinit var application: WeatherApplication
        /**
         * Built on first access and bound to the main looper, so anything posted through it runs
         * on the main thread.
         */
        val handler by lazy {
            Handler(Looper.getMainLooper())
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Any read of application before this assignment throws, because the field is lateinit.
        application = this

        ActivityList.HomeActivity.setCls(HomeActivity::class.java)
        ActivityList.SplashActivity.setCls(SplashActivityAD::class.java)
        ActivityList.BootPageActivity.setCls(BootPageActivity::class.java)

        // Reading instance forces the manager to be created here at launch instead of on first
        // use.
        FloatBallManager.instance

        // 用于捕获BUG
        val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

        // The earlier handler is captured first so the replacement can chain to it and keep the
        // default crash behaviour.
        Thread.setDefaultUncaughtExceptionHandler { t: Thread, e: Throwable ->
            val sw: Writer = StringWriter()
            val pw = PrintWriter(sw)
            (e as java.lang.Throwable).printStackTrace(pw) // 将报错信息写入到pw和sw内
            pw.flush()

            Log.e("myLog-闪退了", sw.toString())

            // If no handler existed before, the exception is only logged.
            defaultUncaughtExceptionHandler?.uncaughtException(t, e)
        }
    }
}
