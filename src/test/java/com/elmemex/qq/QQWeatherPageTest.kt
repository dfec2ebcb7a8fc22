/*
 * Tests the QQ weather page and its request functions against StubServer, under a zh-CN
 * configuration and the China default locale. The page test opens HomeActivity with one Beijing
 * city and checks the readings, eight forecast days, 48 hourly columns and the indices. It then
 * points the stub at an edited cities file through the stub.cities property, refreshes, and
 * reopens without a server to show the cache. The other tests call the request functions and
 * QQWeatherViewModel directly inside runBlocking.
 */
package com.elmemex.qq

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.elmemex.weather.R
import com.elmemex.weather.api.QQWeatherViewModel
import com.elmemex.weather.api.getWeatherAirRequest
import com.elmemex.weather.api.getWeatherRequest
import com.elmemex.weather.api.queryCityRequest
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.ui.activity.HomeActivity
import com.elmemex.weather.ui.activity.ManageCityActivity
import com.elmemex.weather.view.HourlyView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.Cities
import stubserver.StubServer
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.time.LocalDate
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN")
class QQWeatherPageTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        Locale.setDefault(Locale.CHINA)
        server = StubServer.start()
    }

    @After
    fun tearDown() {
        // runCatching because the page test stops the server itself before tearDown runs.
        runCatching { server.stop() }
        System.clearProperty("stub.cities")
    }

    /**
     * Polls for up to 15 s of real time, advancing looper time 100 ms and sleeping 20 ms each
     * round; check throws with the label on timeout.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun openHome(): Activity {
        ManageCityActivity.showCitys.clear()
        // showCitys is cleared first so the page opens with exactly this city; province, city and
        // county are what the QQ page looks up.
        ManageCityActivity.showCitys.add(CityBean().apply {
            province = "北京市"; city = "北京市"; county = "东城区"; cityCode = "101010101"
        })
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    @Test
    fun qqPageShowsWeatherRefreshesAndKeepsCache() {
        val home = openHome()
        waitFor("realtime") { home.text(R.id.temperature) == "3" }
        assertEquals("晴", home.text(R.id.weatherPhenomena))
        assertEquals("-3/6℃", home.text(R.id.temperatureRange))
        assertEquals("30%", home.text(R.id.humidity))
        assertEquals("气压：102300pa", home.text(R.id.pressure))
        assertEquals("风力风向:2级、西北风", home.text(R.id.windPowerDirection))
        assertEquals("空气质量:良", home.text(R.id.airQuality))
        assertEquals("阴 -5-4", home.text(R.id.tomorrow))
        // 8 days: yesterday .. today + 6
        val today = LocalDate.now()
        assertEquals(today.minusDays(1).toString(), home.text(R.id.yesterdayDate))
        assertEquals(home.getString(R.string.yesterday), home.text(R.id.yesterday))
        assertEquals(home.getString(R.string.today), home.text(R.id.todayText))
        assertEquals("-6", home.text(R.id.yesterdayMinTemp))
        assertEquals(today.plusDays(6).toString(), home.text(R.id.week5Date))
        assertEquals("4", home.text(R.id.week5MaxTemp))
        assertEquals("小雪", home.text(R.id.week5Sky))
        assertEquals("2级", home.text(R.id.todayWindGrade))
        // hourly
        val hours = home.findViewById<HourlyView>(R.id.hourPrediction).getChildAt(0) as ViewGroup
        // 48 hourly columns are expected from the stub's hourly data.
        assertEquals(48, hours.childCount)
        // indices
        assertEquals(listOf("弱", "冷", "适宜", "少发"),
            listOf(R.id.ultravioletState, R.id.comfortState, R.id.carWashState, R.id.coldState).map { home.text(it) })

        // refresh reloads: the readings change on the server
        val cities = Cities.load().onEach { if (it.county == "东城区") it.temperature = 12.0 }
        // The property is set while the server runs, so the refresh must see the edited reading of
        // 12 through the file the stub reads.
        val file = File.createTempFile("cities", ".json").apply { deleteOnExit(); writeText(StubServer.GSON.toJson(cities)) }
        System.setProperty("stub.cities", file.path)
        home.findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
        waitFor("refresh") { home.text(R.id.temperature) == "12" }

        // the cache shows the page without a server
        server.stop()
        val again = openHome()
        assertEquals("12", again.text(R.id.temperature))
        assertEquals(today.plusDays(6).toString(), again.text(R.id.week5Date))
        // Two seconds of looper time with no server must not replace the cached reading with empty
        // values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("12", again.text(R.id.temperature))
    }

    @Test
    fun requestFunctionsAnswerFailureOnErrors() = runBlocking {
        // Binds a free port and closes it at once, so requests to it are refused and take the
        // failure path.
        val port = ServerSocket(0).use { it.localPort }
        val closed = "http://127.0.0.1:$port/qq/city/like?city=x"
        val request = Request.Builder().url(closed).build()
        assertTrue(getWeatherRequest(request, closed).isFailure)
        assertTrue(getWeatherAirRequest(request, closed).isFailure)
        assertTrue(queryCityRequest(request, closed).isFailure)
        // an unknown place: the server answers an error
        val unknown = "${server.base}/qq/weather/common?source=pc&weather_type=observe&province=火星&city=火星"
        // An unknown province gets an error answer from the stub, which must also come back as a
        // failure.
        assertTrue(getWeatherRequest(Request.Builder().url(unknown).build(), unknown).isFailure)
    }

    @Test
    fun dataIsCachedPerPlaceAndUnknownPlaceGetsNone() = runBlocking {
        // init() fetches and caches Beijing's data; a new model for the same place must then find
        // it through initCacheData().
        QQWeatherViewModel("北京市", "北京市", "东城区").init()
        val cached = QQWeatherViewModel("北京市", "北京市", "东城区")
        assertNotNull(cached.initCacheData())
        assertEquals("3", cached.adapterData.degree)
        assertEquals(48, cached.oriData?.data?.fieldForecast1H?.size)
        // The cache is kept per place, so another city finds nothing.
        assertNull(QQWeatherViewModel("上海市", "上海市", "黄浦区").initCacheData())
        val mars = QQWeatherViewModel("火星", "火星", null)
        // An unknown place with a null county leaves both raw and adapter data null and caches
        // nothing.
        mars.init()
        assertNull(mars.oriData)
        assertNull(mars.adapterData.degree)
        assertNull(mars.initCacheData())
    }
}
