/*
 * Drives ManageCityActivity under Robolectric, with cities seeded into the static showCitys list
 * and rows read through rows(). The one test runs in a fixed order: first the list, then the add
 * button starting ChooseCityActivity, then a stop/restart cycle that should pick up a city added
 * meanwhile, and last a tapped row starting HomeActivity with its index.
 */
package com.elmemex.city

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.ui.activity.ChooseCityActivity
import com.elmemex.weather.ui.activity.HomeActivity
import com.elmemex.weather.ui.activity.ManageCityActivity
import com.feisu.weather.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ManageCityTest {
    /**
     * Only county and city are set. The test expects "东城区 北京市" for a row where the two differ and
     * just "London" where they are equal.
     */
    private fun city(county: String, city: String) = CityBean().also { it.county = county; it.city = city }

    // 列出城市；添加去选城市，回来时列出首页新加的城市；点一个城市回首页显示它
    @Test
    fun listsAddsAndOpensHomeAtTheTappedCity() {
        // showCitys is static and outlives each test, so it is cleared first; cities left over
        // from elsewhere would shift every expected row.
        ManageCityActivity.showCitys.apply { clear(); add(city("东城区", "北京市")); add(city("London", "London")) }
        val controller = Robolectric.buildActivity(ManageCityActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.requireViewById<RecyclerView>(R.id.cityList)
        assertEquals(listOf("东城区 北京市", "London"), list.rows().map { it.text.toString() })

        activity.requireViewById<View>(R.id.addCity).performClick()
        assertEquals(ChooseCityActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Pausing, stopping and then restarting plays the return from ChooseCityActivity, so the
        // city added in between must appear as the third row (index 2).
        controller.pause().stop()
        ManageCityActivity.showCitys.add(city("西湖区", "杭州市"))
        controller.restart().resume()
        val rows = list.rows()
        assertEquals("西湖区 杭州市", rows[2].text.toString())

        // Row 1 is London. The intent must carry "index" = 1; the default of -1 would mean the
        // extra was missing.
        rows[1].performClick()
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name to 1, home.component?.className to home.getIntExtra("index", -1))
        assertTrue(activity.isFinishing)
    }
}
