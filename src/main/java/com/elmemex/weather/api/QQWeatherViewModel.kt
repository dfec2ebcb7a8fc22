package com.elmemex.weather.api

import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 腾讯天气页面的数据：oriData 是接口的原始数据，adapterData 是页面显示用的数据。
 * 每个城市的数据缓存在 SPUtil 里。
 */
class QQWeatherViewModel(val province: String, val city: String, val county: String?) {

    var oriData: QQWeatherBean? = null
        private set
    var adapterData = AdapterData()
        private set

    private val cacheKey = "qq_weather_$province$city${county ?: ""}"

    /** 读取缓存，读到了返回原始数据，否则返回 null */
    fun initCacheData(): QQWeatherBean? {
        val json = SPUtil.getInstance().getString(cacheKey) ?: return null
        return runCatching { GsonUtils.parseObject(json, QQWeatherBean::class.java) }.getOrNull()
            ?.takeIf { it.data != null }?.also { setData(it) }
    }

    /** 先查询城市，再请求天气和空气质量；成功才刷新数据并缓存，失败时保留原来的数据 */
    suspend fun init() {
        withContext(Dispatchers.IO) {
            val cityUrl = url("/city/like", listOf("city" to (county ?: city)))
            // 查询结果形如 "北京市, 北京市, 东城区"，取本省的第一个
            val names = queryCityRequest(get(cityUrl), cityUrl).getOrNull()
                ?.firstOrNull { it.contains(province) }?.split(",")?.map { it.trim() }
                ?: return@withContext
            val place = listOfNotNull("province" to names[0], "city" to names.getOrElse(1) { city },
                names.getOrNull(2)?.let { "county" to it })
            val weatherUrl = url("/weather/common", listOf("weather_type" to "observe|forecast_1h|forecast_24h|index") + place)
            val weather = getWeatherRequest(get(weatherUrl), weatherUrl)
                .mapCatching { GsonUtils.parseObject(it, QQWeatherBean::class.java) }.getOrNull()
                ?.takeIf { it.data != null } ?: return@withContext
            val airUrl = url("/weather/common", listOf("weather_type" to "air") + place)
            weather.data?.air = getWeatherAirRequest(get(airUrl), airUrl)
                .mapCatching { GsonUtils.parseObject(it, QQWeatherBean::class.java).data?.air }.getOrNull()
            setData(weather)
            SPUtil.getInstance().putString(cacheKey, GsonUtils.parseToJsonString(weather))
        }
    }

    private fun setData(data: QQWeatherBean) {
        adapterData = AdapterData(data.data)
        oriData = data
    }

    private fun get(url: String) = Request.Builder().url(url).build()

    /** 接口地址，主机可用 System property api.qqweather 指定 */
    private fun url(path: String, params: List<Pair<String, String>>) =
        (System.getProperty("api.qqweather", "https://wis.qq.com") + path).toHttpUrl().newBuilder()
            .addQueryParameter("source", "pc")
            .apply { params.forEach { addQueryParameter(it.first, it.second) } }
            .build().toString()

    /** 页面显示用的数据 */
    class AdapterData(private val data: QQWeatherBean.Data? = null) {
        val degree get() = data?.observe?.degree
        val weather get() = data?.observe?.weather
        val humidity get() = data?.observe?.humidity
        // 接口给的是百帕，页面按帕显示
        val pressure get() = data?.observe?.pressure?.toDoubleOrNull()?.let { (it * 100).toInt().toString() }
        val windPower get() = data?.observe?.wind_power
        val windDirection get() = data?.observe?.wind_direction_name
        val todayMinDegree get() = getForecast_24h(1)?.min_degree
        val todayMaxDegree get() = getForecast_24h(1)?.max_degree
        val comfort get() = data?.index?.comfort?.info
        val ultraviolet get() = data?.index?.ultraviolet?.info
        val carwash get() = data?.index?.carwash?.info
        val chill get() = data?.index?.chill?.info
        val aqiName get() = data?.air?.aqi_name

        /** 0 是昨天，1 是今天，……7 */
        fun getForecast_24h(index: Int) = data?.fieldForecast24H?.getOrNull(index)
    }

    companion object {
        val okHttpClient = OkHttpClient()
    }
}
