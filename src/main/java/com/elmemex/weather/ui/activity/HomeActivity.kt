/*
 * Shows one weather page per saved city in a ViewPager, and the title and background follow the
 * selected page. The pager reads shownCitys, a copy of the shared list. show() refreshes that copy
 * and rebuilds the pages whenever the shared list has changed. EventBus messages deliver new
 * cities and per-city weather codes; the subscription starts in initView and ends in onDestroy.
 */
package com.elmemex.weather.ui.activity

import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.elmemex.weather.R
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.ui.AbstractHomeActivity
import com.elmemex.weather.ui.fragment.WeatherFragmentNew
import com.elmemex.weather.ui.fragment.WeatherFragmentNew2
import com.elmemex.weather.utils.EventBusMsg
import com.elmemex.weather.utils.MsgType
import kotlinx.android.synthetic.main.activity_home.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 首页：ManageCityActivity.showCitys 里每个城市一页天气，左右滑动切换。
 */
class HomeActivity : AbstractHomeActivity() {
    /**
     * A getter, so every read returns the shared list object held by ManageCityActivity, not a
     * snapshot.
     */
    private val showCitys get() = ManageCityActivity.showCitys
    /** 页面正在显示的城市列表，和 showCitys 不同时重建页面 */
    private var shownCitys = listOf<CityBean>()
    /** 每个城市最后一次报来的天气代码，翻到哪个城市就用哪个的背景 */
    private val skys = HashMap<String?, String?>()

    override fun getLayoutId(): Int = R.layout.activity_home

    override fun initView() {
        super.initView()
        viewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = shownCitys.size

            // 和选城市页一样：中文用国内城市表配腾讯天气，其他语言用全球城市表配彩云天气
            override fun getItem(position: Int): Fragment = shownCitys[position].let {
                if (language == Language.zh_CN) WeatherFragmentNew2.newInstance(it) else WeatherFragmentNew.newInstance(it)
            }

            // Reporting every page as gone makes notifyDataSetChanged rebuild all fragments, so
            // the pages match a reordered or replaced list.
            override fun getItemPosition(`object`: Any) = PagerAdapter.POSITION_NONE
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = showTitle(position)
        })
        cityName.setOnClickListener { startActivity(Intent(this, ManageCityActivity::class.java)) }
        setting.setOnClickListener { startActivity(Intent(this, SettingActivity::class.java)) }
        EventBus.getDefault().register(this)
    }

    override fun initData() {
        if (showCitys.isEmpty()) {
            // With no saved city, the user must pick one before any page can be shown.
            startActivity(ChooseCityActivity.getIntent(this, true))
        } else {
            show(intent.getIntExtra(INDEX, 0))
        }
    }

    private fun show(index: Int) {
        // Compares the lists element by element. CityBean defines no equals, so a replaced city
        // object counts as a change. toList keeps later edits to the shared list out of the pager
        // until the next show.
        if (shownCitys != showCitys) {
            shownCitys = showCitys.toList()
            viewPager.adapter?.notifyDataSetChanged()
        }
        // ViewPager clamps an out-of-range index. The title is read back from currentItem because
        // selecting the page that is already current fires no onPageSelected.
        viewPager.currentItem = index
        showTitle(viewPager.currentItem)
    }

    private fun showTitle(position: Int) {
        val city = shownCitys.getOrNull(position)
        // The county wins when it is non-empty, otherwise the city name is used; a position with
        // no city gives a null title.
        cityName.text = city?.county.takeUnless { it.isNullOrEmpty() } ?: city?.city
        // A city that has not reported a code yet gets the default color.
        homeRoot.setBackgroundColor(ContextCompat.getColor(this, skyToBackground(skys[city?.cityCode])))
    }

    /**
     * 彩云的天气代码（CLEAR_DAY 等）和腾讯的 weather_code（00 晴、01 多云、02 阴……）都认。
     * PARTLY_CLOUDY_DAY 和 02 时实况文字是深蓝，其余文字是白色，所以用两者都看得清的中间色背景。
     */
    private fun skyToBackground(sky: String?) = when (sky) {
        "CLEAR_DAY", "00" -> R.color.home_sky_clear
        "PARTLY_CLOUDY_DAY", "02" -> R.color.home_sky_partly
        "CLEAR_NIGHT", "PARTLY_CLOUDY_NIGHT" -> R.color.home_sky_night
        "CLOUDY", "01" -> R.color.home_sky_cloudy
        "RAIN", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "19", "21", "22", "23", "24", "25" -> R.color.home_sky_rain
        "SNOW", "13", "14", "15", "16", "17", "26", "27", "28" -> R.color.home_sky_snow
        "HAZE", "WIND", "18", "20", "29", "30", "31", "53" -> R.color.home_sky_haze
        else -> R.color.home_sky_default
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMsg(msg: EventBusMsg) {
        when (msg.type) {
            MsgType.addCity -> (msg.data as? CityBean)?.let { city ->
                // 已经有这个 cityCode 的(如定位的"当前位置")换成新的，翻到它那页；没有的加在后面
                val index = showCitys.indexOfFirst { it.cityCode == city.cityCode }
                if (index < 0) showCitys.add(city) else showCitys[index] = city
                ManageCityActivity.saveCitys()
                show(if (index < 0) showCitys.size - 1 else index)
            }
            MsgType.changeBackground -> {
                // Only the current page is repainted; other cities' colors are applied when the
                // user pages to them.
                skys[msg.bundle.getString("city_code")] = msg.bundle.getString("city_sky")
                showTitle(viewPager.currentItem)
            }
            else -> {}
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    companion object {
        /** 城市管理页点某个城市时带上它在 showCitys 里的位置 */
        const val INDEX = "index"
    }
}
