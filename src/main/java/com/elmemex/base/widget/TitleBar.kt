package com.elmemex.base.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.elmemex.base.R

/**
 * 标题栏:左侧图标 + 居中标题
 */
class TitleBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {
    private val leftIcon: ImageView
    private val centerText: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_title_bar, this, true)
        leftIcon = findViewById(R.id.titleBarLeft)
        centerText = findViewById(R.id.titleBarCenter)
    }

    fun setLeftIcon(@DrawableRes resId: Int, listener: View.OnClickListener) {
        leftIcon.setImageResource(resId)
        leftIcon.setOnClickListener(listener)
    }

    fun setCenterText(@StringRes resId: Int) {
        centerText.setText(resId)
    }

    fun setCenterText(text: String) {
        centerText.text = text
    }
}
