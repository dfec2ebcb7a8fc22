/*
 * Shows one city's weather in a fragment, using the province, city and county stored in its
 * arguments. Each time the view is created, it builds a new view model and shows cached data if
 * there is any. Only the first creation also starts a network load. Pull-to-refresh and switchCity
 * reload the data in the same way. refreshView copies the view model's adapterData into the
 * header, two-day, hourly and eight-day views. Its last step, changeSky, posts a background event
 * and recolors the header when the observed weather code changes. Text size changes arrive over
 * EventBus, which is registered in onViewCreated and unregistered in onDestroy.
 */
package com.elmemex.weather.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.elmemex.ad.manager.AdController
import com.elmemex.base.widget.loaddialog.LoadingDialog
import com.elmemex.weather.R
import com.elmemex.weather.api.QQWeatherViewModel
import com.elmemex.weather.api.getDayWeather
import com.elmemex.weather.api.getDayWeatherIcon
import com.elmemex.weather.api.getDayWindPower
import com.elmemex.weather.api.getMaxDegree
import com.elmemex.weather.api.getMinDegree
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.manager.SpeakerManager
import com.elmemex.weather.ui.AbstractHomeActivity
import com.elmemex.weather.ui.activity.Language
import com.elmemex.weather.ui.activity.language
import com.elmemex.weather.utils.EventBusMsg
import com.elmemex.weather.utils.MsgType
import com.elmemex.weather.utils.dateToWeek
import kotlinx.android.synthetic.main.fragment_weather_new.*
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WeatherFragmentNew2 : Fragment(R.layout.fragment_weather_new) {

    /**
     * Replaced by every onViewCreated and switchCity call, and refreshView always reads whichever
     * instance is current.
     */
    lateinit var viewModel: QQWeatherViewModel
    private val speaker: SpeakerManager by lazy { SpeakerManager.instance }
    /**
     * Weather code last handled by changeSky. Setting it to null makes the next non-null code
     * count as a change.
     */
    private var preSky: String? = null
    /**
     * Stays true until the first onViewCreated starts the network load. Later view creations show
     * only cached data until a refresh or a city switch.
     */
    private var isFirst = true
    /**
     * Read from arguments on each access, so it follows the city that switchCity() sets.
     */
    private val cityCode: String?
        get() = arguments?.getString(CITYID_KEY)
    /**
     * Created on first use with requireContext(), so that first use must happen while the fragment
     * is attached.
     */
    internal val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 1. 初始化数据。
        val province: String = arguments?.getString(PROVINCE_KEY)?: "北京"
        val city: String = arguments?.getString(CITY_KEY)?:"北京"
        val county: String? = arguments?.getString(COUNTY_KEY)
        viewModel = QQWeatherViewModel(province,city,county)
        // On a recreated view, clearing preSky makes the first changeSky on the new views post the
        // background event again.
        if (!isFirst) {
            preSky = null
            // The old views' TextViews are gone; the new ones are collected on the next change.
            textViews.clear()
        }

        // 2. 读取缓存数据。读到了就显示。
        if (viewModel.initCacheData() != null) {
            refreshView()
        }

        // 3. 加载数据。
        if (isFirst) {
            // Runs in lifecycleScope, so it is cancelled with the fragment. The dialog is shown
            // before init and dismissed after it, then the views are filled with the fresh data.
            lifecycleScope.launch {
                loadingDialog.show()
                viewModel.init()
                loadingDialog.dismiss()
                refreshView()
            }
            // Set right away rather than after the load, so a view recreated while loading does
            // not start a second load.
            isFirst = false
        }
        initListener()

        // Outside the zh_CN language setting, six of the header TextViews are hidden.
        if (language != Language.zh_CN) {
            for (it in listOf(text14, text15, text12, text13, text2, text4)) {
                it.visibility = View.GONE
            }
        }

        // onViewCreated can run more than once before onDestroy, so this guard prevents a second
        // registration. The saved relative text size is applied only on the call that registers.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
            setTextViewChange(AbstractHomeActivity.saveTextSizeRelative)
        }
        // Shows the home page ad inside frameLayout, but only while an activity is attached.
        activity?.let {
            AdController.Builder(it, "home_page").run {
                setContainer(frameLayout).create().show()
            }
        }

    }

    private fun initListener() {
        // The safe call on refreshLayout skips finishing the refresh if the view was destroyed
        // during the load. refreshView then returns early in that case.
        refreshLayout.setOnRefreshListener {
            lifecycleScope.launch {
                loadingDialog.show()
                viewModel.init()
                refreshLayout?.finishRefresh()
                loadingDialog.dismiss()
                refreshView()
            }
        }
        // Speaks the shown weather and range, with each "/" turned into a word. For example,
        // "3/12℃" is spoken as "3到12℃".
        volume.setOnClickListener {
            val phenomena = weatherPhenomena.text.toString()
            val range = temperatureRange.text
            val text = "今天天气：${phenomena}气温：${Regex("/").replace(range,"到")}"
            speaker.speak(text,volume)
        }
    }


    /**
     * Fills every section from viewModel.adapterData and oriData. It is called after cache reads,
     * loads, refreshes and city switches.
     */
    internal fun refreshView() {
        // A load can end after the view is gone.
        view ?: return
        // 刷新头部第一行
        temperature.text = viewModel.adapterData.degree
        weatherPhenomena.text = viewModel.adapterData.weather
        // For example, a minimum of 3 and a maximum of 12 are shown as "3/12℃".
        temperatureRange.text =
            "${viewModel.adapterData.todayMinDegree}/${viewModel.adapterData.todayMaxDegree}℃"
        humidity.text = "${viewModel.adapterData.humidity}%"

        // 刷新头部第二行
        pressure.text = "气压：${viewModel.adapterData.pressure}pa"
        windPowerDirection.text =
            "风力风向:${viewModel.adapterData.windPower}级、${viewModel.adapterData.windDirection}"
        comfortDirection.text = "舒适度:${viewModel.adapterData.comfort}"
        airQuality.text = "空气质量:${viewModel.adapterData.aqiName}"
        ultravioletIndex.text = "紫外线指数:${viewModel.adapterData.ultraviolet}"

        // 刷新今明两天数据
        today.text =
            "${viewModel.adapterData.weather} ${viewModel.adapterData.todayMinDegree}-${viewModel.adapterData.todayMaxDegree}"
        // Forecast index 2 is tomorrow, which matches the eight-day row below, where index 0 is
        // yesterday and 1 is today.
        tomorrow.text =
            "${viewModel.adapterData.getForecast_24h(2)?.getDayWeather()} ${viewModel.adapterData.getForecast_24h(2)?.getMinDegree()}-${
                viewModel.adapterData.getForecast_24h(2)?.getMaxDegree()
            }"

        // 刷新小时预测
        // The hourly list is replaced only when hourly data exists. Otherwise the previous
        // hours stay on screen.
        viewModel.oriData?.data?.fieldForecast1H?.let { hours ->
            hourPrediction.cleanHourlyData()
            hourPrediction.addAllHourlyData(hours)
        }

        // 刷新七日预测
        // 1) 日期
        val weekDayList = listOf(
            yesterday, todayText, tomorrowText, week1Text, week2Text, week3Text, week4Text, week5Text
        )
        // These lazy locals build the synthetic-view lists the first time the loop reads them.
        // Each list holds eight entries in the same column order as weekDayList.
        val dateList by lazy {
            listOf(
                yesterdayDate, todayDate,
                tomorrowDate, week1Date, week2Date, week3Date, week4Date, week5Date
            )
        }

        val skyIconList by lazy {
            listOf(
                yesterdayIcon, todayIcon, tomorrowIcon,
                week1Icon, week2Icon, week3Icon, week4Icon, week5Icon
            )
        }

        val maxTempList by lazy {
            listOf(
                yesterdayMaxTemp, todayMaxTemp, tomorrowMaxTemp,
                week1MaxTemp, week2MaxTemp, week3MaxTemp, week4MaxTemp, week5MaxTemp
            )
        }
        val minTempList by lazy {
            listOf(
                yesterdayMinTemp, todayMinTemp, tomorrowMinTemp,
                week1MinTemp, week2MinTemp, week3MinTemp, week4MinTemp, week5MinTemp
            )
        }
        val gradeList by lazy {
            listOf(
                yesterdayWindGrade, todayWindGrade, tomorrowWindGrade,
                week1WindGrade,
                week2WindGrade,week3WindGrade, week4WindGrade, week5WindGrade
            )
        }
        val skyList by lazy {
            listOf(
                yesterdaySky,todaySky, tomorrowSky, week1Sky, week2Sky, week3Sky, week4Sky, week5Sky
            )
        }
        // Indexes 0 to 7 map to the eight columns. When a day has no forecast, that column keeps
        // whatever it showed before.
        for (index in 0..7){
            viewModel.adapterData.getForecast_24h(index)?.let {
                weekDayList[index].text = dateToWeek("yyyy-MM-dd", it.time)
                dateList[index].text = it.time
                // Glide.with(this) ties the image load to this fragment's lifecycle.
                Glide.with(this).load(it.getDayWeatherIcon())
                    .into(skyIconList[index])
                skyList[index].text = it.getDayWeather()
                maxTempList[index].text = it.getMaxDegree()
                minTempList[index].text = it.getMinDegree()
                gradeList[index].text = "${it.getDayWindPower()}级"
            }
        }

        // 刷新其他指数
        ultravioletState.text = viewModel.adapterData.ultraviolet
        comfortState.text = viewModel.adapterData.comfort
        carWashState.text = viewModel.adapterData.carwash
        coldState.text = viewModel.adapterData.chill

        // Runs last, so the background event reflects the data just shown.
        changeSky()
    }

    /// 切换到指定城市并重新加载天气数据
    fun switchCity(city: CityBean) {
        // Replacing arguments also changes cityCode, because its getter reads from arguments. The
        // values are then read back from the new bundle with the same defaults as onViewCreated.
        val arg = Bundle().apply {
            putString(PROVINCE_KEY, city.province)
            putString(CITY_KEY, city.city)
            putString(COUNTY_KEY, city.county)
            putString(CITYID_KEY, city.cityCode)
        }
        arguments = arg
        val province: String = arguments?.getString(PROVINCE_KEY)?: "北京"
        val city: String = arguments?.getString(CITY_KEY)?:"北京"
        val county: String? = arguments?.getString(COUNTY_KEY)

        // Unlike the first load and pull-to-refresh, this reload shows no loading dialog.
        viewModel = QQWeatherViewModel(province,city,county)
        lifecycleScope.launch{
            viewModel.init()
            refreshView()
        }
    }

    private fun changeSky() {
        // Null when any link of the chain is missing, and null is then compared with preSky like
        // any other code.
        val sky = viewModel.oriData?.data?.observe?.weather_code
        if (preSky != sky) {
            // The event carries this fragment's city code and the new weather code under the
            // changeBackground type.
            EventBus.getDefault().post(EventBusMsg().apply {
                bundle.putString("city_code", cityCode)
                bundle.putString("city_sky", sky)
                type = MsgType.changeBackground
            })
            val textList = listOf(
                text11, text12, text13, text14, text15, temperature,
                weatherPhenomena, temperatureRange, humidity, windPowerDirection,
                windPowerDirection, ultravioletIndex, airQuality, pressure, comfortDirection
            )
            // Code "02" switches the header text and line to dark blue. Leaving "02" switches them
            // back to white, and any other change keeps the current colors. For example, preSky
            // "02" with sky "01" gives white.
            if (sky == "02"){
                textList.forEach {
                    it.setTextColor(Color.parseColor("#00367B"))
                }
                line.setBackgroundColor(Color.parseColor("#00367B"))
            }else if (preSky == "02"){
                textList.forEach {
                    it.setTextColor(Color.parseColor("#ffffff"))
                }
                line.setBackgroundColor(Color.parseColor("#ffffff"))
            }
        }
        // Updated even when nothing changed, so the next call compares against the latest code.
        preSky = sky
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onViewCreated, so events stop only when the fragment
        // itself is destroyed.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread because it resizes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun textSizeChange(changeSize: AbstractHomeActivity.TextSizeChange){
        setTextViewChange(changeSize.change)

    }

    /**
     * These are collected once per view from scrollView and reused for every later size change.
     */
    private val textViews: HashSet<TextView> = hashSetOf()

    /**
     * change is added in pixels to each view's current size, so changes add up. For example, 36px
     * with a change of 4 becomes 40px, and a second change of 4 gives 44px.
     */
    private fun setTextViewChange(change : Int){
        // Collects the TextViews only when the set is empty. This happens at first use and after
        // onViewCreated clears the set for new views.
        if (textViews.isEmpty()){
            findTextView(scrollView)
        }
        for (textView in textViews){
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX , textView.textSize + change)
        }
    }

    /**
     * Walks the view tree depth-first, adding every TextView that is not a ViewGroup.
     */
    private fun findTextView(view: View) {
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                findTextView(view.getChildAt(index))
            }
        } else if (view is TextView) { // 收集TextView
            textViews.add(view)
        }
    }

    companion object {
        const val PROVINCE_KEY = "province"
        const val CITY_KEY = "city"
        const val COUNTY_KEY = "county"
        const val CITYID_KEY = "city_id"

        /**
         * Stores the same four keys that switchCity writes, so onViewCreated and cityCode read
         * them the same way.
         */
        fun newInstance(city: CityBean): WeatherFragmentNew2 =
            WeatherFragmentNew2().apply {
                arguments = Bundle().apply {
                    putString(PROVINCE_KEY, city.province)
                    putString(CITY_KEY, city.city)
                    putString(COUNTY_KEY, city.county)
                    putString(CITYID_KEY, city.cityCode)
                }
            }

        /**
         * Kept in the companion, so one value is shared by every instance of this fragment.
         */
        var isFail: Boolean = false
    }
}
