/*
 * Tests the floating weather ball, run by the FloatBallControl and FloatBallManager singletons and
 * switched from DesktopZSActivity, with Robolectric shadows setting overlay permission,
 * usage-stats access and window tracking. Each test flips switches, moves the page between
 * background and foreground through its controller, and reads the overlay through shown(), which
 * searches every view attached to the singleton's window manager. Weather comes from JSON written
 * to SPUtil under the city code in @Before, or, in the Chinese-locale test, from StubServer,
 * because that city's code does not match the cached key. @After resets both switches and
 * showCitys, since singletons and static lists outlive a test.
 */
package com.elmemex.float

import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.R
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.manager.FloatBallControl
import com.elmemex.weather.manager.FloatBallManager
import com.elmemex.weather.ui.activity.DesktopZSActivity
import com.elmemex.weather.ui.activity.HomeActivity
import com.elmemex.weather.ui.activity.ManageCityActivity
import com.elmemex.weather.utils.codeToWeatherString
import com.elmemex.weather.utils.fengXiang
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import stubserver.Cities
import stubserver.StubServer
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class FloatBallTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun cacheCityWeather() {
        // 悬浮球单例在整个进程里只建一次窗口管理器;Robolectric 每个测试换一个 WindowManagerGlobal,这里换回单例用的那个
        val wm = FloatBallControl.instance.context.getSystemService(Context.WINDOW_SERVICE)
        ReflectionHelpers.setStaticField(Class.forName("android.view.WindowManagerGlobal"), "sDefaultWindowManager", ReflectionHelpers.getField<Any>(wm, "mGlobal"))
        ManageCityActivity.showCitys.clear()
        // This city code is also the SPUtil key written next, so the ball finds its weather
        // without a request. The JSON's 21.5, RAIN and direction 90.0 are exactly what the
        // background test reads back.
        ManageCityActivity.showCitys.add(CityBean().apply { city = "杭州"; cityCode = "101210101" })
        SPUtil.getInstance().putString("101210101",
            """{"realTimeBean":{"result":{"temperature":21.5,"skycon":"RAIN","wind":{"speed":10.0,"direction":90.0}}}}""")
    }

    @After
    fun switchOff() {
        // Both flags live on the process-wide manager, so leaving either on would carry ball
        // behavior into the next test.
        FloatBallManager.instance.floatBallSwitch = false
        FloatBallManager.instance.userAccessSwitch = false
        ManageCityActivity.showCitys.clear()
    }

    /** 悬浮窗里(球或面板)的某个 TextView,没显示时为 null */
    private fun shown(id: Int): TextView? =
        Shadow.extract<ShadowWindowManagerImpl>(FloatBallControl.instance.context.getSystemService(Context.WINDOW_SERVICE))
            .views.mapNotNull { it.findViewById<TextView>(id) }.firstOrNull()

    /**
     * A down at 0 ms and an up at 10 ms on the same point (5,5) makes a press with no movement,
     * which the ball is expected to treat as a click rather than a drag. Idling the looper then
     * lets window adds and removes posted by the click finish.
     */
    private fun tap(v: View) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setup() creates, starts and resumes the page, so every test begins with it in the
     * foreground, where no ball is shown.
     */
    private fun desktop(): ActivityController<DesktopZSActivity> = Robolectric.buildActivity(DesktopZSActivity::class.java).setup()

    @Test
    fun backgroundShowsBallPanelGoesHomeAndCloses() {
        // With overlay permission granted, turning the switch on starts no settings screen, and
        // the ball stays hidden until the page leaves the foreground.
        ShadowSettings.setCanDrawOverlays(true)
        val page = desktop()
        page.get().findViewById<Switch>(R.id.switchFloatBall).performClick()
        assertNull(shadowOf(app).nextStartedActivity)   // 有权限时不去设置页
        assertNull(shown(R.id.gWendu_g1))

        page.pause().stop()                              // 退到后台
        // In this mode, without usage access, the ball appears as soon as the page stops, so no
        // polling wait is needed.
        assertEquals("21.5", shown(R.id.gWendu_g1)?.text.toString())
        assertEquals(app.getString(R.string.RAIN), shown(R.id.gWeather_g1)?.text.toString())

        tap(shown(R.id.gWendu_g1)!!.rootView)            // 点球:球收起,面板打开
        assertNull(shown(R.id.gWendu_g1))
        assertEquals("杭州", shown(R.id.local)?.text.toString())
        assertEquals("21.5", shown(R.id.wenDu)?.text.toString())
        assertEquals(app.getString(R.string.RAIN), shown(R.id.weatherDes)?.text.toString())
        // Wind direction 90.0 from the cached JSON must turn into the string resource named _90_0.
        assertEquals(app.getString(R.string._90_0), shown(R.id.windDirection)?.text.toString())

        shown(R.id.local)!!.rootView.findViewById<View>(R.id.closeBtn).performClick()
        assertNull(shown(R.id.local))                    // 关闭面板,球回来
        assertNotNull(shown(R.id.gWendu_g1))

        tap(shown(R.id.gWendu_g1)!!.rootView)
        // gotoHome must both start HomeActivity and remove the panel; the looper idle lets the
        // removal run.
        shown(R.id.local)!!.rootView.findViewById<View>(R.id.gotoHome).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertNull(shown(R.id.local))

        page.start()                                     // 回到前台:球收起
        shadowOf(Looper.getMainLooper()).idle()          // 窗口移除在主线程上收尾
        assertNull(shown(R.id.gWendu_g1))
    }

    @Test
    fun usageAccessModeShowsBallOnlyOverLauncher() {
        ShadowSettings.setCanDrawOverlays(true)
        // Marking usage-stats access as allowed switches the ball to showing only when the topmost
        // app is the launcher, as read from ShadowUsageStatsManager events.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        val usage: ShadowUsageStatsManager = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // An event 130 s ago puts another app's package in front, so the first background check
        // must show nothing.
        usage.addEvent("com.tencent.mm", System.currentTimeMillis() - 130_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
        val page = desktop()
        page.get().findViewById<Switch>(R.id.switchFloatBall).performClick()
        page.get().findViewById<Switch>(R.id.switchUserAccess).performClick()
        assertNull(shadowOf(app).nextStartedActivity)

        page.pause().stop()
        assertNull(waitFor { shown(R.id.gWendu_g1) })     // 顶层是别的应用:不显示
        // This launcher event, 65 s ago, is newer than the other app's at 130 s, so the launcher
        // becomes the topmost app.
        usage.addEvent("com.android.launcher3", System.currentTimeMillis() - 65_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
        assertNotNull(waitFor { shown(R.id.gWendu_g1) })  // 一分多钟前回到桌面,一直停在桌面:显示
        tap(shown(R.id.gWendu_g1)!!.rootView)            // 点开面板再关上,轮询接着跑
        shown(R.id.local)!!.rootView.findViewById<View>(R.id.closeBtn).performClick()
        usage.addEvent("com.tencent.mm", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND)
        // waitFor stops only on a non-null value, so Unit.takeIf turns "ball gone" into one. A
        // null result still means the ball never went away.
        assertNotNull(waitFor { Unit.takeIf { shown(R.id.gWendu_g1) == null } })  // 又到了别的应用:球收起

        page.start()                                     // 前台:轮询停止,球收起
        // Sleeping 900 ms, longer than the 800 ms poll period, lets any poll already running
        // finish before the final check.
        Thread.sleep(900)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shown(R.id.gWendu_g1))
    }

    /** 轮询线程每 800ms 查一次顶层应用,这里最多等 3 秒 */
    private fun <T> waitFor(get: () -> T?): T? {
        // Advances looper time 600 ms first, then makes up to 30 rounds of a real 100 ms sleep
        // plus an idle, about 3 s in all. Real sleeps are needed because polling runs on its own
        // thread. Returns null on timeout, which is why assertNull(waitFor { ... }) waits the full
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
        }
        return null
    }

    // 中文首页是腾讯天气页,不写彩云缓存:浮球自己向彩云要第一个城市的天气
    @Test
    fun chineseUserBallAsksCaiyunWithoutCache() {
        val server = StubServer.start()
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
        // The expected temperature, skycon and wind direction all come from the same fixture the
        // stub server answers with.
        val hz = Cities.load().first { it.city == "杭州市" }
        // Replaces the @Before city with real coordinates and a code unlike the SPUtil key
        // "101210101", so the ball must fetch this city's weather itself.
        ManageCityActivity.showCitys[0] = CityBean().apply { city = hz.city; latitude = "${hz.latitude}"; longitude = "${hz.longitude}"; cityCode = "CN101210101" }
        ShadowSettings.setCanDrawOverlays(true)
        val page = desktop()
        page.get().findViewById<Switch>(R.id.switchFloatBall).performClick()
        page.pause().stop()
        val sky = app.getString(codeToWeatherString(hz.skycon))
        // The text is compared, not just found, because the ball may show before the fetched
        // reading arrives.
        assertNotNull(waitFor { shown(R.id.gWendu_g1)?.takeIf { it.text.toString() == "${hz.temperature}" } })
        assertEquals(sky, shown(R.id.gWeather_g1)?.text.toString())
        tap(shown(R.id.gWendu_g1)!!.rootView)
        assertEquals(listOf(hz.city, "${hz.temperature}", sky, fengXiang(hz.windDirection)),
            listOf(R.id.local, R.id.wenDu, R.id.weatherDes, R.id.windDirection).map { shown(it)?.text.toString() })
        shown(R.id.local)!!.rootView.findViewById<View>(R.id.closeBtn).performClick()
        page.start()
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
        Locale.setDefault(Locale.US)
    }

    @Test
    fun switchWithoutPermissionOpensSettings() {
        // With both permissions refused, each switch opens its settings screen, yet both flags are
        // still expected to read on afterwards.
        ShadowSettings.setCanDrawOverlays(false)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        val page = desktop().get()
        page.findViewById<Switch>(R.id.switchFloatBall).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        page.findViewById<Switch>(R.id.switchUserAccess).performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals(true, FloatBallManager.instance.floatBallSwitch && FloatBallManager.instance.userAccessSwitch)
    }
}
