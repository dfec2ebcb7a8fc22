/*
 * Executes the request synchronously on the shared OkHttp client and returns the body text as a
 * Result. A non-2xx status or any exception becomes a failure, and logging goes through the
 * request object rather than the response.
 */
package com.elmemex.weather.api

import com.elmemex.base.util.eLog
import com.elmemex.base.util.iLog
import okhttp3.Request

internal suspend fun getWeatherRequest(
    request: Request,
    url: String
): Result<String?> {
    try {
        val response = QQWeatherViewModel.okHttpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            try {
                // Logs at most the first 1024 body bytes; peeking leaves the body unconsumed.
                request.eLog(response.peekBody(1024).string(), "请求响应${url.takeLast(10)}")
            } catch (e: Exception) {
                request.eLog("网络请求失败", "请求响应${url.takeLast(10)}")
            }
            response.close()
            throw IllegalStateException("网络请求失败,code:${response.code},message:${response.message}")
        }
        // A missing body gives success(null).
        val result = response.body?.string()
        request.iLog(result, "请求响应${url.takeLast(10)}")
        return Result.success(result)
    } catch (e: Throwable) {
        return Result.failure(e)
    }
}
