/*
 * Holds the ad settings for each app page as nullable TypeBean fields, plus a nested set of ad SDK
 * keys reached through the advertisement property.
 */
package com.elmemex.base.bean.ad

class AdPage {
    var start_page: TypeBean? = null
    var city_manager_page: TypeBean? = null
    var home_page: TypeBean? = null
    var exit_page: TypeBean? = null
    var setting_page: TypeBean? = null
    /**
     * The public advertisement property only reads and writes this capitalized private field,
     * adding no logic of its own.
     */
    private var Advertisement: Advertisement_? = null

    var advertisement: Advertisement_?
        get() = Advertisement
        set(advertisement) {
            Advertisement = advertisement
        }

    /**
     * Every key starts as a placeholder string and keeps it until something assigns a real value.
     */
    class Advertisement_ {
        var kTouTiaoAppKey = "YOUR_TOUTIAO_APP_KEY"
        var kTouTiaoKaiPing = "YOUR_TOUTIAO_SPLASH_ID"
        var kTouTiaoBannerKey = "YOUR_TOUTIAO_BANNER_ID"
        var kTouTiaoChaPingKey = "YOUR_TOUTIAO_INTERSTITIAL_ID"
        var kTouTiaoJiLiKey = "YOUR_TOUTIAO_REWARD_ID"
        var kTouTiaoSeniorKey = "YOUR_TOUTIAO_NATIVE_ID"
        var kGDTMobSDKAppKey = "YOUR_GDT_APP_KEY"
        var kGDTMobSDKChaPingKey = "YOUR_GDT_INTERSTITIAL_ID"
        var kGDTMobSDKKaiPingKey = "YOUR_GDT_SPLASH_ID"
        var kGDTMobSDKBannerKey = "YOUR_GDT_BANNER_ID"
        var kGDTMobSDKNativeKey = "YOUR_GDT_NATIVE_ID"
        var kGDTMobSDKJiLiKey = "YOUR_GDT_REWARD_ID"
    }
}
