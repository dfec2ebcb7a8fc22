/*
 * Settings screen for the float ball. Two switches mirror flags in FloatBallManager and write them
 * back. Turning a switch on without the matching system permission opens the system page where it
 * can be granted. The flag is saved even if the user then leaves the permission off.
 */
package com.elmemex.weather.ui.activity

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.weather.R
import com.elmemex.weather.manager.FloatBallManager
import kotlinx.android.synthetic.main.activity_desktop_zs.*

/**
 * 桌面组件：悬浮球开关和“仅在桌面显示”(使用情况访问)开关
 */
class DesktopZSActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_desktop_zs

    override fun isActionBar() = true

    override fun initView() {
        setTitleText(getString(R.string.float_desktop_zs))
        actionBar?.setLeftIcon(R.drawable.ic_back_24dp) { finish() }
        // The initial states are set before the listeners are attached, so loading them neither
        // fires the listeners nor opens settings.
        switchFloatBall.isChecked = FloatBallManager.instance.floatBallSwitch
        switchUserAccess.isChecked = FloatBallManager.instance.userAccessSwitch
        switchFloatBall.setOnCheckedChangeListener { _, isChecked ->
            FloatBallManager.instance.floatBallSwitch = isChecked
            // 没有悬浮窗权限时去系统设置里打开
            if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            }
        }
        switchUserAccess.setOnCheckedChangeListener { _, isChecked ->
            FloatBallManager.instance.userAccessSwitch = isChecked
            // 没有使用情况访问权限时去系统设置里打开
            val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // Only turning the switch on can open settings; turning it off just stores the flag.
            if (isChecked && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), packageName) != AppOpsManager.MODE_ALLOWED) {
                startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
            }
        }
    }
}
