package com.elmemex.base.util

import android.content.Context
import android.content.pm.PackageManager

object PackageUtils {
    @JvmStatic
    fun getVersionName(c: Context): String =
        c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: ""

    @JvmStatic
    fun getAppName(c: Context): String = c.packageManager.getApplicationLabel(c.applicationInfo).toString()

    @JvmStatic
    fun isAppExist(c: Context, pkg: String): Boolean = try {
        c.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    // 清单 application 下的 meta-data,没有时为空串
    @JvmStatic
    fun getAppMetaData(c: Context, key: String): String =
        c.packageManager.getApplicationInfo(c.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString() ?: ""
}
