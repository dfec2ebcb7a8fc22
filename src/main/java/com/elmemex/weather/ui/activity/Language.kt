package com.elmemex.weather.ui.activity

import java.util.Locale

/**
 * 名字就是彩云天气接口的 lang 参数。
 */
enum class Language { zh_CN, en_US }

/**
 * 系统是简体中文（中国）时为 zh_CN，其余都按 en_US。
 */
fun getLanguage(): Language = Locale.getDefault().let {
    if (it.language == "zh" && it.country == "CN") Language.zh_CN else Language.en_US
}
