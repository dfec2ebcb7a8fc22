package com.elmemex.ad

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.elmemex.base.ActivityList
import com.elmemex.base.BaseConstant
import com.elmemex.base.api.AdService
import com.elmemex.base.bean.ad.AdsConfig
import com.elmemex.base.permission.DefaultRationale
import com.elmemex.base.permission.PermissionSetting
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.PackageUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.utils.GetDataUtils
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_splash_ad.*
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 启动页：申请权限 → 拉取广告配置 → 有开屏广告且不是会员时展示开屏广告 → 第一次启动进引导页，之后进首页
 */
class SplashActivityAD : AppCompatActivity() {
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_ad)
        AndPermission.with(this)
            .runtime()
            .permission(Permission.ACCESS_FINE_LOCATION, Permission.ACCESS_COARSE_LOCATION, Permission.READ_PHONE_STATE)
            .rationale(DefaultRationale())
            .onGranted { loadAdConfig() }
            .onDenied {
                // 永久拒绝时提示去设置里打开，拒绝了也照常进入
                if (AndPermission.hasAlwaysDeniedPermission(this, it)) {
                    PermissionSetting(this).showSetting(it, REQUEST_SETTING)
                }
                loadAdConfig()
            }
            .start()
    }

    // 拉取广告配置，失败时用上次存的配置
    private fun loadAdConfig() {
        disposable = Retrofit.Builder()
            .baseUrl(System.getProperty("api.adconfig", "https://api.weather.example/"))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(AdService::class.java)
            .getADConfig(name = PackageUtils.getAppName(this), channel = BaseConstant.channel)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ saveAdConfig(it); showSplashAd() }, { showSplashAd() })
    }

    // 各页面的配置按页面名存 SP，没有的页面删掉
    private fun saveAdConfig(config: AdsConfig) {
        val sp = SPUtil.getInstance()
        sp.putBoolean("ad_switch", config.ad_switch)
        val page = config.data ?: return
        mapOf("start_page" to page.start_page, "city_manager_page" to page.city_manager_page, "home_page" to page.home_page,
            "exit_page" to page.exit_page, "setting_page" to page.setting_page)
            .forEach { (name, type) -> sp.putString(name, type?.let { GsonUtils.parseToJsonString(it) }) }
    }

    private fun showSplashAd() {
        if (GetDataUtils.haveAd() && !GetDataUtils.isVip()) {
            splashAd.visibility = View.VISIBLE
            splashAd.postDelayed({ next() }, SPLASH_TIME)
        } else {
            next()
        }
    }

    private fun next() {
        if (isFinishing) return
        val sp = SPUtil.getInstance()
        val first = sp.getBoolean(FIRST_START, true)
        sp.putBoolean(FIRST_START, false)
        startActivity(Intent(this, if (first) ActivityList.BootPageActivity.cls else ActivityList.HomeActivity.cls))
        finish()
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    companion object {
        private const val REQUEST_SETTING = 100
        private const val FIRST_START = "first_start"

        // 开屏广告展示时长
        private const val SPLASH_TIME = 2000L
    }
}
