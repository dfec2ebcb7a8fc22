/*
 * Declares a Retrofit GET that fetches AdsConfig as an RxJava Observable; the path and version
 * default from the companion helper and BaseConstant, so callers supply only name and channel.
 */
package com.elmemex.base.api

import com.elmemex.base.BaseConstant
import com.elmemex.base.bean.ad.AdsConfig
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface AdService {

    @GET
    fun getADConfig(@Url path: String = getPath(), @Query("name") name: String, @Query("channel") channel: String, @Query("version") version: String = BaseConstant.getVersionName()): Observable<AdsConfig>

    companion object {

        private fun getPath(): String {
            // Only this exact package name gets the separate path; every other package uses the
            // default one.
            return if (BaseConstant.application.packageName == "com.feisu.weather") {
                "/ytkapplicaton/anWeatherVivo"
            } else {
                "/ytkapplicaton/anWeather"
            }
        }
    }
}
