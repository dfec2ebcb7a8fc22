/*
 * Checks that calling a BaseConstant.Toutiao getter records click events through Umeng's analytics
 * module. It registers a recorder as the module callback and collects the event ids it is handed.
 */
package com.elmemex.base

import com.umeng.commonsdk.framework.UMLogDataProtocol
import com.umeng.commonsdk.framework.UMModuleRegister
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** 事件 id 的 getter 经友盟 MobclickAgent 记录事件 */
@RunWith(RobolectricTestRunner::class)
class UmengTest {
    @Test
    fun toutiaoGetterRecordsEventsThroughMobclickAgent() {
        // 友盟把事件交给 analytics 模块的回调(先注册者生效),这里换成记录器
        val ids = LinkedBlockingQueue<String>()
        val recorder = object : UMLogDataProtocol {
            // Keeps only JSON events whose id ends with _click, and queues them from whatever
            // thread delivers them.
            override fun workEvent(obj: Any?, type: Int) {
                (obj as? JSONObject)?.optString("id")?.takeIf { it.endsWith("_click") }?.let { ids.add(it) }
            }
            override fun removeCacheData(obj: Any?) {}
            override fun setupReportData(max: Long): JSONObject? = null
        }
        UMModuleRegister.registerCallback(0x1001, recorder)
        assertSame(recorder, UMModuleRegister.getCallbackFromModuleName("analytics"))

        assertEquals("70001_toutiao_tuijian", BaseConstant.Toutiao.getS70001_toutiao_tuijian())
        // Each poll waits up to 10 s; a missing event becomes null and fails the comparison.
        val got = List(3) { ids.poll(10, TimeUnit.SECONDS) }
        assertEquals(listOf("50002_button_tabbar_click", "50001_button_click", "50002_button_tabbar_click"), got)
    }
}
