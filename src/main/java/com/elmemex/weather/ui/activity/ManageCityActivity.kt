/*
 * Lists the saved cities and owns that list for the whole app. The companion loads it once from
 * preferences, HomeActivity changes it, and saveCitys writes it back. The adapter wraps the same
 * list object, so rows reflect changes after a notify. Tapping a row returns to the home page at
 * that position.
 */
package com.elmemex.weather.ui.activity

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.statusbarutil.StatusBarUtil
import com.elmemex.weather.R
import com.elmemex.weather.base.adapter.BaseRecyclerAdapter
import com.elmemex.weather.base.adapter.BaseRecyclerHolder
import com.elmemex.weather.bean.CityBean
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_manage_city.*

/**
 * 城市管理：列出已添加的城市，点击回到首页显示该城市，也可以去添加城市
 */
class ManageCityActivity : BaseActivity(), BaseRecyclerAdapter.OnItemClickListener {

    private val adapter by lazy {
        object : BaseRecyclerAdapter<CityBean>(this, showCitys, R.layout.item_manage_city) {
            override fun convert(holder: BaseRecyclerHolder?, item: CityBean?, position: Int) {
                // Example: county "海淀" and city "北京" give "海淀 北京". Empty names are dropped and
                // equal names collapse, so county "北京" with city "北京" gives "北京".
                holder?.setText(R.id.manageCityName,
                    listOf(item?.county, item?.city).filter { !it.isNullOrEmpty() }.distinct().joinToString(" "))
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_manage_city

    override fun initView() {
        StatusBarUtil.setTranslucentStatus(this)
        cityList.layoutManager = LinearLayoutManager(this)
        cityList.adapter = adapter
        adapter.setListent(this)
        back.setOnClickListener { finish() }
        addCity.setOnClickListener { startActivity(ChooseCityActivity.getIntent(this, false)) }
    }

    override fun onResume() {
        super.onResume()
        // 从添加城市回来时首页可能已经加了城市
        adapter.notifyDataSetChanged()
    }

    override fun onItemClick(view: View, position: Int) {
        // The row position doubles as the home page index because both screens read the same list
        // in the same order.
        startActivity(Intent(this, HomeActivity::class.java).putExtra(HomeActivity.INDEX, position)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    companion object {
        private const val SHOW_CITYS = "show_citys"

        /**
         * 已添加的城市，第一次用到时从 SP 读出，改动后调用 saveCitys 保存
         */
        val showCitys: MutableList<CityBean> by lazy {
            // A missing entry gives an empty list. The lazy block runs once, so later edits live
            // only in memory until saveCitys is called.
            SPUtil.getInstance().getString(SHOW_CITYS)?.let {
                Gson().fromJson<MutableList<CityBean>>(it, object : TypeToken<MutableList<CityBean>>() {}.type)
            } ?: mutableListOf()
        }

        fun saveCitys() {
            SPUtil.getInstance().putString(SHOW_CITYS, Gson().toJson(showCitys))
        }
    }
}
