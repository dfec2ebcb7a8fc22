package com.elmemex.weather.adapter

import android.content.Context
import com.elmemex.weather.R
import com.elmemex.weather.base.adapter.BaseRecyclerAdapter
import com.elmemex.weather.base.adapter.BaseRecyclerHolder
import com.elmemex.weather.bean.CityDataBean

/**
 * 搜索结果：String 是分组标题，CityDataBean 显示 区/县 市 省（相同的只显示一次）
 */
class ChooseCityAdapter(
    context: Context, list: ArrayList<Any>, itemLayoutId: Int
) : BaseRecyclerAdapter<Any>(context, list, itemLayoutId) {
    override fun convert(holder: BaseRecyclerHolder?, item: Any?, position: Int) {
        when (item) {
            is String -> holder?.setText(R.id.chooseCityName, item)
            is CityDataBean -> holder?.setText(R.id.chooseCityName,
                listOf(item.county, item.city, item.province).filter { !it.isNullOrEmpty() }.distinct().joinToString(" "))
        }
    }
}
