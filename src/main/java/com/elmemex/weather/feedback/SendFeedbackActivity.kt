/*
 * Sends trimmed feedback text to the feedback.add endpoint and reports the result. A loading
 * dialog covers the request, and both callbacks dismiss it on the UI thread. Only an "OK" msg
 * closes the screen; every other outcome leaves the text in place for another try.
 */
package com.elmemex.weather.feedback

import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.ToastUtil
import com.elmemex.weather.R
import com.elmemex.weather.bean.DataBean
import com.elmemex.weather.utils.HttpUtils
import kotlinx.android.synthetic.main.activity_send_feedback.*
import java.util.TreeMap

/**
 * 意见反馈
 */
class SendFeedbackActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_send_feedback

    override fun initView() {
        actionBar1.setLeftIcon(R.drawable.ic_back_24dp) { finish() }
        actionBar1.setCenterText(R.string.feedback)
        tv_send.setOnClickListener {
            // Trimming makes whitespace-only input count as empty, so it is never sent.
            val content = et_feedback.text.toString().trim()
            if (content.isEmpty()) {
                ToastUtil.showShortToast("请输入反馈内容")
                return@setOnClickListener
            }
            val map = TreeMap<String, String>()
            map["content"] = content
            loadingDialog.setTitleText("提交中...")
            loadingDialog.show()
            HttpUtils.getData(map, "feedback.add", object : HttpUtils.RequestCallback {
                override fun onSuccess(des: String) {
                    // Any parse error becomes null, so an unreadable response falls through to the
                    // generic retry toast, the same as a failed request.
                    val msg = try {
                        GsonUtils.parseObject(des, DataBean::class.java).msg
                    } catch (e: Exception) {
                        null
                    }
                    runOnUiThread {
                        loadingDialog.dismiss()
                        if (msg == "OK") {
                            ToastUtil.showShortToast("反馈成功，感谢您的建议")
                            finish()
                        } else {
                            // A msg other than "OK", such as an error text from the server, is
                            // shown as it arrives. A missing msg shows the generic retry text.
                            ToastUtil.showShortToast(msg ?: "请求失败，请重试")
                        }
                    }
                }

                override fun onFailure(des: String?, e: Exception?) {
                    runOnUiThread {
                        loadingDialog.dismiss()
                        ToastUtil.showShortToast("请求失败，请重试")
                    }
                }
            })
        }
    }
}
