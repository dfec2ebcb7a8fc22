/*
 * Checks AboutActivity's content and its three links. The content is the title, app name, version
 * name from the package manager, icon and record number. The privacy link opens WebViewActivity on
 * privacy_policy_url, the agreement link opens AgreementContentActivity with FLAG_FUWU, and the
 * record number opens an ACTION_VIEW intent. Each link's started intent is read from the About
 * activity's shadow in the order of the clicks.
 */
package com.elmemex.base

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.elmemex.weather.ui.activity.AboutActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 关于页 */
@RunWith(RobolectricTestRunner::class)
class AboutTest {
    @Test
    fun aboutShowsAppAndOpensPrivacyAgreementAndRecord() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        fun text(id: Int) = about.findViewById<TextView>(id).text.toString()
        assertEquals("关于我们", about.findViewById<View>(R.id.actionBar1).findViewById<TextView>(R.id.titleBarCenter).text)
        assertEquals("天气", text(R.id.appName))
        val versionName = about.packageManager.getPackageInfo(about.packageName, 0).versionName
        // The version text is compared with the package's versionName, which must itself be
        // non-empty so that an empty view cannot pass.
        assertTrue(versionName.isNotEmpty())
        assertEquals(versionName, text(R.id.version))
        assertNotNull(about.findViewById<ImageView>(R.id.iv_icon).drawable)
        assertEquals("粤ICP备18161391号-5A", text(R.id.appBeiAn))

        // 隐私政策:带标题栏的网页
        about.findViewById<View>(R.id.yinsi).performClick()
        val privacy = shadowOf(about).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, privacy.component?.className)
        // The privacy page is built from the started intent, so it gets the same extras the click
        // sent.
        val web = Robolectric.buildActivity(WebViewActivity::class.java, privacy).setup().get()
        assertEquals("隐私政策", web.findViewById<TextView>(R.id.titleBarCenter).text)
        assertEquals(web.getString(R.string.privacy_policy_url), shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        web.findViewById<View>(R.id.titleBarLeft).performClick()
        // The title bar's left button finishes the page.
        assertTrue(web.isFinishing)

        // 服务协议
        about.findViewById<View>(R.id.xieyi).performClick()
        val agreement = shadowOf(about).nextStartedActivity
        assertEquals(AgreementContentActivity::class.java.name, agreement.component?.className)
        assertEquals(AgreementContentActivity.FLAG_FUWU, agreement.getStringExtra(AgreementContentActivity.FLAG))

        // 备案号打开工信部查询页
        about.findViewById<View>(R.id.appBeiAn).performClick()
        val record = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, record.action)
        // Only the host of the viewed URI is checked.
        assertEquals("beian.miit.gov.cn", record.data?.host)
    }
}
