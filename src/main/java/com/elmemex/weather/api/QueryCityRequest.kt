/*
 * Fetches a city lookup through the shared OkHttp client and converts the JSON reply into a list
 * of strings. It returns a failure for a non-2xx status, a network error or an unexpected JSON
 * shape.
 */
package com.elmemex.weather.api

import com.elmemex.base.util.eLog
import com.elmemex.base.util.iLog
import com.google.gson.JsonParser
import okhttp3.Request

internal suspend fun queryCityRequest(
    request: Request,
    url: String
): Result<List<String>?> {
    // execute() blocks the calling thread.
    try {
        val response = QQWeatherViewModel.okHttpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            try {
                response.eLog(response.peekBody(1024).string(), "请求响应${url.takeLast(10)}")
            } catch (e: Exception) {
                response.eLog("网络请求失败", "请求响应${url.takeLast(10)}")
            }
            response.close()
            throw IllegalStateException("网络请求失败,code:${response.code},message:${response.message}")
        }
        val result = response.body?.string()
        response.iLog(result, "请求响应${url.takeLast(10)}")

        // A null body returns success(null) without any parsing.
        return Result.success(result?.run {
            // The reply must be an object whose "data" member is also an object; anything else
            // throws here and is turned into a failure below.
            val entrySet = JsonParser.parseString(this).asJsonObject.get("data").asJsonObject.entrySet()
            // Keys are dropped and the values are kept in order, so {"data":{"a":"X","b":"Y"}}
            // gives ["X","Y"].
            entrySet.mapNotNull {
                it.value.asString
            }
        })
    } catch (e: Throwable) {
        return Result.failure(e)
    }
}
