/*
 * Fills hot-city rows: each String item is written into the hotCity view, while a null holder or a
 * non-String item leaves the row unchanged.
 */
package com.elmemex.weather.adapter

import android.content.Context
import com.feisu.weather.R
import com.elmemex.weather.base.adapter.BaseRecyclerAdapter
import com.elmemex.weather.base.adapter.BaseRecyclerHolder

class HotCityAdapter(
    context: Context, list: ArrayList<Any>, itemLayoutId: Int
) : BaseRecyclerAdapter<Any>(context, list, itemLayoutId) {
    override fun convert(holder: BaseRecyclerHolder?, item: Any?, position: Int) {
        if (item is String && holder != null) {
            holder.setText(R.id.hotCity, item)
        }
    }
}
