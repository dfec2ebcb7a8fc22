package com.elmemex.base.util

import com.google.gson.Gson

object GsonUtils {
    private val gson = Gson()

    @JvmStatic
    fun <T> parseObject(json: String?, clazz: Class<T>): T = gson.fromJson(json, clazz)

    @JvmStatic
    fun parseToJsonString(obj: Any?): String = gson.toJson(obj)
}
