/*
 * Lets the user pick a city, posts it as an EventBus addCity message, then closes. Cities come
 * from a bundled CSV asset chosen by language and are loaded into allList in initData. Typing in
 * the search box refilters list, which backs searchAdapter, while an empty query shows the
 * hot-city grid instead. The location label works in two steps: a first tap hands request code 11
 * to RequestLocationDialog, a permission result with that code starts LocationViewModel and stores
 * the found city in cityBean, and a later tap posts that city.
 */
package com.elmemex.weather.ui.activity

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.NetworkUtils
import com.elmemex.base.util.statusbarutil.StatusBarUtil
import com.elmemex.base.util.toast
import com.elmemex.weather.R
import com.elmemex.weather.adapter.ChooseCityAdapter
import com.elmemex.weather.adapter.HotCityAdapter
import com.elmemex.weather.base.HOT_CITY
import com.elmemex.weather.base.adapter.BaseRecyclerAdapter
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.bean.CityDataBean
import com.elmemex.weather.ui.LocationViewModel
import com.elmemex.weather.ui.RequestLocationDialog
import com.elmemex.weather.utils.EventBusMsg
import com.elmemex.weather.utils.MsgType
import com.elmemex.weather.utils.readCsv
import kotlinx.android.synthetic.main.activity_choose_city.*
import org.greenrobot.eventbus.EventBus

class ChooseCityActivity : BaseActivity(), BaseRecyclerAdapter.OnItemClickListener {

    /**
     * list is handed to searchAdapter in initData and afterwards is only mutated in place. String
     * entries survive every search, and all other entries are replaced on each keystroke.
     */
    private var list: ArrayList<Any> = arrayListOf()
    /**
     * allList holds every parsed CSV row. The search filter and the hot-city lookup both treat its
     * elements as CityDataBean.
     */
    private var allList: ArrayList<Any> = arrayListOf()
    private var searchAdapter: ChooseCityAdapter? = null
    private var hotAdapter: HotCityAdapter? = null
    /**
     * cityBean stays null until location succeeds. It decides whether a tap on the location label
     * starts locating or posts the city.
     */
    private var cityBean: CityBean? = null

    /**
     * The factory ignores modelClass and always builds a LocationViewModel. This only works
     * because get asks for that same class.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return LocationViewModel() as T
            }
        }).get(LocationViewModel::class.java)
    }

    private val requestLocationDialog by lazy {
        RequestLocationDialog(this)
    }
    
    override fun getLayoutId(): Int = R.layout.activity_choose_city

    override fun initView() {
        StatusBarUtil.setTranslucentStatus(this)
        initClick()
        locationCity.setOnClickListener {
            // 还没有定位到城市时先请求定位
            if (cityBean == null){
                // Request code 11 is the same code that onRequestPermissionsResult reacts to.
                requestLocationDialog.requestAction(this, 11)
            }else {
                EventBus.getDefault().post(EventBusMsg().apply {
                    type = MsgType.addCity
                    data = cityBean
                })
                finish()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            // Any result with code 11 starts location, whatever grantResults holds. On success the
            // label shows the city. On failure it shows retry text and cityBean keeps its old
            // value.
            11 -> viewModel.startLocation({cityBean = it; locationCity?.text = it.city }, {locationCity?.text = "定位失败，点击重试"})
        }
    }

    private fun initClick() {
        textSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()){
                    gone(searchResultView, deleteIcon)
                    // The hot grid comes back only for zh_CN, because initData hides it for every
                    // other language.
                    if (language == Language.zh_CN)visible(hotCity)
                }else{
                    gone(hotCity)
                    visible(searchResultView, deleteIcon)
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Removes each non-String element in place, and i only advances when an element is
                // kept. For example, ["A", c1, c2, "B"] becomes ["A", "B"].
                var i = 0
                while (list.size > i){
                    if (list[i] !is String)list.removeAt(i) else i++
                }
                // Rows whose province, county or city contains the query are appended after the
                // kept Strings, and null fields count as no match. An empty query appends nothing.
                list.addAll(allList.filter {
                    if (it is CityDataBean && !s.isNullOrEmpty()){
                        it.province?.contains(s) == true || it.county?.contains(s) == true || it.city?.contains(s) == true
                    }else false
                })
                searchAdapter?.notifyDataSetChanged()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

        })
        back.setOnClickListener {
            finish()
        }
        deleteIcon.setOnClickListener {
            textSearch.setText("")
        }
    }

    override fun initData() {
        super.initData()

        if (language == Language.zh_CN){
            allList = readCsv(assets.open("cityidloc-20180625.csv"))
        }else{
            hotCity.visibility = View.GONE
            allList = readCsv(assets.open("globalcities.csv"))

        }
        searchAdapter = ChooseCityAdapter(this, list, R.layout.item_choose_city)
        searchResultView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        searchResultView.adapter = searchAdapter
        searchAdapter!!.setListent(this)

        hotAdapter = HotCityAdapter(this, HOT_CITY, R.layout.item_hot_city)
        hotCity.adapter = hotAdapter
        hotCity.layoutManager = GridLayoutManager(this, 3)
        hotAdapter!!.setListent(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // The name is read from the tapped cell's TextView, not looked up in HOT_CITY by
                // position.
                val hotCityName = view.findViewById<TextView>(R.id.hotCity).text
                //检查当前热门城市在不在列表里面
                try {
                    // The first row in CSV order whose city, county or province contains the name
                    // wins. No match, a non-CityDataBean element or a null field throws, and the
                    // empty catch turns that into closing the screen without adding a city.
                    val city = allList.first {
                        it as CityDataBean
                        it.city!!.contains(hotCityName) || it.county!!.contains(hotCityName) || it.province!!.contains(hotCityName)
                    }
                    chooseCity(city as CityDataBean)
                }catch (e: Exception) { }
                finish()
            }
        })
    }

    override fun onItemClick(view: View, position: Int) {
        val item = searchAdapter?.getItem(position)
        // Null and String items are not chosen, but tapping them still closes the screen.
        if (item == null || item is String){
        }else if (item is CityDataBean){

            chooseCity(item)
        }

        finish()
    }

    private fun chooseCity(item: CityDataBean) {
        // Both network checks must pass. Otherwise only a toast appears, and the callers still
        // call finish.
        if (NetworkUtils.isAvailable(this) && NetworkUtils.isConnected(this)) {
            val city = CityBean().also {
                // The CSV row's id becomes the cityCode of the posted CityBean.
                it.cityCode = item.id
                it.city = item.city
                it.province = item.province
                it.county = item.county
                it.address = item.address
                it.longitude = item.longitude
                it.latitude = item.latitude
            }
            EventBus.getDefault().post(EventBusMsg().apply {
                type = MsgType.addCity
                data = city
            })
        }else{
            toast("没有网络，添加城市失败")
        }
    }

    companion object {
        private const val IS_FIRST = "first_sss"
        /**
         * The flag is stored under IS_FIRST, and isFirst reads it back from the launching intent.
         */
        fun getIntent(context: Context, isFirst : Boolean = false): Intent{
            val intent = Intent(context, ChooseCityActivity::class.java)
            intent.putExtra(IS_FIRST, isFirst)
            return intent
        }
    }
    /**
     * Read lazily, so it falls back to false when the intent or the extra is missing.
     */
    private val isFirst by lazy { intent?.getBooleanExtra(IS_FIRST, false) ?: false }
}
