package com.elmemex.home

import android.os.Looper
import android.widget.TextView
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.ui.activity.HomeActivity
import com.elmemex.weather.ui.fragment.WeatherFragmentNew
import com.feisu.weather.R
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.Cities
import java.time.Duration

internal fun city(name: String, code: String) = Cities.load().first { it.city == name }.let { c ->
    CityBean().also { it.city = c.city; it.county = c.county; it.latitude = "${c.latitude}"; it.longitude = "${c.longitude}"; it.cityCode = code }
}

/** 让主线程跑到条件成立（网络回调在别的线程，经主线程 Handler 回来） */
internal fun waitUntil(cond: () -> Boolean) {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (cond()) return
        Thread.sleep(20)
    }
    fail("timed out")
}

internal fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup()

internal fun HomeActivity.page() = supportFragmentManager.fragments.filterIsInstance<WeatherFragmentNew>().first()

internal fun HomeActivity.text(id: Int) = page().requireView().findViewById<TextView>(id).text.toString()

/** 等当前城市页显示出气温 */
internal fun HomeActivity.loaded(): HomeActivity = apply {
    waitUntil { supportFragmentManager.fragments.isNotEmpty() && text(R.id.temperature).isNotEmpty() }
}
