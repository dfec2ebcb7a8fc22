/*
 * Checks the weather formatting helpers with fixed inputs: Beaufort grade from km/h, compass
 * direction in 45° steps, rounded temperatures, humidity and pressure text, and day names relative
 * to today.
 */
package com.elmemex.home

import com.elmemex.weather.utils.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class WeatherUtilTest {
    // 风速公里/小时换成蒲福风级，风向取最近的 45 度
    @Test
    fun windGradeAndDirection() {
        assertEquals(listOf("0级", "3级", "12级", "17级以上"), listOf(0.5, 18.0, 120.0, 250.0).map { fengDegree(it) })
        // 350° is nearer 360 than 315, so it comes back as north, like 0°.
        assertEquals(listOf("北风", "东风", "西北风", "北风"), listOf(0.0, 100.0, 300.0, 350.0).map { fengXiang(it) })
    }

    // 四舍五入到整度，0 也是读数；湿度四舍五入到百分比；气压帕换成千帕
    @Test
    fun temperatureHumidityAndPressure() {
        assertEquals(listOf("22℃", "-4℃", "-12℃", "-1℃", "0℃"), listOf(21.5, -3.7, -12.4, -1.0, 0.0).map { wenDuToCelsius(it) })
        assertEquals("-8", wenDuToCelsius(-7.8, false))
        assertEquals("湿度 29%", humidityText(0.29))
        // 101325 Pa ÷ 1000 = 101.325, shown to one decimal as 101.3.
        assertEquals("气压 101.3kPa", pressureText(101325.0))
    }

    @Test
    fun dayNames() {
        val today = LocalDate.now()
        // Builds yesterday, today and tomorrow as yyyy-MM-dd strings, so the result does not
        // depend on the run date.
        assertEquals(listOf("昨天", "今天", "明天"), (-1L..1L).map { dateToWeek("yyyy-MM-dd", today.plusDays(it).toString()) })
    }
}
