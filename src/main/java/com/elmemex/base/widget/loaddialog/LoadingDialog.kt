package com.elmemex.base.widget.loaddialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.elmemex.base.R

/**
 * 加载中对话框,可显示取消按钮
 */
class LoadingDialog(context: Context) : Dialog(context) {
    interface clickListener {
        fun click()
    }

    private var listener: clickListener? = null

    init {
        setContentView(R.layout.dialog_loading)
        setCancelable(false)
        findViewById<View>(R.id.loadingCancel).setOnClickListener { listener?.click() }
    }

    fun setTitleText(text: String) {
        findViewById<TextView>(R.id.loadingTitle).text = text
    }

    fun setClickListener(listener: clickListener) {
        this.listener = listener
    }

    // 显示取消按钮
    fun isVisibility() {
        findViewById<View>(R.id.loadingCancel).visibility = View.VISIBLE
    }
}
