/*
 * Receives the WeChat SDK callback in a short-lived activity. handleIntent dispatches the result
 * to onResp, and the activity finishes right away. A successful auth response forwards its code to
 * loginThird with type "wx"; failed, cancelled or other responses are ignored.
 */
package com.feisu.weather.wxapi

import android.app.Activity
import android.os.Bundle
import com.elmemex.weather.utils.BaseUiListener
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信授权回调：拿到code后到服务器登录，登录页轮询isloginbythird结束登录
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false).handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK && resp.code != null) {
            // The application context is used because the login request outlives this activity,
            // which finishes right after handleIntent.
            BaseUiListener(applicationContext).loginThird(resp.code, "wx")
        }
    }
}
