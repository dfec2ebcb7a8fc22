/*
 * Tests ChooseCityActivity: searching by name, hot cities, locating the current city, and the two
 * CSV tables behind them. A chosen city is posted on EventBus as an EventBusMsg whose data is a
 * CityBean; the registered Posted collects it, and the activity then finishes. Tests with the
 * zh-rCN qualifier use the domestic table and hot cities, the others the global table.
 * GeocoderShadow turns any location into one fixed address.
 */
package com.elmemex.city

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.DialogInterface
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.weather.base.HOT_CITY
import com.elmemex.weather.base.LOCATION_CODE
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.bean.CityDataBean
import com.elmemex.weather.ui.activity.ChooseCityActivity
import com.elmemex.weather.utils.EventBusMsg
import com.elmemex.weather.utils.readCsv
import com.feisu.weather.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChooseCityTest {
    class Posted {
        val cities = mutableListOf<CityBean>()
        /**
         * Each posted message is added in order, so tests can assert that exactly one city was
         * posted.
         */
        @Subscribe fun onMsg(msg: EventBusMsg) { cities += msg.data as CityBean }
    }

    @Implements(Geocoder::class)
    class GeocoderShadow {
        /**
         * Ignores the coordinates and the maximum and always answers the same single address.
         */
        @Implementation fun getFromLocation(lat: Double, lon: Double, max: Int) = listOf(Address(null).apply {
            adminArea = "浙江省"; locality = "杭州市"; subLocality = "西湖区"
        })
    }

    private val posted = Posted()
    /**
     * Unregistering after each test keeps the default EventBus from holding the previous test's
     * collector.
     */
    @Before fun register() = EventBus.getDefault().register(posted)
    @After fun unregister() = EventBus.getDefault().unregister(posted)

    private fun start() = Robolectric.buildActivity(ChooseCityActivity::class.java).setup().get()
    private fun ChooseCityActivity.results() = requireViewById<RecyclerView>(R.id.searchResultView).rows()
    private fun ChooseCityActivity.visibility(id: Int) = requireViewById<View>(id).visibility
    /**
     * Results are read straight after setText with no looper idle, so the filtering happens within
     * the text change itself.
     */
    private fun ChooseCityActivity.search(text: String): List<String> {
        requireViewById<EditText>(R.id.textSearch).setText(text)
        return results().map { it.text.toString() }
    }

    /**
     * Taps the location text and accepts an explanation dialog if one is showing. It then checks
     * that request code 11 was asked and answers it as granted.
     */
    private fun ChooseCityActivity.locate(): TextView {
        requireViewById<TextView>(R.id.locationCity).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog?)?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val asked = shadowOf(this).lastRequestedPermission
        assertEquals(11, asked.requestCode)
        shadowOf(getApplication()).grantPermissions(*asked.requestedPermissions)
        // An IntArray of zeros marks every permission PERMISSION_GRANTED, which is 0.
        onRequestPermissionsResult(11, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        val text = requireViewById<TextView>(R.id.locationCity)
        // Up to 100 rounds: while the text still shows the city_location placeholder it sleeps 20
        // ms, and every round idles the looper, giving the locating about 2 s.
        repeat(100) { if (text.text == getString(R.string.city_location)) Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        return text
    }

    // 输入城市名列出匹配的城市，点一个就发出 addCity 并关闭
    @Test @Config(qualifiers = "zh-rCN")
    fun searchThenTapPostsThatCity() {
        val activity = start()
        // Two rows, each showing county, city and province, in table order.
        assertEquals(listOf("西湖区 杭州市 浙江省", "上城区 杭州市 浙江省"), activity.search("杭州"))
        // The hot-city list is hidden while results are shown.
        assertEquals(View.GONE, activity.visibility(R.id.hotCity))
        activity.results()[0].performClick()
        val city = posted.cities.single()
        // Longitude and latitude are compared as strings.
        assertEquals(listOf("CN330106", "杭州市", "浙江省", "西湖区", "浙江省杭州市西湖区", "120.13", "30.26"),
            listOf(city.cityCode, city.city, city.province, city.county, city.address, city.longitude, city.latitude))
        assertTrue(activity.isFinishing)
    }

    @Test @Config(qualifiers = "zh-rCN")
    fun hotCityPostsItsCity() {
        val activity = start()
        val hot = activity.requireViewById<RecyclerView>(R.id.hotCity).rows()
        // The shown hot cities match HOT_CITY in order.
        assertEquals(HOT_CITY, hot.map { it.text.toString() })
        hot.first { it.text == "深圳" }.performClick()
        assertEquals("福田区", posted.cities.single().county)
        assertTrue(activity.isFinishing)
    }

    // 定位：未授权时先说明再申请（请求码 11）；定位到的城市显示出来，再点就加上它
    @Test @Config(qualifiers = "zh-rCN", shadows = [GeocoderShadow::class])
    fun locatedCityIsShownThenPosted() {
        // The network provider's last known location is the only fix, and the shadowed geocoder
        // turns it into the fixed address.
        shadowOf(getApplication().getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 30.26; longitude = 120.13 })
        val activity = start()
        activity.locate().apply { assertEquals("杭州市", text) }.performClick()
        val city = posted.cities.single()
        // A located city carries LOCATION_CODE instead of a table code, and its latitude comes
        // from the fix as 30.26.
        assertEquals(listOf(LOCATION_CODE, "浙江省", "西湖区", "30.26"), listOf(city.cityCode, city.province, city.county, city.latitude))
    }

    // 已授权时不再说明，直接申请；没有位置就定位失败
    @Test
    fun locateWithoutAFixFails() {
        // With both permissions already granted there is no explanation dialog. With no last known
        // location the text turns to the failure message.
        shadowOf(getApplication()).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        val activity = start()
        assertEquals("定位失败，点击重试", activity.locate().text)
        assertNull(ShadowDialog.getLatestDialog())
    }

    // 省、市、区县任一包含就算匹配；新搜索替换旧结果；清空后回到热门城市
    @Test @Config(qualifiers = "zh-rCN")
    fun searchMatchesProvinceCityOrCounty() {
        val activity = start()
        // substringBefore keeps each row's first word, the county; all four rows come from the
        // matching province.
        assertEquals(listOf("越秀区", "天河区", "福田区", "南山区"), activity.search("广东").map { it.substringBefore(" ") })
        // The same name matches counties in two cities, and the new search replaces the earlier
        // rows.
        assertEquals(listOf("朝阳区 北京市", "朝阳区 长春市 吉林省"), activity.search("朝阳"))
        // Clearing hides the results and the delete icon and brings back the hot cities.
        activity.requireViewById<View>(R.id.deleteIcon).performClick()
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE),
            listOf(R.id.searchResultView, R.id.deleteIcon, R.id.hotCity).map { activity.visibility(it) })
    }

    // 其他语言搜全球城市表、没有热门城市；没有网络时提示，不加城市
    @Test
    fun otherLanguagesSearchTheGlobalTableAndNeedNetwork() {
        val activity = start()
        assertEquals(View.GONE, activity.visibility(R.id.hotCity))
        // With no active network, the tap is refused with a toast and nothing is posted.
        shadowOf(getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Without the zh-rCN qualifier the global table is searched, and each row shows city and
        // region.
        assertEquals(listOf("Los Angeles California", "San Francisco California"), activity.search("California"))
        activity.results()[1].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("没有网络，添加城市失败", ShadowToast.getTextOfLatestToast())
        assertTrue(posted.cities.isEmpty())
    }

    // 两张表每行都读得出（短行会截断读取），每个热门城市都在国内表里（否则点了不加城市）
    @Test
    fun tablesReadWholeAndHoldEveryHotCity() {
        val domestic = readCsv(getApplication().assets.open("cityidloc-20180625.csv")).map { it as CityDataBean }
        // The expected counts, 42 domestic rows and 35 global rows, fix how many rows each table
        // yields.
        assertEquals(42 to 35, domestic.size to readCsv(getApplication().assets.open("globalcities.csv")).size)
        // Each hot city name must be a substring of some domestic city field; the name itself is
        // the assertion message.
        HOT_CITY.forEach { name -> assertTrue("$name", domestic.any { it.city!!.contains(name as String) }) }
    }
}
