package com.elmemex.ad.manager

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elmemex.base.bean.ad.StatusBean
import com.elmemex.base.bean.ad.TypeBean
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.utils.GetDataUtils

/**
 * 页面广告，按 SP 里该页面的配置(TypeBean)决定显示与否，会员不显示。
 * 广告 SDK 在这里是替身：不请求任何广告平台，开关打开时往容器里放一个纯色占位视图("广告")。
 */
class AdController private constructor(private val builder: Builder) {

    fun show() {
        val typeBean = try {
            GsonUtils.parseObject(SPUtil.getInstance().getString(builder.page), TypeBean::class.java)
        } catch (e: Exception) {
            null
        }
        show(builder.adContainer, typeBean?.native_screen, 120)
        show(builder.bannerAdContainer, typeBean?.banner_screen, 50)
    }

    private fun show(container: ViewGroup?, statusBean: StatusBean?, heightDp: Int) {
        container ?: return
        container.removeAllViews()
        if (statusBean?.status != true || GetDataUtils.isVip()) {
            container.visibility = View.GONE
            return
        }
        val ad = TextView(builder.activity)
        ad.text = "广告"
        ad.gravity = Gravity.CENTER
        ad.setTextColor(Color.WHITE)
        ad.setBackgroundColor(Color.parseColor("#7B68EE"))
        val height = (heightDp * builder.activity.resources.displayMetrics.density).toInt()
        container.addView(ad, ViewGroup.LayoutParams.MATCH_PARENT, height)
        container.visibility = View.VISIBLE
    }

    class Builder(val activity: Activity, val page: String) {
        internal var adContainer: ViewGroup? = null
        internal var bannerAdContainer: ViewGroup? = null

        //信息流广告的容器
        fun setContainer(container: ViewGroup): Builder {
            adContainer = container
            return this
        }

        //横幅广告的容器
        fun setBannerContainer(container: ViewGroup): Builder {
            bannerAdContainer = container
            return this
        }

        fun create(): AdController = AdController(this)
    }
}
