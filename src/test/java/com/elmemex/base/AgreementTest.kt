/*
 * Checks AgreementContentActivity in both modes. With FLAG set to FLAG_FUWU it shows the service
 * agreement and ignores long presses. With no flag it shows the privacy policy, whose long press
 * copies the whole text to the clipboard and shows a toast. Both modes share one system clipboard,
 * so the empty-clipboard check has to come before the privacy copy.
 */
package com.elmemex.base

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** 协议页 */
@RunWith(RobolectricTestRunner::class)
class AgreementTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The application's clipboard, read after each long press to see what was copied.
     */
    private val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    @Test
    fun showsAgreementOrPrivacyAndLongPressCopiesPrivacy() {
        val fuwu = Intent(app, AgreementContentActivity::class.java)
            .putExtra(AgreementContentActivity.FLAG, AgreementContentActivity.FLAG_FUWU)
        val agreement = Robolectric.buildActivity(AgreementContentActivity::class.java, fuwu).setup().get()
        assertEquals("服务协议", agreement.findViewById<TextView>(R.id.barTitle).text)
        val agreementText = agreement.findViewById<TextView>(R.id.agreementContent)
        assertTrue(agreementText.text.startsWith("服务协议\n\n欢迎使用天气。"))
        assertTrue(agreementText.text.contains("示例企业"))
        // 服务协议长按不复制
        assertFalse(agreementText.performLongClick())
        assertFalse(clipboard.hasPrimaryClip())

        // 没有标记时是隐私政策
        val privacy = Robolectric.buildActivity(AgreementContentActivity::class.java).setup().get()
        assertEquals("隐私政策", privacy.findViewById<TextView>(R.id.barTitle).text)
        val privacyText = privacy.findViewById<TextView>(R.id.agreementContent)
        assertTrue(privacyText.text.contains("天气由示例企业提供"))
        assertTrue(privacyText.text.contains("contact@company.example"))

        // Here the long press is handled, unlike the agreement's; idling then lets the toast
        // appear.
        assertTrue(privacyText.performLongClick())
        shadowOf(Looper.getMainLooper()).idle()
        // The first item of the copied clip equals the whole displayed text.
        assertEquals(privacyText.text.toString(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
    }
}
