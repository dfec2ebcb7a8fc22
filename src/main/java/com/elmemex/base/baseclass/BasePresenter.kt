package com.elmemex.base.baseclass

import java.lang.ref.WeakReference

open class BasePresenter<V> {
    protected var mMvpView: WeakReference<V>? = null

    fun attachView(view: V) {
        mMvpView = WeakReference(view)
    }

    open fun detachView() {
        mMvpView?.clear()
        mMvpView = null
    }
}
