/*
 * Covers buying VIP on PayActivity against StubServer. The buy button needs a logged-in user and
 * an installed pay app; only then does an order reach the server and its pay page load in a
 * WebView. login puts user 42 into both the server's table and SPUtil, and click idles the looper
 * for 500 ms after each tap.
 */
package com.elmemex.ad

import android.content.pm.PackageInfo
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.util.MD5Utlis
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.R
import com.elmemex.weather.ui.activity.LoginActivity
import com.elmemex.weather.ui.activity.PayActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import stubserver.AccountApi

/** Buying VIP. */
class PayTest : ServerTest() {
    private val mobile = "13800000042"
    /**
     * Lazy, so the activity is created on first use and a test can set up a login or installed
     * packages before that.
     */
    private val controller by lazy { Robolectric.buildActivity(PayActivity::class.java).setup().visible() }
    private val pay by lazy { controller.get() }

    // a user the server knows, logged in here
    private fun login() {
        server.account.users[mobile] = AccountApi.User().apply { mobile = this@PayTest.mobile; password = MD5Utlis.md5("123456"); id = 42 }
        SPUtil.getInstance().run { putBoolean("islogin", true); putString("username", mobile); putString("userpwd", MD5Utlis.md5("123456"))
            putString("userbean", """{"msg":"OK","data":{"id":42,"vip":0}}""") }
    }

    private fun click(id: Int) = pay.findViewById<View>(id).performClick().also { idleUntil(500) }

    @Test
    fun needsLoginAndPayApp() {
        click(R.id.tv_btn_buy)
        assertEquals(LoginActivity::class.java.name, shadowOf(pay).nextStartedActivity.component?.className)
        login()
        click(R.id.tv_btn_buy)
        assertEquals("支付宝未安装", getTextOfLatestToast())
        click(R.id.ck_wechat_pay)
        click(R.id.tv_btn_buy)
        assertEquals("微信未安装", getTextOfLatestToast())
        // No order is created while the chosen pay app is missing.
        assertTrue(server.order.orders.isEmpty())
    }

    @Test
    fun purchaseOrdersOnServerAndReturnToastsFailure() {
        login()
        // Registers the pay app's package with the shadow package manager so the install check
        // passes.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        val items = pay.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil(500)
        items.getChildAt(1).performClick() // a tap selects that plan, and only it
        idleUntil(500)
        // Of the four plan rows, only the tapped second one is selected.
        assertEquals(listOf(false, true, false, false), (0 until 4).map { items.getChildAt(it).isSelected })

        click(R.id.tv_btn_buy)
        val web = pay.findViewById<LinearLayout>(R.id.web)
        assertTrue(idleUntil { web.childCount == 1 })
        val order = server.order.orders.single()
        // The order carries the plan's goods id VIP1, the ALI pay way and the logged-in user's id
        // 42.
        assertEquals(listOf("VIP1", "ALI", 42), listOf(order.goodsid, order.payway, order.userid))
        assertEquals("${server.base}/pay/?orderid=${order.id}", shadowOf(web.getChildAt(0) as WebView).lastLoadedUrl)

        controller.pause().resume() // back from the pay app: the re-login finds the user unpaid
        assertTrue(idleUntil { getTextOfLatestToast() == "支付失败" })
        // The failed payment leaves the user's vip flag at 0 on the server.
        assertEquals(0, server.account.users[mobile]!!.vip)
    }
}
