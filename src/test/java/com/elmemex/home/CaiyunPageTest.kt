package com.elmemex.home

import android.graphics.drawable.AnimationDrawable
import android.view.ViewGroup
import android.widget.ImageView
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.ui.activity.ManageCityActivity
import com.feisu.weather.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.Cities
import stubserver.StubServer
import java.time.Duration
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class CaiyunPageTest {
    private val server = StubServer.start()
    private val london = Cities.load().first { it.city == "London" }

    @Before
    fun setUp() = ManageCityActivity.showCitys.clear()

    @After
    fun tearDown() = server.stop()

    // 工作 4：实况、逐天、逐小时都来自服务器；下拉刷新再请求一次；停了服务器后缓存照样显示，失败时提示
    @Test
    fun showsReadingsDaysHoursThenCacheWithoutServer() {
        ManageCityActivity.showCitys.add(city("London", "LON"))
        val home = home().get().loaded()
        val today = london.days[1]
        assertEquals("${(london.temperature + 0.5).toInt()}", home.text(R.id.temperature))
        assertEquals("湿度 ${(london.humidity * 100).toInt()}%", home.text(R.id.humidity))
        waitUntil { home.text(R.id.todayMaxTemp).isNotEmpty() }
        assertEquals("${(today.min + 0.5).toInt()}/${(today.max + 0.5).toInt()}℃", home.text(R.id.temperatureRange))
        assertEquals(listOf("今天", "明天"), listOf(home.text(R.id.todayText), home.text(R.id.tomorrowText)))
        assertEquals("${(london.days[5].max + 0.5).toInt()}℃", home.text(R.id.week3MaxTemp))
        val hours = home.page().requireView().findViewById<ViewGroup>(R.id.hourPrediction).getChildAt(0) as ViewGroup
        waitUntil { hours.childCount == 24 }

        waitUntil { SPUtil.getInstance().getString("LON") != null }
        home.page().requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
        waitUntil { server.caiyun.served["realtime"] == 2 }

        server.stop()
        val again = home().get()
        waitUntil { again.supportFragmentManager.fragments.isNotEmpty() }
        assertEquals("${(london.temperature + 0.5).toInt()}", again.text(R.id.temperature))
        waitUntil { ShadowToast.shownToastCount() > 0 }
    }

    // 服务器不认识的地方：提示失败
    @Test
    fun unknownPlaceToastsFailure() {
        ManageCityActivity.showCitys.add(CityBean().apply { latitude = "0.0"; longitude = "0.0"; cityCode = "NOWHERE" })
        home()
        waitUntil { ShadowToast.getTextOfLatestToast()?.contains("404") == true }
    }

    // 工作 6：点喇叭念今天的天气，再点暂停，第三下接着念，念完停下
    @Test
    fun volumeSpeaksPausesResumes() {
        ManageCityActivity.showCitys.add(city("London", "LON"))
        val home = home().get().loaded()
        waitUntil { home.text(R.id.temperatureRange).isNotEmpty() }
        val volume = home.page().requireView().findViewById<ImageView>(R.id.volume)
        val animation = volume.drawable as AnimationDrawable
        val looper = shadowOf(Looper.getMainLooper())
        volume.performClick(); looper.idle()
        assertTrue(animation.isRunning)
        volume.performClick(); looper.idle()
        assertFalse(animation.isRunning)
        looper.idleFor(Duration.ofMinutes(1))
        assertFalse(animation.isRunning)
        volume.performClick(); looper.idle()
        assertTrue(animation.isRunning)
        looper.idleFor(Duration.ofMinutes(1))
        assertFalse(animation.isRunning)
        assertEquals(animation.getFrame(0), animation.current)
    }
}
