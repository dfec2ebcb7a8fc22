/*
 * Drives the settings screen: account entry, VIP purchase, about, feedback, text size and desktop
 * widget links, plus an ad area hidden for VIP users. Login state, user data and VIP status come
 * from SPUtil preferences, and onResume rebuilds the header from them each time the screen
 * returns. Logout and account unregistration both open a confirmation dialog and, on success, wipe
 * the same preference keys through deleteData. Unregistration sends a "passport.unregister"
 * request and reports its outcome through msg, which posts a code to handler so the toast and
 * header reset run on the handler's thread.
 */
package com.elmemex.weather.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Toast

import com.elmemex.ad.manager.AdController
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.ToastUtil
import com.elmemex.base.util.statusbarutil.StatusBarUtil
import com.elmemex.weather.R
import com.elmemex.weather.bean.DataBean
import com.elmemex.weather.bean.UserBean
import com.elmemex.weather.dialog.DialogDeleteUser
import com.elmemex.weather.dialog.DialogExitLogin
import com.elmemex.weather.feedback.SendFeedbackActivity
import com.elmemex.weather.ui.AbstractHomeActivity
import com.elmemex.weather.utils.GetDataUtils
import com.elmemex.weather.utils.HttpUtils
import kotlinx.android.synthetic.main.activity_setting.*

import java.util.TreeMap

class SettingActivity : BaseActivity(), View.OnClickListener {

    /**
     * Display name worked out in onResume; it is only written there.
     */
    var userName = ""

