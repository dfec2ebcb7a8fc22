/*
 * Row holder whose setText looks the view up on each call, skips an id it cannot find, and returns
 * itself so calls can be chained.
 */
package com.elmemex.weather.base.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class BaseRecyclerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun setText(viewId: Int, text: String): BaseRecyclerHolder {
        itemView.findViewById<TextView>(viewId)?.text = text
        return this
    }
}
