/*
 * Turns raw weather values into display text, colors and images: it reads city rows from CSV, maps
 * sky codes to string, color and mipmap resources, grades AQI, names a date relative to now, and
 * formats temperature, humidity, pressure and wind. Several helpers read strings through
 * WeatherApplication.application.resources, so the application must be set up before they run.
 * Wind text is built in two parts: fengDegree turns speed into a grade, and a nearest-heading
 * search picks a 45-degree direction that fengXiang_ names.
 */
package com.elmemex.weather.utils

import com.elmemex.base.util.DateUtils
import com.elmemex.weather.R
import com.elmemex.weather.WeatherApplication
import com.elmemex.weather.bean.CityDataBean
import com.elmemex.weather.ui.activity.Language
import com.elmemex.weather.ui.activity.language
import java.io.File
import java.io.InputStream
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Scanner
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Shared one-decimal formatter, used only by pressureText.
 */
private val df = DecimalFormat("0.0")
/**
 * Skips the first line as a header and builds one CityDataBean from the first seven
 * comma-separated fields of each later row. A missing file or a short row is caught, so the rows
 * read before the failure are still returned, possibly none.
 */
fun readCsv(path: String): ArrayList<CityDataBean> {
	val dataList = arrayListOf<CityDataBean>()
	try {
		val inputStream = File(path).inputStream()
		// use closes the scanner and its file however reading ends.
		Scanner(inputStream, "UTF-8").use { scanner ->
			scanner.nextLine()
			while (scanner.hasNextLine()) {
				val nextLine = scanner.nextLine()
				val split = nextLine.split(",")
				dataList.add(CityDataBean(split[0], split[1], split[2], split[3], split[4], split[5], split[6]))
			}
		}
	} catch (e: Exception) {
		e.printStackTrace()
	}
	return dataList
}

/**
 * Same header skip and seven-field parse as the path version, but reads the given stream with the
 * scanner's default charset and returns the rows typed as Any.
 */
fun readCsv(input: InputStream): ArrayList<Any> {
	val dataList = arrayListOf<Any>()
	try {
		val scanner = Scanner(input)
		scanner.nextLine()
		while (scanner.hasNextLine()) {
			val nextLine = scanner.nextLine()
			val split = nextLine.split(",")
			dataList.add(CityDataBean(split[0], split[1], split[2], split[3], split[4], split[5], split[6]))
		}
	} catch (e: Exception) {
		e.printStackTrace()
	}
	return dataList
}

/**
 * Outside zh_CN the number itself is returned, and Kotlin renders null as "null". Each band's
 * upper bound is exclusive, so 99 is good, 100 is mild pollution and anything from 300 up is
 * serious.
 */
fun aqiToDegree(kongQiAqi: Int?) = if (language != Language.zh_CN) kongQiAqi.toString()
else WeatherApplication.application.resources.getString(
		when {
			kongQiAqi != null && kongQiAqi < 50 -> R.string.excellent
			kongQiAqi != null && kongQiAqi < 100 -> R.string.good
			kongQiAqi != null && kongQiAqi < 150 -> R.string.mildPollution
			kongQiAqi != null && kongQiAqi < 200 -> R.string.moderatePollution
			kongQiAqi != null && kongQiAqi < 300 -> R.string.heavyPollution
			kongQiAqi != null -> R.string.seriousPollution
			else -> R.string.NULL
		}
)

/**
 * Returns a string resource id, not text; an unknown or null code gives R.string.NULL.
 */
fun codeToWeatherString(skycon: String?) = when (skycon) {
	"HAZE" -> R.string.HAZE
	"RAIN" -> R.string.RAIN
	"SNOW" -> R.string.SNOW
	"WIND" -> R.string.WIND
	"PARTLY_CLOUDY_DAY" -> R.string.PARTLY_CLOUDY_DAY
	"PARTLY_CLOUDY_NIGHT" -> R.string.PARTLY_CLOUDY_NIGHT
	"CLEAR_DAY" -> R.string.CLEAR_DAY
	"CLEAR_NIGHT" -> R.string.CLEAR_NIGHT
	"CLOUDY" -> R.string.CLOUDY
	else -> R.string.NULL
}

/**
 * Unknown or null codes give null, so callers must handle a missing color.
 */
