/*
 * Builds a scrollable row of hour columns in code. The scroll view holds one horizontal
 * LinearLayout, and each addHour appends a column with the time, an icon or sky text, and the
 * temperature. Callers must call cleanHourlyData before refilling, or new columns are added after
 * the old ones. The two fill methods differ only in list element type, so one carries its own JVM
 * name to avoid a signature clash.
 */
package com.elmemex.weather.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elmemex.weather.api.Forecast1h
import com.elmemex.weather.bean.HourlyBean
import com.elmemex.weather.utils.codeToWeatherImageId
import com.elmemex.weather.utils.wenDuToCelsius

/**
 * 逐小时预报：横向滚动，每小时一列（时间、天气、温度）
 */
class HourlyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalScrollView(context, attrs) {

    private val hours = LinearLayout(context).also { addView(it) }
    /**
     * 12dp in pixels, used as side padding and, doubled, as the icon size; at density 3 that is
     * 36px padding and a 72px icon.
     */
    private val space = (12 * resources.displayMetrics.density).toInt()

    fun cleanHourlyData() = hours.removeAllViews()

    /** 腾讯天气的逐小时数据，update_time 形如 20201217170000 */
    fun addAllHourlyData(list: List<Forecast1h>) = list.forEach {
        // Example: "20201217170000" becomes "170000" after drop 8, "1700" after take 4, then
        // chunks "17" and "00" joined as "17:00".
        addHour(it.update_time?.drop(8)?.take(4)?.chunked(2)?.joinToString(":"), it.weather, null, "${it.degree}°")
    }

    /** 彩云天气的逐小时数据，dateTime 形如 2020-12-17T17:00+08:00 */
    @JvmName("addAllHourlyBeans")
    fun addAllHourlyData(list: List<HourlyBean>) = list.forEach {
        // Example: "2020-12-17T17:00+08:00" becomes "17:00+08:00" after the T, and take 5 leaves
        // "17:00"; a missing temperature is drawn as 0.0.
        addHour(it.dateTime?.substringAfter("T")?.take(5), null, codeToWeatherImageId(it.sky), wenDuToCelsius(it.temperature ?: 0.0))
    }

    private fun addHour(time: String?, sky: String?, icon: Int?, temperature: String) {
        hours.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(space, 0, space, 0)
            addView(text(time))
            if (icon != null) addView(ImageView(context).apply { setImageResource(icon) }, LinearLayout.LayoutParams(space * 2, space * 2))
            else addView(text(sky))
            addView(text(temperature))
        })
    }

    private fun text(s: String?) = TextView(context).apply {
        text = s
        setTextColor(Color.WHITE)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }
}
