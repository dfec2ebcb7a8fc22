/*
 * Shows one city's weather: current conditions, a five-day forecast and a 24-hour forecast. On
 * `initView` it looks for a cached `CityWeather` JSON string stored under the city code. If one is
 * found it renders it and then asks the presenter for fresh data; if not, it shows a loading state
 * and requests. The public `on...` methods take the parsed results, and `onComplete` or
 * `onFailure` close the loading and refresh states. `preSky` links successive real-time results to
 * decide when to recolor text and post a background event. An EventBus subscription scales every
 * collected `TextView` when the text size changes.
 */
package com.elmemex.weather.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.elmemex.ad.manager.AdController
import com.elmemex.base.baseclass.BaseMvpFragment
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.toast
import com.elmemex.weather.R
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.bean.CityWeather
import com.elmemex.weather.bean.DailyBean
import com.elmemex.weather.bean.HourlyBean
import com.elmemex.weather.bean.PredictionDaily
import com.elmemex.weather.bean.WeatherDailyBean
import com.elmemex.weather.bean.WeatherHourlyBean
import com.elmemex.weather.bean.WeatherRealTimeBean
import com.elmemex.weather.manager.SpeakerManager
import com.elmemex.weather.presenter.WeatherPresenter
import com.elmemex.weather.ui.AbstractHomeActivity
import com.elmemex.weather.ui.activity.Language
import com.elmemex.weather.ui.activity.getLanguage
import com.elmemex.weather.utils.EventBusMsg
import com.elmemex.weather.utils.MsgType
import com.elmemex.weather.utils.aqiToDegree
import com.elmemex.weather.utils.codeToWeatherImageId
import com.elmemex.weather.utils.codeToWeatherString
import com.elmemex.weather.utils.dateToWeek
import com.elmemex.weather.utils.fengDegree
import com.elmemex.weather.utils.fengXiang
import com.elmemex.weather.utils.humidityText
import com.elmemex.weather.utils.pressureText
import com.elmemex.weather.utils.wenDuToCelsius
import kotlinx.android.synthetic.main.fragment_weather_new.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WeatherFragmentNew : BaseMvpFragment<WeatherFragmentNew, WeatherPresenter>() {
    override fun createPresenter(): WeatherPresenter = WeatherPresenter()
    override val layoutId: Int
        get() = R.layout.fragment_weather_new

    companion object {
        const val LATITUDE_KEY = "latitude"
        const val LONGITUDE_KEY = "longitude"
        const val CITY_NAME_KEY = "city_name"
        const val CITYID_KEY = "city_id"
        const val ADDRESS_KEY = "address"
        /**
         * Packs the `CityBean` fields into the arguments under the key constants. The lazy
         * properties below read them back, and `initView` loads nothing unless latitude, longitude
         * and city code are all non-null.
         */
        fun newInstance(city: CityBean) =
            WeatherFragmentNew().apply {
                val args = Bundle().apply {
                    putString(LATITUDE_KEY, city.latitude)
                    putString(LONGITUDE_KEY, city.longitude)
                    putString(CITY_NAME_KEY, city.city)
                    putString(ADDRESS_KEY, city.address)
                    putString(CITYID_KEY, city.cityCode)
                }
                arguments = args
            }

        /**
         * Lives in the companion, so it is shared by every instance. `onFailure` sets it to true,
         * and nothing in this class resets it.
         */
        var isFail = false
    }

    private var cityWeather: CityWeather? = null

    /**
     * Sky code of the last real-time result shown. While it is null, the next result counts as a
     * change, so the background event is posted and the color check runs.
     */
    private var preSky: String? = null

    /**
     * The one app-wide speaker, fetched on first use.
     */
    private val speaker: SpeakerManager by lazy {
        SpeakerManager.instance
    }

    /**
     * Limits the network refresh after a cached render to the first `initView` of this instance. A
     * later `initView`, after the view is recreated, clears `preSky` so the new views get their
     * background and colors applied again.
     */
    private var isFirst = true
    override fun initView() {
        super.initView()
        if (!isFirst) preSky = null
        if (latitude != null && longitude != null && cityCode != null) {
            // The cache is keyed by city code. A miss shows loading and fetches; a hit is parsed
            // and rendered at once.
            SPUtil.getInstance().getString(cityCode).also {
                if (it == null) {
                    showLoading()
                    mPresenter?.request(cityBean)
                    isFirst = false
                } else {
                    cityWeather = GsonUtils.parseObject(it, CityWeather::class.java)
                    val realTime = cityWeather?.realTimeBean
                    val hourly = cityWeather?.hourly
                    val daily = cityWeather?.daily

                    // A cached record missing any of the three parts renders nothing, and the
                    // screen waits for the network.
                    if (realTime != null && hourly != null && daily != null) {
                        onRealTimeWeather(realTime)
                        onPredictionDailyWeather(daily)
                        onPredictionHourlyWeather(hourly)
                    }

                    // Cached data was shown; refresh from the network once
                    if (isFirst) {
                        mPresenter?.request(cityBean)
                        isFirst = false
                    }
                }
            }
        }
        initClick()
        // For any language other than `zh_CN`, these six labels are hidden.
        if (getLanguage() != Language.zh_CN) {
            gone(text14, text15, text12, text13, text2, text4)
        }
        // `initView` can run again when the view is recreated, while unregistering happens only in
        // `onDestroy`. The guard prevents a second registration, and the saved relative size is
        // applied only when registering.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
            setTextViewChange(AbstractHomeActivity.saveTextSizeRelative)
        }

        activity?.let {
            AdController.Builder(it, "home_page")
                .run {
                    setContainer(frameLayout).create().show()
                }
        }
    }

    private fun initClick() {
        refreshLayout.setOnRefreshListener {
            mPresenter?.request(cityBean)
        }

        // The spoken text is built from what is on screen. The "/" in the range label becomes "到",
        // so "A/B" is read as "A到B".
        volume.setOnClickListener {
            weatherPhenomena.text.toString().let { phenomena ->
                val str =
                    "今天天气：" + phenomena + "气温：" + temperatureRange.text.replace("/".toRegex(), "到")
                speaker.speak(str, volume)
            }
        }
    }

    private val latitude: String? by lazy {
        arguments?.getString(LATITUDE_KEY)
    }
    private val longitude: String? by lazy {
        arguments?.getString(LONGITUDE_KEY)
    }
    private val cityName: String? by lazy {
        arguments?.getString(CITY_NAME_KEY)
    }
    private val address: String? by lazy {
        arguments?.getString(ADDRESS_KEY)
    }
    private val cityCode: String? by lazy {
        arguments?.getString(CITYID_KEY)
    }
    /**
     * Built lazily from the arguments and passed to every `request`, so each refresh asks for the
     * same city.
     */
    private val cityBean: CityBean by lazy {
        CityBean().apply {
            this.latitude = this@WeatherFragmentNew.latitude
            this.longitude = this@WeatherFragmentNew.longitude
            this.city = this@WeatherFragmentNew.cityName
            this.address = this@WeatherFragmentNew.address
            this.cityCode = this@WeatherFragmentNew.cityCode
        }
    }

    /**
     * The presenter is detached along with the view. The cleared set makes `setTextViewChange`
     * walk the next view's tree again instead of resizing detached `TextView`s.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mPresenter?.detachView()
        // A recreated view collects its own TextViews.
        textViews.clear()
    }

    /**
     * Yields the prefix plus the localized sky text only when cached real-time data carries a
     * `skycon`. Otherwise it yields an empty string.
     */
    private fun getVoiceText(): String {
        val str = "今天天气："
        val stringBuilder = StringBuilder()
        cityWeather?.realTimeBean?.let { now ->
            now.result?.let { result ->
                result.skycon?.let { code ->
                    stringBuilder.append(str)
                        .append(getString(codeToWeatherString(code)))
                }
            }
        }
        return stringBuilder.toString()
    }

    fun onRealTimeWeather(realTime: WeatherRealTimeBean) {
        // Results can arrive after the fragment is detached; touching views or resources then
        // would fail, so the call is ignored.
        if (!isAdded) return
        val result = realTime.result ?: return
        // A missing temperature is shown as 0 rather than left blank.
        temperature.text = wenDuToCelsius(result.temperature ?: 0.0, false)
        weatherPhenomena.setText(codeToWeatherString(result.skycon))
        // Runs only when the sky code differs from the one last shown. It posts a
        // `changeBackground` message carrying the city code and sky code.
        if (preSky != result.skycon) {
            EventBus.getDefault().post(EventBusMsg().apply {
                bundle.putString("city_code",cityCode)
                bundle.putString("city_sky",result.skycon)
                type = MsgType.changeBackground
            })
            val list = listOf<TextView>(text11,text12,text13,text14,text15,temperature,weatherPhenomena,
                temperatureRange,humidity,windPowerDirection,windPowerDirection,ultravioletIndex,airQuality,
                pressure,comfortDirection)
            // Dark text is used only for `PARTLY_CLOUDY_DAY`, and white is restored only when
            // leaving it. For example, `PARTLY_CLOUDY_DAY` to `CLEAR_DAY` turns the text white,
            // while `CLEAR_DAY` to `RAIN` leaves the colors unchanged.
            if (result.skycon == "PARTLY_CLOUDY_DAY") {
                list.forEach {
                    it.setTextColor(Color.parseColor("#00367B"))
                }
                line.setBackgroundColor(Color.parseColor("#00367B"))
            } else if (preSky == "PARTLY_CLOUDY_DAY") {
                list.forEach {
                    it.setTextColor(Color.parseColor("#ffffff"))
                }
                line.setBackgroundColor(Color.parseColor("#ffffff"))
            }
        }
        preSky = result.skycon
        humidity.text = humidityText(result.humidity)
        pressure.text = pressureText(result.pres)
        // Each label fills a format string resource. A missing wind speed is passed as 0.0, and a
        // missing ultraviolet or comfort description is passed as an empty string.
        windPowerDirection.text = resources.getString(R.string.windDirection)
            .format(fengDegree(result.wind?.speed ?: 0.0), fengXiang(result.wind?.direction))
        airQuality.text = resources.getString(R.string.airQuality)
            .format(aqiToDegree(result.aqi))
        ultravioletIndex.text = resources.getString(R.string.ultravioletIntensity)
            .format(result.ultraviolet?.desc ?: "")
        comfortDirection.text = resources.getString(R.string.comfort)
            .format(result.comfort?.desc ?: "")
    }

    fun onPredictionDailyWeather(dailyPrediction: WeatherDailyBean) {
        if (!isAdded) return
        dailyPrediction.result?.daily ?: return
        // Five view slots, from today to three days after tomorrow. The index `i` picks the same
        // column in each list.
        val weekDes by lazy { listOf<TextView>(todayText,tomorrowText,week1Text,week2Text,week3Text) }
        val date by lazy { listOf<TextView>(todayDate,tomorrowDate,week1Date,week2Date,week3Date) }
        val skyIcon by lazy { listOf<ImageView>(todayIcon,tomorrowIcon,week1Icon,week2Icon,week3Icon) }
        val temperatureMax by lazy { listOf<TextView>(todayMaxTemp,tomorrowMaxTemp,week1MaxTemp,week2MaxTemp,week3MaxTemp) }
        val temperatureMin by lazy { listOf<TextView>(todayMinTemp,tomorrowMinTemp,week1MinTemp,week2MinTemp,week3MinTemp) }
        val days = ArrayList<DailyBean>()
        // Merges the per-field arrays into one `DailyBean` per date; `days` follows the order of
        // first appearance.
        initDailyData(days, dailyPrediction.result!!.daily!!)
        // Only the first five merged days are shown. A day whose date is null skips its slot
        // entirely, so that slot keeps its previous content.
        days.take(5).forEachIndexed { i, d ->
            weekDes[i].text = dateToWeek("yyyy-MM-dd", d.date ?: return@forEachIndexed)
            date[i].text = d.date
            skyIcon[i].setImageResource(codeToWeatherImageId(d.skycon))
            temperatureMax[i].text = wenDuToCelsius(d.maxTemperature ?: 0.0)
            temperatureMin[i].text = wenDuToCelsius(d.minTemperature ?: 0.0)
        }
        // The first day is today: its range is what the speaker reads.
        days.firstOrNull()?.let {
            temperatureRange.text = "${wenDuToCelsius(it.minTemperature ?: 0.0, false)}/${wenDuToCelsius(it.maxTemperature ?: 0.0)}"
        }
    }

    /**
     * Each field arrives as its own array of dated entries. Each loop finds the bean with an equal
     * date string, or appends a new one, then sets its fields. Sky entries come first, so their
     * order decides the list order. An entry whose date string matches no existing bean, such as a
     * differently formatted `datetime`, becomes a separate bean. A repeated date overwrites the
     * earlier values.
     */
    private fun initDailyData(dailyList: ArrayList<DailyBean>, daily: PredictionDaily) {
        daily.skycon?.forEach {
            val date = it.date
            val item = dailyList.find { item ->
                item.date == date
            } ?: DailyBean().also { item ->
                dailyList.add(item)
            }
            item.date = date
            item.skycon = it.value
        }

        daily.temperature?.forEach {
            val date = it.date
            val item = dailyList.find { item ->
                item.date == date
            } ?: DailyBean().also { item ->
                dailyList.add(item)
            }
            item.date = date
            item.maxTemperature = it.max
            item.minTemperature = it.min
        }

        daily.aqi?.forEach {
            val date = it.date
            val item = dailyList.find { item ->
                item.date == date
            } ?: DailyBean().also { item ->
                dailyList.add(item)
            }
            item.date = date
            item.aqiAvg = it.avg
        }

        daily.wind?.forEach {
            val date = it.date
            val item = dailyList.find { item ->
                item.date == date
            } ?: DailyBean().also { item ->
                dailyList.add(item)
            }
            item.date = date
            item.speedAvg = it.avg?.speed
            item.directionAvg = it.avg?.direction
        }


        daily.pres?.forEach {
            val date = it.date
            val item = dailyList.find { item ->
                item.date == date
            } ?: DailyBean().also { item ->
                dailyList.add(item)
            }
            item.date = date
            item.presAvg = it.avg
        }

        daily.ultraviolet?.forEach {
            val date = it.datetime
            val item = dailyList.find { item ->
                item.date == date
            } ?: DailyBean().also { item ->
                dailyList.add(item)
            }
            item.date = date
            item.ultravioletDesc = it.desc
        }

        daily.comfort?.forEach {
            val date = it.datetime
            val item = dailyList.find { item ->
                item.date == date
            } ?: DailyBean().also { item ->
                dailyList.add(item)
            }
            item.date = date
            item.comfortDesc = it.desc
        }

        daily.carWashing?.forEach {
            val date = it.datetime
            val item = dailyList.find { item ->
                item.date == date
            } ?: DailyBean().also { item ->
                dailyList.add(item)
            }
            item.date = date
            item.carWashingDesc = it.desc
        }

        daily.coldRisk?.forEach {
            val date = it.datetime
            val item = dailyList.find { item ->
                item.date == date
            } ?: DailyBean().also { item ->
                dailyList.add(item)
            }
            item.date = date
            item.coldRiskDesc = it.desc
        }

        daily.dressing?.forEach {
            val date = it.datetime
            val item = dailyList.find { item ->
                item.date == date
            } ?: DailyBean().also { item ->
                dailyList.add(item)
            }
            item.date = date
            item.dressingDes = it.desc
        }
    }

    /**
     * Builds one `HourlyBean` per datetime, using the same find-or-append merge as the daily data.
     * When `result` or `hourly` is null, the list stays empty and the chart is simply cleared.
     */
    fun onPredictionHourlyWeather(hourlyPrediction: WeatherHourlyBean) {
        if (!isAdded) return
        val  list = ArrayList<HourlyBean>()
        hourlyPrediction.result?.hourly?.let { hourly ->
            hourly.temperature?.forEach {
                val date = it.datetime
                val item = list.find { item ->
                    item.dateTime == date
                } ?: HourlyBean().also { item ->
                    list.add(item)
                }
                item.dateTime = date
                item.temperature = it.value
            }

            hourly.aqi?.forEach {
                val date = it.datetime
                val item = list.find { item ->
                    item.dateTime == date
                } ?: HourlyBean().also { item ->
                    list.add(item)
                }
                item.dateTime = date
                // `toInt` drops the fraction, so an AQI of 57.9 is stored as 57.
                item.aqi = it.value.toInt()
            }

            hourly.wind?.forEach {
                val date = it.datetime
                val item = list.find { item ->
                    item.dateTime == date
                } ?: HourlyBean().also { item ->
                    list.add(item)
                }
                item.dateTime = date
                item.speed = it.speed
            }

            hourly.skycon?.forEach {
                val date = it.datetime
                val item = list.find { item ->
                    item.dateTime == date
                } ?: HourlyBean().also { item ->
                    list.add(item)
                }
                item.dateTime = date
                item.sky = it.value
            }

            // Keeps the first 24 merged entries, in order of first appearance, which is the
            // temperature order when temperatures are present.
            while (list.size > 24) {
                list.removeAt(list.size - 1)
            }
        }
        // The old data is cleared before the new list is added, so a refresh replaces the chart
        // instead of appending to it.
        hourPrediction.cleanHourlyData()
        hourPrediction.addAllHourlyData(list)
    }

    fun onComplete() {
        if (!isAdded) return
        dismissLoading()
        refreshLayout.finishRefresh()
    }

    /**
     * Ends loading and refresh just as `onComplete` does. With a null or empty `msg`, it shows the
     * `netFailed` text alone; otherwise it shows `msg` alone.
     */
    fun onFailure(msg: String?, e: Exception?) {
        if (!isAdded) return
        dismissLoading()
        refreshLayout.finishRefresh()
        isFail = true
        val str = resources.getString(R.string.netFailed)
        if (msg.isNullOrEmpty()) {
            toast(str + (msg ?: ""))
        } else {
            toast(msg)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here, not in `onDestroyView`, matches the `isRegistered` guard in
        // `initView`, which runs once per view.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread because it changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun textSizeChange(changeSize: AbstractHomeActivity.TextSizeChange) {
        setTextViewChange(changeSize.change)
    }

    /**
     * `TextView`s under `scrollView` for the current view. It is filled by `findTextView` and
     * emptied in `onDestroyView`.
     */
    private val textViews = HashSet<TextView>()
    private fun setTextViewChange(change: Int) {
        // TextViews are collected on first use for each view, by walking scrollView.
        if (textViews.isEmpty()) {
            findTextView(scrollView)
        }
        textViews.forEach {
            // Adds `change` pixels to the current size, so changes stack. A 42px text with a
            // change of 3 becomes 45px, and a second event of 3 makes it 48px.
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, it.textSize + change)
        }
    }

    /**
     * Depth-first walk that collects every non-group `TextView` subclass found under `view`, which
     * includes buttons and edit fields. The set ignores views already added.
     */
    private fun findTextView(view: View) {
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                val newView = view.getChildAt(index)
                findTextView(newView)
            }
        } else if (view is TextView) {
            textViews.add(view)
        }
    }
}