fun skyToTextColor(skycon: String?) = when (skycon) {
	"HAZE" -> R.color.smog_night_text
	"RAIN" -> R.color.rain_day_text
	"SNOW" -> R.color.snow_day_text
	"WIND" -> R.color.gale_day_text
	"PARTLY_CLOUDY_DAY" -> R.color.cloudy_day_text
	"PARTLY_CLOUDY_NIGHT" -> R.color.cloudy_night_text
	"CLEAR_DAY" -> R.color.sun_day_text
	"CLEAR_NIGHT" -> R.color.sun_night_text
	"CLOUDY" -> R.color.overcast_day_text
	else -> null
}

fun codeToWeatherImageId(skycon: String?) = when (skycon) {
	"HAZE" -> R.mipmap.haze
	"RAIN" -> R.mipmap.rain
	"SNOW" -> R.mipmap.snow
	"WIND" -> R.mipmap.wind
	"PARTLY_CLOUDY_DAY" -> R.mipmap.pratly_cloudy
	"PARTLY_CLOUDY_NIGHT" -> R.mipmap.pratly_cloudy
	"CLEAR_DAY" -> R.mipmap.clear_day
	"CLEAR_NIGHT" -> R.mipmap.clear_night
	"CLOUDY" -> R.mipmap.cloudy
	else -> R.mipmap.ic_launcher
}

/**
 * Unlike codeToWeatherImageId, partly cloudy and clear each have separate day and night icons
 * here.
 */
fun codeToWeatherImageId_FloatView(skycon: String?) = when (skycon) {
	"HAZE" -> R.mipmap.day_wumai
	"RAIN" -> R.mipmap.day_yu
	"SNOW" -> R.mipmap.day_xue
	"WIND" -> R.mipmap.day_feng
	"PARTLY_CLOUDY_DAY" -> R.mipmap.day_duoyun
	"PARTLY_CLOUDY_NIGHT" -> R.mipmap.day_duoyun_n
	"CLEAR_DAY" -> R.mipmap.day_qing
	"CLEAR_NIGHT" -> R.mipmap.day_qing_n
	"CLOUDY" -> R.mipmap.day_yin
	else -> R.mipmap.ic_launcher
}

fun dateToWeek(format: String, dateS: String): String {
	//传入的时间戳单位为毫秒
	val curTimeStamp = DateUtils.getCurrentTimeStamp()
	// Parsing uses the default locale and time zone; a ParseException from bad input is not caught
	// here.
	val dateTimeStamp = SimpleDateFormat(format).parse(dateS)
	// Hours from now to the start of the date, rounded up, so that a date starting 30 minutes from
	// now counts 1. The ranges share their ends and the first match wins, so -24 gives yesterday,
	// 0 today and 24 tomorrow. For example, 25 hours ahead falls through to the weekday name.
	val remainDay = ceil((dateTimeStamp.time - curTimeStamp) / 3600000.0).toLong()
	return WeatherApplication.application.resources.getString(
			when (remainDay) {
				in -48..-24 -> R.string.yesterday
				in -24..0 -> R.string.today
				in 0..24 -> R.string.tomorrow
				else -> {
					// Calendar numbers weekdays from 1 for Sunday to 7 for Saturday.
					val c = Calendar.getInstance()
					c.time = dateTimeStamp
					when (c.get(Calendar.DAY_OF_WEEK)) {
						1 -> R.string.sunday
						2 -> R.string.monday
						3 -> R.string.tuesday
						4 -> R.string.wednesday
						5 -> R.string.thursday
						6 -> R.string.friday
						7 -> R.string.saturday
						else -> R.string.NULL
					}
				}
			}
	)
}

fun wenDuToCelsius(wenDu: Double, isUnit: Boolean = true): String {
	// Rounds to the nearest degree on both sides of zero: 21.5 gives 22, and -3.7 gives -4.
	return if (isUnit) "${wenDu.roundToInt()}℃" else wenDu.roundToInt().toString()
}

fun humidityText(hum: Double?): String {
	if (hum == null) return ""
	// hum is a fraction: 0.65 becomes "65" in the humidity format. Null gives an empty string.
	return String.format(
			WeatherApplication.application.resources.getString(R.string.humidity)
			, (hum * 100).roundToInt().toString()
	)
}

fun pressureText(pressure: Double?): String {
	if (pressure == null) return ""
	// Divides by 1000 and keeps one decimal, so 101325 becomes "101.3".
	return String.format(
			WeatherApplication.application.resources.getString(R.string.pressure)
			, df.format(pressure / 1000)
	)
}

