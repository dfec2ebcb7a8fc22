package com.elmemex.base.net

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class BaseOkhttp private constructor() {
    companion object {
        private val baseOkhttp by lazy { BaseOkhttp() }

        fun getInstance(): BaseOkhttp = baseOkhttp
    }

    private val client = OkHttpClient()

    /**
     * GET url?params,回调在子线程
     */
    fun getJson(url: String, params: String, callBack: RequestCallback): Call {
        val call = client.newCall(Request.Builder().url("$url?$params").build())
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A call cancelled on purpose reports nothing
                if (!call.isCanceled()) callBack.onFailure(e.message, e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) callBack.onSuccess(it.body?.string() ?: "")
                    else callBack.onFailure(it.code.toString() + " " + it.message, null)
                }
            }
        })
        return call
    }

    interface RequestCallback {
        fun onSuccess(response: String)
        fun onFailure(msg: String?, e: Exception?)
    }
}
