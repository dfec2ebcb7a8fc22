package com.elmemex.base

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import android.webkit.WebViewClient
import com.elmemex.base.baseclass.BaseActivity

/**
 * 网页页面(隐私政策等)
 */
class WebViewActivity : BaseActivity() {
    companion object {
        private const val URL = "url"
        private const val TITLE = "title"

        fun goToPrivacyPolicy(context: Context) {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(URL, context.getString(R.string.privacy_policy_url))
            intent.putExtra(TITLE, context.getString(R.string.privacy_policy))
            context.startActivity(intent)
        }
    }

    override fun getLayoutId() = R.layout.activity_web_view

    override fun isActionBar() = true

    override fun initView() {
        setTitleText(intent.getStringExtra(TITLE) ?: "")
        actionBar?.setLeftIcon(R.drawable.ic_back_24dp) { finish() }
        val webView = findViewById<WebView>(R.id.webView)
        // 页内链接仍在本页打开
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra(URL) ?: "")
    }
}