    override fun initView() {
        StatusBarUtil.setTranslucentStatus(this)
        actionBar1.setLeftIcon(R.drawable.ic_back_24dp) { finish() }
        actionBar1.setCenterText(R.string.setting)

        rl_user.setOnClickListener(this)
        rl_mine_vip.setOnClickListener(this)
        rl_about_us.setOnClickListener(this)
        rl_mine_feedback.setOnClickListener(this)        // 反馈
        // Only raises a static flag on AbstractHomeActivity and closes this screen; no text size
        // UI is shown here.
        textSizeSetting.setOnClickListener {
            AbstractHomeActivity.showTextSizeSet = true
            finish()
        }          // 字体大小
        floatViewSetting.setOnClickListener {
            startActivity(Intent(this, DesktopZSActivity::class.java))
        }      // 桌面组件
        // The ad uses both the full container and the banner container; onResume hides or shows
        // them depending on VIP status.
        AdController.Builder(this, "setting_page")
            .setContainer(frameLayout)
            .setBannerContainer(bannerAd)
            .create()
            .show()
        // When the "ad_switch" preference is false, the VIP row is hidden, so its click branch
        // cannot be reached.
        if (!SPUtil.getInstance().getBoolean("ad_switch")) {
            rl_mine_vip.visibility = View.GONE
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            rl_user -> {
                // Either login flag counts as logged in, and in that case tapping the row offers
                // logout instead of opening the login screen.
                if (!SPUtil.getInstance().getBoolean("islogin", false)
                    && !SPUtil.getInstance().getBoolean("isloginbythird", false)
                ) {
                    startActivity(Intent(this, LoginActivity::class.java))
                } else {
                    exitLogin()
                }
            }
            rl_mine_vip -> {
                if (GetDataUtils.isVip()) {
                    Toast.makeText(mContext, "您已成为VIP", Toast.LENGTH_SHORT).show()
                } else {
                    startActivity(Intent(this, PayActivity::class.java))
                }
            }
            rl_about_us -> {
                startActivity(Intent(this, AboutActivity::class.java))
            }
            rl_mine_feedback -> {
                startActivity(Intent(this, SendFeedbackActivity::class.java))
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun onResume() {
        super.onResume()
        // The header checks only "islogin", unlike the click handler, which also accepts the
        // third-party flag.
        if (!SPUtil.getInstance().getBoolean("islogin", false)) {
            tv_user_name.text = "立即登录"
            tv_me_tip.text = "登录后享受更多服务"
            iv_user_avatar.setImageResource(R.mipmap.icon_user_avatar_1)
        } else {
            // Fallback name for a third-party login with no stored username: the prefix plus the
            // id parsed from the stored "userbean" JSON, e.g. id 42 gives the prefix followed by
            // 42.
            if (SPUtil.getInstance().getString("username", "") == ""
                && SPUtil.getInstance().getBoolean(
                    "isloginbythird",
                    false
                )
            ) {
                userName = "用户" + GsonUtils.parseObject(
                    SPUtil.getInstance().getString("userbean"),
                    UserBean::class.java
                ).data.id
            } else {
                userName = SPUtil.getInstance().getString("username", "")
            }
            tv_user_name.text = userName
            iv_user_avatar.setImageResource(R.mipmap.icon_user_avatar_2)
            if (!GetDataUtils.isVip()) {
                tv_me_tip.text = "开通VIP享受更多服务"
            } else {
                // Empty unless parsing succeeds, so a failure leaves the label with nothing after
                // the colon.
                var vipTime: String = ""
                // Example: "2030-05-01 12:00:00" is cut at the last space to "2030-05-01", and the
                // year is "2030". A value with no space or no dash makes substring throw, which is
                // caught.
                try {
                    // 去掉时分秒，只保留日期
                    vipTime = GetDataUtils.vipExpireTime()
                        .substring(0, GetDataUtils.vipExpireTime().lastIndexOf(" "))
                    val year = vipTime.substring(0, vipTime.indexOf("-"))
                    // Only the exact year "2023" replaces the date with a fixed label; any other
                    // year shows the date itself.
                    if ("2023" == year) {
                        vipTime = "永久"
                    }
                } catch (e: Exception) {

                }
                tv_me_tip.text = "会员到期时间: $vipTime"
            }
        }
        if (GetDataUtils.isVip()) {
            gone(bannerAd, frameLayout)
        } else {
            visible(bannerAd, frameLayout)
        }
        visible(delete_user)
        // The listener is reassigned on every resume, replacing the previous one, and it checks
        // only "islogin".
        delete_user.setOnClickListener {
            if (SPUtil.getInstance().getBoolean("islogin")) {
                deleteUser()
            } else {
                ToastUtil.showShortToast("未登录")
            }
        }
    }

    /**
     * Logout is local only: "yes" wipes preferences and resets the header to the same state as the
     * logged-out branch of onResume, with no server call.
     */
    private fun exitLogin() {
        val dialog = DialogExitLogin()
        dialog.show(supportFragmentManager, "退出登录")
        dialog.setLoginListener(object : DialogExitLogin.DialogExitLoginListener {
            override fun yes() {
                deleteData()
                dialog.dismiss()
                Toast.makeText(mContext, "退出成功", Toast.LENGTH_SHORT).show()
                tv_user_name.text = "立即登录"
                tv_me_tip.text = "登录后享受更多服务"
                iv_user_avatar.setImageResource(R.mipmap.icon_user_avatar_1)
            }

            override fun no() {
                dialog.dismiss()
            }
        })
    }

    /**
     * 注销
     */
    private fun deleteUser() {
        val dialog = DialogDeleteUser()
        dialog.show(supportFragmentManager, "注销")
        dialog.setZhuXiaoListener(object : DialogDeleteUser.DialogDeleteUserListener {
            override fun yes() {
                var id = ""
                // If "userbean" is missing or cannot be parsed, id stays "" and the request is
                // still sent with an empty id.
                try {
                    id = GsonUtils.parseObject(
                        SPUtil.getInstance().getString("userbean"),
                        UserBean::class.java
                    ).data.id.toString()
                } catch (e: Exception) {
                }
                val map: MutableMap<String, String> = TreeMap()
                map["id"] = id
                loadingDialog.setTitleText("注销中...")
                loadingDialog.show()
                // Outcome codes: msg "OK" clears local data and sends 0, any other msg or a
                // network failure sends 1, and a response that cannot be parsed sends 2.
                HttpUtils.getData(map, "passport.unregister", object : HttpUtils.RequestCallback {
                    override fun onSuccess(response: String) {
                        LogUtils.e("注销------------->$response")
                        try {
                            if (GsonUtils.parseObject(
                                    response,
                                    DataBean::class.java
                                ).msg.equals("OK")
                            ) {
                                deleteData()
                                msg(0)
                            } else {
                                msg(1)
                            }
                        } catch (e: Exception) {
                            msg(2)
                        }
                    }

                    override fun onFailure(msg: String?, e: Exception?) {
                        msg(1)
                    }
                })
                // The confirmation dialog closes as soon as the request is issued, without waiting
                // for it; the loading dialog covers the wait.
                dialog.dismiss()
            }

            override fun no() {
                dialog.dismiss()
            }
        })
    }

    /**
     * Handler(Callback) binds to the Looper of the thread that builds the activity, so each
     * message is handled there whatever thread called msg. Every message first dismisses the
     * loading dialog, and returning false lets the default no-op handleMessage also run.
     */
    @SuppressLint("HandlerLeak")
    var handler = Handler { msg ->
        loadingDialog.dismiss()
        when (msg.what) {
            0 -> {
                ToastUtil.showShortToast("注销成功")
                tv_user_name.text = "立即登录"
                tv_me_tip.text = "登录后享受更多服务"
                iv_user_avatar.setImageResource(R.mipmap.icon_user_avatar_1)
            }
            1 -> {
                ToastUtil.showShortToast("注销失败")
            }
            2 -> {
                ToastUtil.showToast("请求失败，请重试")
            }
        }
        false
    }

    /**
     * Shared by logout and successful unregistration. It resets every login, credential and VIP
     * key but leaves "ad_switch" untouched.
     */
    internal fun deleteData() {
        SPUtil.getInstance().putBoolean("islogin", false)//设置登陆状态为false
        SPUtil.getInstance().putBoolean("iscode", false)
        SPUtil.getInstance().putBoolean("isrememberpwd", false)//设置记住密码状态为false
        SPUtil.getInstance().putBoolean("isrememberuser", false)//设置记住用户状态为false
        SPUtil.getInstance().putBoolean("isloginbythird", false)//设置第三方登陆状态为false
        SPUtil.getInstance().putBoolean("isvip", false)//设置VIP状态为false
        SPUtil.getInstance().putString("openid", "")//清空openid
        SPUtil.getInstance().putString("logintype", "")//清空logintype
        SPUtil.getInstance().putString("userbean", "")//清空userbean
        SPUtil.getInstance().putString("username", "")//清空username
        SPUtil.getInstance().putString("userpwd", "")//清空userpwd
        SPUtil.getInstance().putString("othername", "")//清空othername
    }

    /**
     * Message.obtain takes a message from Android's pool, and what carries the outcome code read
     * by handler.
     */
    internal fun msg(num: Int) {
        val msg = Message.obtain()
        msg.what = num
        handler.sendMessage(msg)
    }

}
