/*
 * Exercises the account screens end to end against StubServer, whose account part holds users by
 * phone, the codes sent and the feedback. Each test builds activities with Robolectric, types into
 * fields by view id and clicks. It then polls with waitUntil, which runs the main looper so the
 * results of background server calls reach the UI. Navigation is followed with next, which checks
 * the class of the started intent and builds that activity from it. Assertions read toasts,
 * SPUtil's stored keys and the server's records.
 */
package com.elmemex.account

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.elmemex.base.util.MD5Utlis
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.R
import com.elmemex.weather.feedback.SendFeedbackActivity
import com.elmemex.weather.ui.activity.LoginActivity
import com.elmemex.weather.ui.activity.RegisterOrFindActivity
import com.elmemex.weather.ui.activity.SettingActivity
import com.feisu.weather.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubserver.AccountApi
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val phone = "13812345678"
    /**
     * A new server for each test: start runs before every test and stop after it.
     */
    private lateinit var server: StubServer

    @Before fun start() { server = StubServer.start() }
    @After fun stop() = server.stop()

    /**
     * Polls up to 300 times with a 20 ms sleep, about 6 s of wall time, and idles the main looper
     * before each check. On a timeout it fails with the latest toast, so the cause shows.
     */
    private fun waitUntil(what: String, cond: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return shadowOf(Looper.getMainLooper()).idle() // what was sent just before
            Thread.sleep(20)
        }
        fail("timed out waiting for $what, last toast: " + ShadowToast.getTextOfLatestToast())
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id)!!.setText(s)
    private fun Activity.click(id: Int) = findViewById<android.view.View>(id)!!.performClick()
    /**
     * Builds the activity from the very intent that was started, so extras such as workType reach
     * it.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /**
     * Puts a user straight into the server's table, keyed by phone, with id 7 and the MD5 of the
     * password as the server stores it. The user is returned so tests can read its id.
     */
    private fun user(pwd: String) = AccountApi.User().also {
        it.mobile = phone; it.password = MD5Utlis.md5(pwd); it.id = 7; server.account.users[phone] = it
    }

    /** the phone gets the code from the server; the code must be sent before the form is sent */
    private fun fillCodeForm(a: Activity, pwd: String, done: () -> Boolean = { a.isFinishing }) {
        a.type(R.id.et_register_phone, phone)
        a.click(R.id.tv_getcode_2)
        // The server generates the code on the tv_getcode_2 click, so the test waits until the
        // code appears in codes and then types that exact value.
        waitUntil("code") { server.account.codes[phone] != null }
        a.type(R.id.et_register_code, server.account.codes[phone]!!)
        a.type(R.id.et_register_pwd, pwd)
        a.click(R.id.tv_register_btn_2)
        // By default the form counts as answered when the activity finishes. Tests where the
        // server refuses pass a toast check instead, since the form then stays open.
        waitUntil("answer", done)
    }

    /** the password itself is never stored, only the MD5 that the server takes */
    private fun assertNoPlainPassword(pwd: String) = assertEquals(MD5Utlis.md5(pwd), SPUtil.getInstance().getString("userpwd"))

    /**
     * Walks through Settings, login and register as a user would, pausing each screen before the
     * next is built so that resuming it later refreshes it from the stored state.
     */
    @Test fun registerThenLoginShowsNumberInSettings() {
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup()
        assertEquals("立即登录", setting.get().text(R.id.tv_user_name))
        setting.get().click(R.id.rl_user)
        setting.pause()
        val login = next(setting.get(), LoginActivity::class.java)
        login.get().click(R.id.tv_add_user)
        login.pause()
        val register = next(login.get(), RegisterOrFindActivity::class.java)
        fillCodeForm(register.get(), "abc12345")
        assertEquals("注册成功", toast())
        waitUntil("remembered") { SPUtil.getInstance().getBoolean("isrememberuser") } // stored after finish()
        assertNoPlainPassword("abc12345")
        login.resume() // remembered by the registration, the login runs by itself
        waitUntil("login") { login.get().isFinishing }
        assertEquals("登录成功", toast())
        assertNoPlainPassword("abc12345")
        setting.resume()
        // Settings shows the phone number only after its resume reads the login that the automatic
        // login stored.
        assertEquals(phone, setting.get().text(R.id.tv_user_name))
    }

    /**
     * The consent check runs before any request, so its toast is there without waiting. A wrong
     * password must leave both the screen and the islogin flag untouched.
     */
    @Test fun loginNeedsConsentAndTheRightPassword() {
        user("abc12345")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.tv_user_name, phone)
        login.type(R.id.et_user_pwd, "wrong123")
        login.click(R.id.tv_login_2)
        assertEquals("请先同意《隐私政策》和《用户协议》", toast())
        login.click(R.id.isAgree)
        login.click(R.id.tv_login_2)
        waitUntil("error toast") { toast() == "账号或密码错误" }
        assertFalse(login.isFinishing || SPUtil.getInstance().getBoolean("islogin"))
        login.type(R.id.et_user_pwd, "abc12345")
        login.click(R.id.tv_login_2)
        waitUntil("login") { login.isFinishing }
        assertNoPlainPassword("abc12345")
    }

    /**
     * With workType add, a number already in the server's users is refused: nothing is remembered
     * and no password hash is stored.
     */
    @Test fun registeringAKnownNumberKeepsTheForm() {
        user("abc12345")
        val intent = android.content.Intent().putExtra("workType", "add")
        val register = Robolectric.buildActivity(RegisterOrFindActivity::class.java, intent).setup().get()
        fillCodeForm(register, "new12345") { toast() == "该手机号已注册" }
        assertFalse(register.isFinishing || SPUtil.getInstance().getBoolean("isrememberuser"))
        assertNull(SPUtil.getInstance().getString("userpwd"))
    }

    /**
     * With workType reset, the same form replaces the server-side hash with the MD5 of the new
     * password.
     */
    @Test fun resetChangesThePassword() {
        user("abc12345")
        val intent = android.content.Intent().putExtra("workType", "reset")
        val reset = Robolectric.buildActivity(RegisterOrFindActivity::class.java, intent).setup().get()
        fillCodeForm(reset, "new12345")
        assertEquals("密码修改成功", toast())
        assertEquals(MD5Utlis.md5("new12345"), server.account.users[phone]!!.password)
    }

    @Test fun logoutAndDeleteAccountReturnToLogin() {
        val u = user("abc12345")
        // Writes the three SPUtil keys that Settings reads for a logged-in user; the userbean JSON
        // carries this user's id.
        fun logIn() {
            SPUtil.getInstance().putBoolean("islogin", true)
            SPUtil.getInstance().putString("username", phone)
            SPUtil.getInstance().putString("userbean", """{"msg":"OK","data":{"id":${u.id},"mobile":"$phone","vip":0}}""")
        }
        logIn()
        val c = Robolectric.buildActivity(SettingActivity::class.java).setup()
        val setting = c.get()
        assertEquals(phone, setting.text(R.id.tv_user_name))
        // Idles first so the pending DialogFragment transaction is executed, then finds the dialog
        // by its tag and clicks its tv_yes button.
        fun confirm(tag: String) {
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = setting.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
            dialog.requireView().findViewById<android.view.View>(R.id.tv_yes)!!.performClick()
        }
        setting.click(R.id.rl_user)
        confirm("退出登录")
        assertEquals("立即登录", setting.text(R.id.tv_user_name))
        assertFalse(SPUtil.getInstance().getBoolean("islogin"))

        logIn()
        // The pause and resume make Settings re-read the login that was written again just before.
        c.pause().resume()
        setting.click(R.id.delete_user)
        confirm("注销")
        // Unregistering goes through the server, so the name is polled until it returns to the
        // logged-out text; the user is then gone from the server's table.
        waitUntil("unregister") { setting.text(R.id.tv_user_name) == "立即登录" }
        assertEquals("注销成功", toast())
        assertFalse(server.account.users.containsKey(phone))
    }

    /**
     * An empty send is refused with a toast after one idle. A typed text is sent and reaches the
     * server verbatim as its only feedback entry.
     */
    @Test fun feedbackReachesTheServer() {
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.click(R.id.rl_mine_feedback)
        val feedback = next(setting, SendFeedbackActivity::class.java).get()
        feedback.click(R.id.tv_send)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("请输入反馈内容", toast())
        feedback.type(R.id.et_feedback, "希望增加空气质量提醒")
        feedback.click(R.id.tv_send)
        waitUntil("feedback sent") { feedback.isFinishing }
        assertEquals(listOf("希望增加空气质量提醒"), server.account.feedback)
    }

    /**
     * With no third-party clients installed under Robolectric, both buttons only show toasts. The
     * login is then completed by feeding an auth response with code wx-code-1 to WXEntryActivity
     * while the login screen is paused.
     */
    @Test fun thirdPartyLogins() {
        val c = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = c.get()
        login.click(R.id.isAgree)
        login.click(R.id.iv_login_qq)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("QQ登录失败：未安装QQ客户端", toast())
        login.click(R.id.iv_login_wx)
        assertEquals("您的设备未安装微信客户端", toast())
        // WeChat's callback with an auth code ends the login through the server
        c.pause()
        Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
            .onResp(SendAuth.Resp().apply { code = "wx-code-1" })
        waitUntil("third login") { SPUtil.getInstance().getBoolean("isloginbythird") }
        // The server keys the third-party user by a wx: prefix followed by the auth code.
        assertTrue(server.account.users.containsKey("wx:wx-code-1"))
        c.resume()
        // Resuming the login screen lets it see the finished third-party login and close.
        waitUntil("login finished") { login.isFinishing }
        assertTrue(SPUtil.getInstance().getBoolean("islogin"))
    }
}
