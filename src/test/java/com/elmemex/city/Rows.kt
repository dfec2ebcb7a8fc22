/*
 * Lays out a RecyclerView at a fixed 1080×5000 size after draining the main looper, then casts
 * every child to TextView so tests can read row text.
 */
package com.elmemex.city

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf

/** 让列表排一次版，返回各行（条目布局的根都是 TextView） */
internal fun RecyclerView.rows(): List<TextView> {
    shadowOf(Looper.getMainLooper()).idle()
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 5000)
    return (0 until childCount).map { getChildAt(it) as TextView }
}
