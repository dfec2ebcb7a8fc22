package com.elmemex.base.util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyBoardUtlis {
    private fun imm(v: View) = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    @JvmStatic
    fun autoDismissKeyBoard(vararg views: View) {
        views.forEach { imm(it).hideSoftInputFromWindow(it.windowToken, 0) }
    }

    @JvmStatic
    fun autoShowKeyBoard(view: EditText) {
        view.requestFocus()
        imm(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
