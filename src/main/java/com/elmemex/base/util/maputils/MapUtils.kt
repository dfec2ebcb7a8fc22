package com.elmemex.base.util.maputils

object MapUtils {
    /**
     * 按值升序排好的新 Map(可继续 put)
     */
    @JvmStatic
    fun sortMapByValue(m: Map<String, String>?): MutableMap<String, String> {
        val sorted = LinkedHashMap<String, String>()
        m?.entries?.sortedBy { it.value }?.forEach { sorted[it.key] = it.value }
        return sorted
    }
}
