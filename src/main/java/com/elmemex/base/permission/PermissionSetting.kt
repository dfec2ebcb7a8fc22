/*
 * Explains that permissions were permanently denied, listing their readable names one per line,
 * and offers to open the app's permission settings screen through AndPermission.
 */
package com.elmemex.base.permission

import android.content.Context
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import com.elmemex.base.R
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

class PermissionSetting(private val mContext: Context) {

    /**
     * 显示拒绝框(永久拒绝)
     */
    fun showSetting(permissions: List<String>, requestCode: Int) {

        // The names are formatted the same way as in DefaultRationale, but use the always-failed
        // message resource.
        val permissionNames = Permission.transformText(mContext, permissions)

        val permissionsName = TextUtils.join("\n", permissionNames)
        val message = mContext.getString(R.string.message_permission_always_failed, permissionsName)

        // The settings button starts the settings screen with requestCode so the caller can
        // recognise the return, while the negative button only closes the dialog and leaves the
        // permissions denied.
        val dialog = AlertDialog.Builder(mContext)
                .setCancelable(false)
                .setTitle(R.string.tips)
                .setMessage(message)
                .setPositiveButton(R.string.setting) { _, _ ->
                    AndPermission.with(mContext)
                            .runtime()
                            .setting()
                            .start(requestCode)
                }
                .setNegativeButton(R.string.no) { _, _ -> }

        dialog.show()
    }
}
