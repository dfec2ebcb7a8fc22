package com.elmemex.base.baseclass

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseMvpFragment<V, P : BasePresenter<V>> : Fragment() {
    var mPresenter: P? = null
    val baseActivity: BaseActivity get() = activity as BaseActivity

    abstract fun createPresenter(): P

    abstract val layoutId: Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutId, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 每次建视图都重新绑定,onDestroyView 里解绑
        if (mPresenter == null) mPresenter = createPresenter()
        @Suppress("UNCHECKED_CAST")
        mPresenter?.attachView(this as V)
        initView()
    }

    open fun initView() {}

    fun showLoading() {
        (activity as? BaseActivity)?.loadingDialog?.show()
    }

    fun dismissLoading() {
        (activity as? BaseActivity)?.loadingDialog?.dismiss()
    }

    fun gone(vararg views: View) {
        views.forEach { it.visibility = View.GONE }
    }
}
