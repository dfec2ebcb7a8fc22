/*
 * Shows the about screen: app name, version and launcher icon read from the package manager, plus
 * tappable entries that open the privacy policy, an agreement screen and an external registration
 * lookup page. All setup happens in initView, and the activity keeps no state of its own.
 */
package com.elmemex.weather.ui.activity

import android.content.Intent
import android.net.Uri
import com.elmemex.base.AgreementContentActivity
import com.elmemex.base.BaseConstant
import com.elmemex.base.WebViewActivity
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.PackageUtils
import com.elmemex.base.util.statusbarutil.StatusBarUtil
import com.elmemex.weather.R
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_about

    override fun initView() {
        StatusBarUtil.setTranslucentStatus(this)

        actionBar1.setLeftIcon(R.drawable.ic_back_24dp) { finish()}
        actionBar1.setCenterText(R.string.aboutUs)

        version.text = PackageUtils.getVersionName(this)
        appName.text = PackageUtils.getAppName(this)
        // The icon comes from this app's own ApplicationInfo, so it matches the launcher icon and
        // not a drawable resource.
        iv_icon.setImageDrawable(packageManager.getApplicationInfo(packageName, 0).loadIcon(packageManager))
        yinsi.setOnClickListener {
            WebViewActivity.goToPrivacyPolicy(this)
        }
        xieyi.setOnClickListener {
            val intent = Intent(this, AgreementContentActivity::class.java)
            intent.putExtra(AgreementContentActivity.FLAG, AgreementContentActivity.FLAG_FUWU)
            startActivity(intent)
        }
        // Only the "_vivo" build channel gets the second registration text. Every other channel
        // value gets the first.
        appBeiAn.text = if(BaseConstant.channel != "_vivo") "粤ICP备18161391号-5A" else "粤ICP备18161391号-21A"
        appBeiAn.setOnClickListener {
            // ACTION_VIEW with an https URI hands the page to whatever browser handles it, outside
            // this app.
            val uri = Uri.parse("https://beian.miit.gov.cn/#/Integrated/recordQuery")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
    }

}
