package com.elmemex.home

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.ui.AbstractHomeActivity
import com.elmemex.weather.ui.activity.ChooseCityActivity
import com.elmemex.weather.ui.activity.ManageCityActivity
import com.elmemex.weather.ui.activity.SettingActivity
import com.elmemex.weather.ui.fragment.WeatherFragmentNew2
import com.elmemex.weather.utils.EventBusMsg
import com.elmemex.weather.utils.MsgType
import com.feisu.weather.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val server = StubServer.start()

    @Before
    fun setUp() {
        ManageCityActivity.showCitys.clear()
        AbstractHomeActivity.saveTextSizeRelative = 0
    }

    private fun Dialog.click(id: Int) = findViewById<View>(id)!!.performClick()

    private fun sheet() = ShadowDialog.getShownDialogs().filterIsInstance<BottomSheetDialog>().last()

    @After
    fun tearDown() {
        server.stop()
        Locale.setDefault(Locale.US)
    }

    // 工作 3：有一个城市时首页显示它的天气页和按天气换的背景；addCity 加城市、保存并翻到它；城市名和设置各开一页
    @Test
    fun showsCityPageAddsCityAndOpensPages() {
        ManageCityActivity.showCitys.add(city("London", "LON"))
        val home = home().get().loaded()
        val name = home.findViewById<TextView>(R.id.cityName)
        assertEquals("London", name.text.toString())
        assertEquals(ContextCompat.getColor(home, R.color.home_sky_rain), (home.findViewById<View>(R.id.homeRoot).background as ColorDrawable).color)

        EventBus.getDefault().post(EventBusMsg().apply { type = MsgType.addCity; data = city("Tokyo", "TYO") })
        waitUntil { home.findViewById<ViewPager>(R.id.viewPager).currentItem == 1 }
        assertEquals("Tokyo", name.text.toString())
        assertEquals(listOf("London", "Tokyo"), ManageCityActivity.showCitys.map { it.city })
        assertTrue(SPUtil.getInstance().getString("show_citys")!!.contains("Tokyo"))

        name.performClick()
        assertEquals(ManageCityActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        home.findViewById<View>(R.id.setting).performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun noCityOpensChooseCity() {
        val home = home().get()
        assertEquals(ChooseCityActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    // 中文时用腾讯天气的页面
    @Test
    fun chineseUsesQQPage() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
        ManageCityActivity.showCitys.add(city("北京市", "CN101010100"))
        val home = home().get()
        waitUntil { home.supportFragmentManager.fragments.isNotEmpty() }
        assertTrue(home.supportFragmentManager.fragments[0] is WeatherFragmentNew2)
    }

    // 字体面板：A+ 放大页面文字，确定后记住偏移，新页面照偏移显示；取消退回未保存的改动
    @Test
    fun textSizeSheetResizesAndKeepsOffset() {
        ManageCityActivity.showCitys.add(city("London", "LON"))
        AbstractHomeActivity.showTextSizeSet = true
        val home = home().get().loaded()
        val size = { home.page().requireView().findViewById<TextView>(R.id.temperature).textSize }
        val base = size()
        val sheet = sheet()
        assertTrue(sheet.isShowing)
        sheet.click(R.id.text2)
        assertEquals(base + 1, size())
        sheet.click(R.id.button2)
        assertEquals(1, SPUtil.getInstance().getInt("save_text_size", 0))

        val again = home().get().loaded()
        assertEquals(base + 1, again.page().requireView().findViewById<TextView>(R.id.temperature).textSize)

        AbstractHomeActivity.showTextSizeSet = true
        home().get().loaded().let {
            val s = sheet()
            val now = { it.page().requireView().findViewById<TextView>(R.id.temperature).textSize }
            s.click(R.id.text1)
            s.click(R.id.text1)
            assertEquals(base - 1, now())
            s.click(R.id.button1)
            assertEquals(base + 1, now())
            assertEquals(1, AbstractHomeActivity.saveTextSizeRelative)
        }
    }
}
