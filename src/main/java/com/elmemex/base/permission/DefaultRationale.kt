/*
 * Shows a dialog listing the readable names of the requested permissions, one per line, after an
 * earlier denial, and lets the user resume or abandon the pending runtime request through the
 * RequestExecutor.
 */
package com.elmemex.base.permission

import android.content.Context
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import com.elmemex.base.R
import com.yanzhenjie.permission.Rationale
import com.yanzhenjie.permission.RequestExecutor
import com.yanzhenjie.permission.runtime.Permission

/**
 * 权限提示框(首次拒绝)
 */
class DefaultRationale : Rationale<List<String>> {

    override fun showRationale(context: Context, permissions: List<String>, executor: RequestExecutor) {

        val permissionNames = Permission.transformText(context, permissions)

        val permissionsName = TextUtils.join("\n", permissionNames)
        // The newline-joined names fill the placeholder of the rationale string resource.
        val message = context.getString(R.string.message_permission_rationale, permissionsName)

        // Because the dialog is not cancelable, back presses and outside taps cannot dismiss it,
        // so only a button closes it, and each button resumes or cancels the executor.
        AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(R.string.tips)
                .setMessage(message)
                .setPositiveButton(R.string.resume) { dialog, which -> executor.execute() }
                .setNegativeButton(R.string.cancel) { dialog, which -> executor.cancel() }
                .show()
    }
}
