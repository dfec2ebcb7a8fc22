/*
 * Reads the usage event log to find the app most recently brought to the foreground, through one
 * lazily created shared instance.
 */
package com.elmemex.weather.utils

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context

/**
 * 通过使用情况访问权限取当前顶层应用
 */
class UsageAccessHelp private constructor() {
    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { UsageAccessHelp() }
    }

    /**
     * 最后切到前台的应用包名(不论多久以前)，没有时返回""
     */
    fun getTopAppName(context: Context): String {
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val end = System.currentTimeMillis()
        // Scans the whole log from time 0. One Event object is reused and overwritten by each
        // getNextEvent, so only the package string is kept.
        val events = usageStatsManager.queryEvents(0, end)
        val event = UsageEvents.Event()
        var packageName = ""
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                packageName = event.packageName
            }
        }
        return packageName
    }
}