fun windToString(direction: Double?, speed: Double?): String {
	val fengShu = StringBuilder()
	if (direction != null && speed != null) {
		fengShu.append(fengDegree(speed))
		var last = 360.0
		// last holds the offset from the previous heading; the first heading farther away than
		// that one ends the search with the previous heading. For direction 100, the offsets run
		// 100, 55, 10, then 35 at 135, so 90 is chosen. Ties keep searching, so 22.5 gives 45.
		for (degree in 0 until 360 step 45) {
			if (degree > 0) {
				if (abs(last) < abs(direction - degree)) {
					fengShu.append(fengXiang_(degree - 45.0))
					break
				} else if (degree == 315) {
					fengShu.append(
							if (abs(360 - direction) > abs(315 - direction)) fengXiang_(degree.toDouble()) else fengXiang_(0.0)
					)
				}
			}
			last = direction - degree
		}
		// The trailing space separates the wind text from whatever the caller appends.
		if (fengShu.isNotEmpty()) fengShu.append(" ")
		return fengShu.toString()
	}
	return ""
}

/**
 * Same nearest-heading search as windToString, without the grade or trailing space.
 */
fun fengXiang(direction: Double?): String {
	if (direction != null) {
		val fengShu = StringBuilder()
		var last = 360.0
		for (degree in 0 until 360 step 45) {
			if (degree > 0) {
				if (abs(last) < abs(direction - degree)) {
					fengShu.append(fengXiang_(degree - 45.0))
					break
				} else if (degree == 315) {
					fengShu.append(
							if (abs(360 - direction) > abs(315 - direction)) fengXiang_(degree.toDouble()) else fengXiang_(0.0)
					)
				}
			}
			last = direction - degree
		}
		return fengShu.toString()
	}
	return ""
}

/**
 * Matches exact values only; 0 and 360 share one resource, and null returns a fixed literal
 * instead of a resource string.
 */
private fun fengXiang_(direction: Double?): String = if (direction != null)
	WeatherApplication.application.resources.getString(
			when (direction) {
				22.5 -> R.string._22_5
				45.0 -> R.string._45_0
				67.5 -> R.string._67_5
				90.0 -> R.string._90_0
				112.5 -> R.string._112_5
				135.0 -> R.string._135_0
				157.5 -> R.string._157_5
				180.0 -> R.string._180_0
				202.5 -> R.string._202_5
				225.0 -> R.string._225_0
				247.5 -> R.string._247_5
				270.0 -> R.string._270_0
				292.5 -> R.string._292_5
				315.0 -> R.string._315_0
				337.5 -> R.string._337_5
				360.0, 0.0 -> R.string._360_0
				else -> R.string.NULL
			}
	)
else "未知"


fun fengDegree(speed: Double): String {
	// Divides by 3.6 and rounds to one decimal by adding 0.5 tenths before truncating: 20 gives
	// 5.556, then 56 tenths, so 5.6, which falls in grade 4. One-decimal values fit the ranges
	// with no gaps.
	val fengSpeed = (speed / 3.6 * 10 + 0.5).toInt() / 10.0
	val degree = when (fengSpeed) {
		in 0.0..0.2 -> {
			//无风
			0
		}
		in 0.3..1.5 -> {
			//软风
			1
		}
		in 1.6..3.3 -> {
			//轻风
			2
		}
		in 3.4..5.4 -> {
			//微风
			3
		}
		in 5.5..7.9 -> {
			//和风
			4
		}
		in 8.0..10.7 -> {
			//劲风
			5
		}
		in 10.8..13.8 -> {
			//强风
			6
		}
		in 13.9..17.1 -> {
			//疾风
			7
		}
		in 17.2..20.7 -> {
			//大风
			8
		}
		in 20.8..24.4 -> {
			//烈风
			9
		}
		in 24.5..28.4 -> {
			//狂风
			10
		}
		in 28.5..32.6 -> {
			//暴风
			11
		}
		in 32.7..36.9 -> {
			//台风
			12
		}
		in 37.0..41.4 -> {
			//台风
			13
		}
		in 41.5..46.1 -> {
			//台风
			14
		}
		in 46.2..50.9 -> {
			//台风
			15
		}
		in 51.0..56.0 -> {
			//台风
			16
		}
		in 56.1..61.2 -> {
			//台风
			17
		}
		else -> 18
	}
	// Grade 18 uses the fixed maxGrade text; every other grade fills the grade format.
	return if (degree > 17) {
		WeatherApplication.application.resources.getString(R.string.maxGrade)
	} else String.format(WeatherApplication.application.resources.getString(R.string.grade), degree.toString())
}
