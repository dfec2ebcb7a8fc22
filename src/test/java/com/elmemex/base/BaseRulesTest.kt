/*
 * Pins down small shared rules. SPUtil gives null, the given default or false for missing keys.
 * OtherUtils.isVip is true only for a stored userbean whose data.vip is 1. MapUtils.sortMapByValue
 * returns a new mutable map ordered by value. ForegroundObserver reports foreground and background
 * only when the count of started activities crosses zero.
 */
package com.elmemex.base

import android.app.Activity
import com.elmemex.base.baseclass.ForegroundObserver
import com.elmemex.base.util.OtherUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.maputils.MapUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseRulesTest {
    private val sp = SPUtil.getInstance()

    @Test
    fun spGivesNullForMissingKeyAndVipNeedsStoredVipUser() {
        assertNull(sp.getString("never_saved"))
        // A null key is also answered with null rather than an exception.
        assertNull(sp.getString(null))
        assertEquals("def", sp.getString("never_saved", "def"))
        assertFalse(sp.getBoolean("never_saved"))
        sp.putString("k", "v")
        assertEquals("v", sp.getString("k"))

        assertFalse(OtherUtils.isVip())          // 未登录
        sp.putString("userbean", "{\"msg\":\"OK\",\"data\":{\"id\":7,\"vip\":0}}")
        assertFalse(OtherUtils.isVip())
        sp.putString("userbean", "{\"msg\":\"OK\",\"data\":{\"id\":7,\"vip\":1}}")
        assertTrue(OtherUtils.isVip())
        sp.putString("userbean", "not json")
        // Text that is not JSON counts as not VIP.
        assertFalse(OtherUtils.isVip())
    }

    @Test
    fun sortMapByValueGivesNewMutableMapOrderedByValue() {
        val args = mapOf("b" to "2", "a" to "3", "c" to "1")
        val sorted = MapUtils.sortMapByValue(args)
        assertEquals(listOf("1", "2", "3"), sorted.values.toList())
        // Keys follow their values in ascending order: values 1, 2, 3 give keys c, b, a.
        assertEquals(listOf("c", "b", "a"), sorted.keys.toList())
        sorted["service"] = "x"                   // HttpUtils 在排好的 map 上继续 put
        // Adding to the result leaves the input map at its three entries.
        assertEquals(3, args.size)
    }

    @Test
    fun foregroundFollowsStartedActivities() {
        val seen = ArrayList<String>()
        ForegroundObserver.addObserver(object : ForegroundObserver.Observer {
            override fun onForeground(activity: Activity) { seen.add("fg") }
            override fun onBackground(activity: Activity) { seen.add("bg") }
        })
        val a = Robolectric.buildActivity(AgreementContentActivity::class.java).setup()
        assertTrue(BaseConstant.isForeground)
        val b = Robolectric.buildActivity(AgreementContentActivity::class.java).setup()
        a.pause().stop()
        assertTrue(BaseConstant.isForeground)     // 还有一个页面在
        // The app goes to the background only when the second activity also stops.
        b.pause().stop()
        assertFalse(BaseConstant.isForeground)
        b.start()
        assertTrue(BaseConstant.isForeground)
        // Starting the second activity while the first was already started gave no extra
        // foreground event.
        assertEquals(listOf("fg", "bg", "fg"), seen)
        b.stop()
    }
}
