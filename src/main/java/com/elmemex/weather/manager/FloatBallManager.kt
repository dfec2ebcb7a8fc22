/*
 * Keeps a floating weather ball in step with the app's visibility and with the first managed
 * city's real-time weather. Both switches load from SPUtil and are written back only when their
 * value changes. A foreground observer dismisses the ball when the app comes forward and, with the
 * float switch on, fills it and then shows or refreshes it when the app goes to the background. A
 * Timer refreshes the weather every five minutes, using the city's cached JSON first and a Caiyun
 * request otherwise; timer and network results reach FloatBallControl through
 * BaseConstant.mainHandler.
 */
package com.elmemex.weather.manager

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.elmemex.base.ActivityList
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.ForegroundObserver
import com.elmemex.base.net.BaseOkhttp
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.bean.CityWeather
import com.elmemex.weather.bean.WeatherRealTimeBean
import com.elmemex.weather.net.WeatherOkHttp
import com.elmemex.weather.ui.activity.ManageCityActivity
import com.elmemex.weather.ui.activity.getLanguage
import java.util.Timer
import java.util.TimerTask

class FloatBallManager private constructor() {
    private val floatBallControl = FloatBallControl.instance
    private val timer = Timer()
    var floatBallSwitch: Boolean = SPUtil.getInstance().getBoolean(FLOAT_SWITCH_KEY, false)
        set(value) {
            if (field != value) {
                field = value
                SPUtil.getInstance().putBoolean(FLOAT_SWITCH_KEY, value)
            }
        }
    var userAccessSwitch: Boolean = SPUtil.getInstance().getBoolean(USER_ACCESS_KEY, false)
        set(value) {
            if (field != value) {
                field = value
                SPUtil.getInstance().putBoolean(USER_ACCESS_KEY, value)
            }
        }

    private val foregroundChange = object : ForegroundObserver.Observer {
        override fun onForeground(activity: Activity) {
            floatBallControl.isStop = true
            floatBallControl.dismissBallView()
        }

        override fun onBackground(activity: Activity) {
            if (floatBallSwitch) {
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent to HomeActivity
                // and replaces its extras each time the app goes to the background.
                floatBallControl.pendingIntent = PendingIntent.getActivity(
                        activity, 0, Intent(activity, ActivityList.HomeActivity.cls), PendingIntent.FLAG_UPDATE_CURRENT)
                // Without a cached weather the ball keeps what it holds and asks for it anew.
                getWeather()?.let {
                    floatBallControl.setWeather(it)
                } ?: upDateFloatViewWeather()
                if (!userAccessSwitch) {
                    floatBallControl.showFloatBall()
                } else {
                    floatBallControl.updateViewShow()
                }
            }
        }
    }

    init {
        ForegroundObserver.addObserver(foregroundChange)
        //间隔5分钟更新浮球天气
        val delay = (System.currentTimeMillis() % 10L)
        timer.schedule(object : TimerTask() {
            override fun run() {
                // This runs on the Timer thread, so only setWeather is posted. The fallback
                // request starts straight from this thread.
                getWeather()?.let { w ->
                    BaseConstant.mainHandler.post {
                        floatBallControl.setWeather(w)
                    }
                } ?: upDateFloatViewWeather()
            }
        }, 1000L * 60 * delay, 1000L * 60 * 5)
    }

    /**
     * Parses the CityWeather JSON cached in SPUtil under the first city's cityCode and returns its
     * realTimeBean with that city's name set. It returns null when there is no city or when the
     * parse or its realTimeBean is null.
     */
    private fun getWeather(): WeatherRealTimeBean? {
        val cityBean: CityBean? = ManageCityActivity.showCitys.getOrNull(0)
        val city = cityBean?.city
        return cityBean?.let { GsonUtils.parseObject(SPUtil.getInstance().getString(it.cityCode), CityWeather::class.java) }
                ?.realTimeBean?.apply {
                    this.city = city
                }
    }

    /**
     * Asks the first city's real-time weather from Caiyun and shows it on the ball, for when no
     * cache is there (the QQ page of zh_CN keeps its own).
     */
    fun upDateFloatViewWeather() {
        // Returns without a request when there is no first city or it lacks latitude or longitude.
        // A failed request leaves the ball unchanged.
        val cityBean = ManageCityActivity.showCitys.getOrNull(0) ?: return
        WeatherOkHttp.getRealTimeWeather(cityBean.latitude ?: return, cityBean.longitude ?: return, object : BaseOkhttp.RequestCallback {
            override fun onSuccess(response: String) {
                GsonUtils.parseObject(response, WeatherRealTimeBean::class.java)?.let { w ->
                    w.city = cityBean.city
                    BaseConstant.mainHandler.post { floatBallControl.setWeather(w) }
                }
            }

            override fun onFailure(msg: String?, e: Exception?) {}
        }, getLanguage().name)
    }

    companion object {
        var fromFloatBall = false
        private const val FLOAT_SWITCH_KEY = "float_switch"
        private const val USER_ACCESS_KEY = "user_access"
        /**
         * The first read constructs the manager, which registers the observer and starts the
         * timer. Nothing is watched before instance is read.
         */
        val instance: FloatBallManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            FloatBallManager()
        }
    }

}
