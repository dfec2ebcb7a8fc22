/*
 * Runs HomeActivity against StubServer, taking cities from the Cities fixture, with native
 * graphics so colors, bitmaps and line counts are real. home() seeds the static showCitys list and
 * records each controller so tearDown can destroy them before stopping the server and resetting
 * the locale. loaded() and waitUntil mix looper time with real sleeps because requests finish on
 * other threads. The tests cover the weather page and background, adding or replacing cities
 * through EventBus addCity messages, the choose-city and Chinese-locale paths, server then cache
 * loading, a 404 toast, speech playback and the text-size sheet.
 */
package com.elmemex.home

import android.app.Dialog
import android.graphics.drawable.AnimationDrawable
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.viewpager.widget.ViewPager
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.ui.AbstractHomeActivity
import com.elmemex.weather.ui.activity.*
import com.elmemex.weather.ui.fragment.*
import com.elmemex.weather.utils.*
import com.feisu.weather.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import stubserver.*
import java.time.Duration
import java.util.Locale
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    /**
     * JUnit builds a fresh instance per test, so every test gets its own server, stopped in
     * tearDown.
     */
    private val server = StubServer.start()
    private val london = Cities.load().first { it.city == "London" }
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * Static state is reset here, per instance, so cities or a font offset saved by an earlier
     * test cannot leak in.
     */
    init {
        ManageCityActivity.showCitys.clear()
        AbstractHomeActivity.saveTextSizeRelative = 0
    }

    /** 测完关掉，免得还收 EventBus 消息 */
    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<HomeActivity>>()

    @After
    fun tearDown() {
        opened.forEach { it.pause().stop().destroy() }
        server.stop()
        Locale.setDefault(Locale.US)
    }

    /**
     * Copies the named fixture city, with coordinates turned into strings, under a code chosen by
     * the caller. first() throws if no fixture city has that name.
     */
    private fun city(name: String, code: String) = Cities.load().first { it.city == name }.let { c ->
        CityBean().also { it.city = c.city; it.county = c.county; it.latitude = "${c.latitude}"; it.longitude = "${c.longitude}"; it.cityCode = code }
    }

    /**
     * Up to 300 rounds of 20 ms looper time plus 20 ms real sleep, about 6 s of waiting, before
     * the test fails.
     */
    private fun waitUntil(cond: () -> Boolean) {
        repeat(300) { looper.idleFor(Duration.ofMillis(20)); if (cond()) return; Thread.sleep(20) }
        fail("timed out")
    }

    /**
     * Cities are appended, not replaced, so home() with no arguments reopens with the list saved
     * so far; with an empty list the page starts ChooseCityActivity instead.
     */
    private fun home(vararg cities: CityBean): HomeActivity {
        ManageCityActivity.showCitys.addAll(cities)
        return Robolectric.buildActivity(HomeActivity::class.java).setup().also { opened += it }.get()
    }

    /**
     * Takes the first WeatherFragmentNew added. After paging, that may not be the visible one,
     * which is why the Sydney check filters on isResumed.
     */
    private fun HomeActivity.page() = supportFragmentManager.fragments.filterIsInstance<WeatherFragmentNew>().first().requireView()
    private fun HomeActivity.text(id: Int) = page().findViewById<TextView>(id).text.toString()
    /**
     * A page counts as loaded once a fragment exists and its temperature text is non-empty.
     */
    private fun HomeActivity.loaded() = apply { waitUntil { supportFragmentManager.fragments.isNotEmpty() && text(R.id.temperature).isNotEmpty() } }
    private fun Dialog.click(id: Int) = findViewById<View>(id)!!.performClick()
    /**
     * The last shown BottomSheetDialog is the newest text-size sheet, since each click may show a
     * fresh one.
     */
    private fun sheet() = ShadowDialog.getShownDialogs().filterIsInstance<BottomSheetDialog>().last()
    /**
     * Rounds the way the page shows temperatures, e.g. 21.5 → "22".
     */
    private fun deg(t: Double) = "${t.roundToInt()}"

    // 城市的天气页和背景；addCity 加城市、保存并翻到它；城市名、设置各开一页
    @Test
    fun homeShowsCityAddsCityAndOpensPages() {
        val home = home(city("London", "LON")).loaded()
        val name = home.findViewById<TextView>(R.id.cityName)
        assertEquals("London", name.text.toString())
        // London's fixture weather is expected to give the rain sky color on the root background.
        assertEquals(ContextCompat.getColor(home, R.color.home_sky_rain), (home.findViewById<View>(R.id.homeRoot).background as ColorDrawable).color)

        // An addCity message appends the city, pages to it (index 1) and saves the list under
        // "show_citys".
        EventBus.getDefault().post(EventBusMsg().apply { type = MsgType.addCity; data = city("Tokyo", "TYO") })
        waitUntil { home.findViewById<ViewPager>(R.id.viewPager).currentItem == 1 }
        assertEquals("Tokyo", name.text.toString())
        assertEquals(listOf("London", "Tokyo"), ManageCityActivity.showCitys.map { it.city })
        assertTrue(SPUtil.getInstance().getString("show_citys")!!.contains("Tokyo"))

        // 同一个 cityCode(如定位的"当前位置")换了地方：换掉那一项，不另加一页，显示新地方的天气
        EventBus.getDefault().post(EventBusMsg().apply { type = MsgType.addCity; data = city("Sydney", "TYO") })
        val partly = ContextCompat.getColor(home, R.color.home_sky_partly)
        // The wait is on the background color, not the name, because only the color proves
        // Sydney's weather has been fetched for the reused code "TYO".
        waitUntil { (home.findViewById<View>(R.id.homeRoot).background as ColorDrawable).color == partly }
        assertEquals("Sydney", name.text.toString())
        assertEquals(listOf("London", "Sydney"), ManageCityActivity.showCitys.map { it.city })
        assertTrue(SPUtil.getInstance().getString("show_citys")!!.contains("Sydney"))
        // 多云背景上白字、深蓝的实况和多云的图都看得清
        val page = home.supportFragmentManager.fragments.filterIsInstance<WeatherFragmentNew>().first { it.isResumed }.requireView()
        // Samples the icon bitmap's center pixel as its representative color.
        val icon = BitmapFactory.decodeResource(home.resources, codeToWeatherImageId("PARTLY_CLOUDY_DAY")).let { it.getPixel(it.width / 2, it.height / 2) }
        // Text must reach a contrast ratio of 3.0 against the partly-cloudy color, and the icon
        // 1.5.
        assertEquals(listOf(true, true, true), listOf(name.currentTextColor to 3.0, page.findViewById<TextView>(R.id.temperature).currentTextColor to 3.0, icon to 1.5)
            .map { (c, min) -> ColorUtils.calculateContrast(c, partly) >= min })

        name.performClick()
        assertEquals(ManageCityActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        home.findViewById<View>(R.id.setting).performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun noCityOpensChooseCityAndChineseUsesQQPage() {
        assertEquals(ChooseCityActivity::class.java.name, shadowOf(home()).nextStartedActivity.component?.className)
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
        // Under the Chinese locale, the first page fragment must be WeatherFragmentNew2, not
        // WeatherFragmentNew.
        val home = home(city("北京市", "CN101010100"))
        waitUntil { home.supportFragmentManager.fragments.isNotEmpty() }
        assertTrue(home.supportFragmentManager.fragments[0] is WeatherFragmentNew2)
    }

    // 实况、逐天、逐小时来自服务器；下拉刷新再取一次；停了服务器缓存照样显示并提示失败
    @Test
    fun caiyunPageShowsServerThenCache() {
        val home = home(city("London", "LON")).loaded()
        assertEquals(deg(london.temperature), home.text(R.id.temperature))
        // Fixture humidity is a fraction, e.g. 0.29 × 100 → "湿度 29%".
        assertEquals("湿度 ${(london.humidity * 100).roundToInt()}%", home.text(R.id.humidity))
        waitUntil { home.text(R.id.todayMaxTemp).isNotEmpty() }
        assertEquals("${deg(london.days[1].min)}/${deg(london.days[1].max)}℃", home.text(R.id.temperatureRange))
        assertEquals(listOf("今天", "明天", deg(london.days[5].max) + "℃"), listOf(R.id.todayText, R.id.tomorrowText, R.id.week3MaxTemp).map { home.text(it) })
        val hours = home.page().findViewById<ViewGroup>(R.id.hourPrediction).getChildAt(0) as ViewGroup
        // Also waits for the response to be cached under the city code "LON", which the offline
        // reopen below relies on.
        waitUntil { hours.childCount == 24 && SPUtil.getInstance().getString("LON") != null }
        looper.idleFor(Duration.ofMillis(100))
        // 每列的时间和温度都整行显示，不被图标宽度挤断
        assertTrue((0 until 24).all { h -> (hours.getChildAt(h) as ViewGroup).let { c -> listOf(0, 2).all { (c.getChildAt(it) as TextView).lineCount == 1 } } })

        home.page().findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
        // Two realtime requests served means the pull-to-refresh really refetched.
        waitUntil { server.caiyun.served["realtime"] == 2 }
        server.stop()
        // The server is stopped, so this page has only the cache to show, and it must still post a
        // failure toast.
        val again = home().loaded()
        assertEquals(deg(london.temperature), again.text(R.id.temperature))
        waitUntil { ShadowToast.shownToastCount() > 0 }
    }

    @Test
    fun unknownPlaceToastsFailure() {
        // A place at 0,0 with an unknown code gets an error answer, and its code must show up in
        // the toast.
        home(CityBean().apply { latitude = "0.0"; longitude = "0.0"; cityCode = "NOWHERE" })
        waitUntil { ShadowToast.getTextOfLatestToast()?.contains("404") == true }
    }

    // 点喇叭念今天的天气，再点暂停，第三下接着念，念完停下
    @Test
    fun volumeSpeaksPausesResumes() {
        val home = home(city("London", "LON")).loaded()
        waitUntil { home.text(R.id.temperatureRange).isNotEmpty() }
        val volume = home.page().findViewById<ImageView>(R.id.volume)
        val animation = volume.drawable as AnimationDrawable
        // Three clicks in a row must give running, paused, running.
        assertEquals(listOf(true, false, true), List(3) { volume.performClick(); looper.idle(); animation.isRunning })
        // A minute of looper time lets the speech finish, which must stop the animation.
        looper.idleFor(Duration.ofMinutes(1))
        assertFalse(animation.isRunning)
    }

    // 字体面板：A+ 放大，确定后记住偏移，新页面照偏移；取消退回未保存的改动
    @Test
    fun textSizeSheetResizesAndKeepsOffset() {
        AbstractHomeActivity.showTextSizeSet = true
        val home = home(city("London", "LON")).loaded()
        val base = home.page().findViewById<TextView>(R.id.temperature).textSize
        // text2 (A+) grows the temperature text by 1 px; button2 confirms and saves the offset of
        // 1.
        sheet().click(R.id.text2)
        assertEquals(base + 1, home.page().findViewById<TextView>(R.id.temperature).textSize)
        sheet().click(R.id.button2)
        assertEquals(1, SPUtil.getInstance().getInt("save_text_size", 0))

        AbstractHomeActivity.showTextSizeSet = true
        val again = home().loaded()
        val size = { again.page().findViewById<TextView>(R.id.temperature).textSize }
        assertEquals(base + 1, size())
        // Two A− clicks take the size from base+1 to base−1; button1 then cancels back to the
        // saved base+1 and keeps the saved offset at 1.
        repeat(2) { sheet().click(R.id.text1) }
        assertEquals(base - 1, size())
        sheet().click(R.id.button1)
        assertEquals(base + 1, size())
        assertEquals(1, AbstractHomeActivity.saveTextSizeRelative)
    }
}
