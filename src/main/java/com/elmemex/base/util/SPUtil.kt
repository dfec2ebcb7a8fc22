package com.elmemex.base.util

import android.content.Context
import android.content.SharedPreferences
import com.elmemex.base.BaseApplication

/**
 * SharedPreferences 存取
 */
class SPUtil private constructor() {
    companion object {
        private val spUtil by lazy { SPUtil() }

        @JvmStatic
        fun getInstance(): SPUtil = spUtil
    }

    private val sp: SharedPreferences
        get() = BaseApplication.application.getSharedPreferences("sp_data", Context.MODE_PRIVATE)

    fun putString(key: String?, value: String?) = sp.edit().putString(key, value).apply()

    // 没存过的返回 null
    fun getString(key: String?): String? = sp.getString(key, null)

    fun getString(key: String?, def: String): String = sp.getString(key, def) ?: def

    fun putBoolean(key: String?, value: Boolean) = sp.edit().putBoolean(key, value).apply()

    fun getBoolean(key: String?): Boolean = sp.getBoolean(key, false)

    fun getBoolean(key: String?, def: Boolean): Boolean = sp.getBoolean(key, def)

    fun putInt(key: String?, value: Int) = sp.edit().putInt(key, value).apply()

    fun getInt(key: String?, def: Int): Int = sp.getInt(key, def)
}
