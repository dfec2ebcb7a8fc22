/*
 * Fetches real-time, daily and hourly weather for one city as three parallel OkHttp calls. Each
 * parsed result is posted to the attached WeatherFragmentNew and stored in one shared CityWeather.
 * The callback that fills the last empty slot posts onComplete and caches the full set as JSON
 * under the city code through SPUtil. request must run before any response arrives, since the
 * callbacks read the cityBean it stores; detachView cancels whatever calls are still running.
 */
package com.elmemex.weather.presenter

import com.elmemex.base.baseclass.BasePresenter
import com.elmemex.base.net.BaseOkhttp
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.WeatherApplication
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.bean.CityWeather
import com.elmemex.weather.bean.WeatherDailyBean
import com.elmemex.weather.bean.WeatherHourlyBean
import com.elmemex.weather.bean.WeatherRealTimeBean
import com.elmemex.weather.net.WeatherOkHttp
import com.elmemex.weather.ui.activity.getLanguage
import com.elmemex.weather.ui.fragment.WeatherFragmentNew
import okhttp3.Call

class WeatherPresenter : BasePresenter<WeatherFragmentNew>() {
    /**
     * The three calls are kept so that request and detachView can cancel them.
     */
    private var realTimeCall: Call? = null
    private var predictionDailyCall: Call? = null
    private var predictionHourCall: Call? = null
    /**
     * Callbacks read this with !! for the cache key, so it must be set before any call is started.
     */
    private var cityBean: CityBean? = null
    /**
     * The instance is never replaced, only its fields cleared, so every callback locks the same
     * object across requests.
     */
    private val cityWeather: CityWeather by lazy { CityWeather() }
    fun request(cityBean: CityBean) {
        this.cityBean = cityBean
        // The last request's calls are cancelled, so their late answers cannot fill this one.
        realTimeCall?.cancel()
        predictionDailyCall?.cancel()
        predictionHourCall?.cancel()
        // Clearing the slots means only answers to the current request count toward completion;
        // otherwise a new daily answer plus the old hourly and real-time values would fire
        // onComplete early.
        cityWeather.hourly = null
        cityWeather.daily = null
        cityWeather.realTimeBean = null
        // If latitude, longitude or cityCode is null, no call starts and the view gets no callback
        // at all.
        if (cityBean.latitude != null && cityBean.longitude != null && cityBean.cityCode != null) {
            realTimeCall = getRealTimeBean(cityBean.latitude!!, cityBean.longitude!!)
            predictionDailyCall =
                    getPredictionDailyBean(cityBean.latitude!!, cityBean.longitude!!)
            predictionHourCall =
                    getPredictionHourlyBean(cityBean.latitude!!, cityBean.longitude!!)
        }
    }

    override fun detachView() {
        super.detachView()
        // The view updates below all go through mMvpView?.get(), so a missing view is skipped
        // instead of failing.
        realTimeCall?.cancel()
        predictionDailyCall?.cancel()
        predictionHourCall?.cancel()
    }

    private fun getRealTimeBean(lat: String, lon: String): Call {
        return WeatherOkHttp.getRealTimeWeather(lat, lon, object : BaseOkhttp.RequestCallback {
            override fun onSuccess(response: String) {
                val bean = GsonUtils.parseObject(response, WeatherRealTimeBean::class.java)
                // The partial result reaches the view right away, before the completeness check,
                // through the handler rather than from this callback's thread.
                WeatherApplication.handler.post { mMvpView?.get()?.onRealTimeWeather(bean) }
                synchronized(cityWeather) {
                    cityWeather.realTimeBean = bean
                    // Whichever of the three responses arrives last sees the other two set, so
                    // onComplete fires and the cache is written once per full set; the lock keeps
                    // two responses on different threads from both or neither seeing that.
                    if (cityWeather.daily != null && cityWeather.hourly != null) {
                        WeatherApplication.handler.post { mMvpView?.get()?.onComplete() }
                        // The whole set is serialised while the lock is held, so no other callback
                        // can change a slot during the write.
                        val cache = GsonUtils.parseToJsonString(this@WeatherPresenter.cityWeather)
                        SPUtil.getInstance().putString(cityBean!!.cityCode, cache)
                    }
                }
            }

            // A failure leaves its slot null, so onComplete and the cache write never happen for
            // this request; each of the three calls can report its own failure.
            override fun onFailure(msg: String?, e: Exception?) {
                WeatherApplication.handler.post { mMvpView?.get()?.onFailure(msg, e) }
            }
        }, getLanguage().name)
    }

    private fun getPredictionDailyBean(lat: String, lon: String): Call {
        return WeatherOkHttp.getPredictionDailyWeather(lat, lon, object : BaseOkhttp.RequestCallback {
            override fun onSuccess(response: String) {
                val bean = GsonUtils.parseObject(response, WeatherDailyBean::class.java)
                WeatherApplication.handler.post { mMvpView?.get()?.onPredictionDailyWeather(bean) }
                synchronized(cityWeather) {
                    cityWeather.daily = bean
                    // This is the same completion rule; for example, if the answers arrive in the
                    // order hourly, real-time, daily, it is this callback that writes the cache.
                    if (cityWeather.realTimeBean != null && cityWeather.hourly != null) {
                        WeatherApplication.handler.post { mMvpView?.get()?.onComplete() }
                        val cache = GsonUtils.parseToJsonString(this@WeatherPresenter.cityWeather)
                        SPUtil.getInstance().putString(cityBean!!.cityCode, cache)
                    }
                }
            }

            override fun onFailure(msg: String?, e: Exception?) {
                WeatherApplication.handler.post { mMvpView?.get()?.onFailure(msg, e) }
            }
        }, getLanguage().name)
    }

    private fun getPredictionHourlyBean(lat: String, lon: String): Call {
        return WeatherOkHttp.getPredictionHourlyWeather(lat, lon, object : BaseOkhttp.RequestCallback {
            override fun onSuccess(response: String) {
                val bean = GsonUtils.parseObject(response, WeatherHourlyBean::class.java)
                WeatherApplication.handler.post { mMvpView?.get()?.onPredictionHourlyWeather(bean) }
                synchronized(cityWeather) {
                    cityWeather.hourly = bean
                    // This is the same rule again; the hourly answer completes the set when it
                    // arrives after both of the others.
                    if (cityWeather.daily != null && cityWeather.realTimeBean != null) {
                        WeatherApplication.handler.post { mMvpView?.get()?.onComplete() }
                        val cache = GsonUtils.parseToJsonString(this@WeatherPresenter.cityWeather)
                        SPUtil.getInstance().putString(cityBean!!.cityCode, cache)
                    }
                }
            }

            override fun onFailure(msg: String?, e: Exception?) {
                WeatherApplication.handler.post { mMvpView?.get()?.onFailure(msg, e) }
            }
        }, getLanguage().name)
    }
}
