/*
 * Confirmation dialog that only reports the choice. Tapping yes or no calls the registered
 * listener and nothing else, so the dialog does not close by itself and the listener must dismiss
 * it.
 */
package com.elmemex.weather.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.elmemex.weather.R
import kotlinx.android.synthetic.main.dialog_delete_user.view.*

/**
 * 注销账号确认框
 */
class DialogDeleteUser : DialogFragment() {

    private var listener: DialogDeleteUserListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_delete_user, container, false)
        view.tv_yes.setOnClickListener { listener?.yes() }
        view.tv_no.setOnClickListener { listener?.no() }
        return view
    }

    // Must be set before the user taps; until then, both buttons do nothing.
    fun setZhuXiaoListener(listener: DialogDeleteUserListener) {
        this.listener = listener
    }

    interface DialogDeleteUserListener {
        fun yes()
        fun no()
    }
}
