/*
 * Turns a QQ or WeChat login result into a login on the server. onComplete takes openid from the
 * QQ response and passes it to loginThird, which WXEntryActivity also calls. On success, the raw
 * response is stored as userbean, which PayUtils later parses for the user id.
 */
package com.elmemex.weather.utils

import android.content.Context
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.toast
import com.elmemex.weather.bean.UserBean
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import org.json.JSONObject
import java.util.TreeMap

/**
 * QQ登录回调：拿到openid后到服务器登录，成功后置isloginbythird，登录页轮询它结束登录
 */
class BaseUiListener(private val context: Context) : IUiListener {

    override fun onComplete(response: Any?) {
        try {
            // Any parse error, including a missing openid key, lands in the catch and shows one
            // failure toast.
            loginThird(JSONObject(response.toString()).getString("openid"), "qq")
        } catch (e: Exception) {
            context.toast("登录失败")
        }
    }

    /**
     * 第三方登录（QQ、微信共用）
     */
    fun loginThird(openid: String, logintype: String) {
        // Stored before the request, so they remain even when the login fails.
        SPUtil.getInstance().putString("openid", openid)
        SPUtil.getInstance().putString("logintype", logintype)
        val map = TreeMap<String, String>()
        map["openId"] = openid
        map["type"] = logintype
        HttpUtils.getData(map, "passport.loginThird", object : HttpUtils.RequestCallback {
            override fun onSuccess(des: String) {
                try {
                    val user = GsonUtils.parseObject(des, UserBean::class.java)
                    if (user.msg == "OK") {
                        SPUtil.getInstance().putString("userbean", des)
                        // Set only when msg is "OK"; every other outcome leaves the flag untouched
                        // and shows a toast.
                        SPUtil.getInstance().putBoolean("isloginbythird", true)
                        return
                    }
                    context.toast(user.msg ?: "登录失败")
                } catch (e: Exception) {
                    context.toast("登录失败")
                }
            }

            override fun onFailure(des: String?, e: Exception?) {
                context.toast("请求失败,请重试")
            }
        })
    }

    override fun onError(e: UiError?) {
        context.toast("QQ登录失败：${e?.errorMessage}")
    }

    override fun onCancel() {
        context.toast("取消登录")
    }
}
