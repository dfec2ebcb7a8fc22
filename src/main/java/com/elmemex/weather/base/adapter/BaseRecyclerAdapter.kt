/*
 * Base adapter for a list with one row layout. Subclasses fill each row in convert, and one
 * optional listener receives row clicks. The list is the caller's own object, which getItemCount
 * and onBindViewHolder read as it is at that moment, so the caller must notify after changing it.
 */
package com.elmemex.weather.base.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * 一种条目布局的列表适配器，list 由调用方持有，改动后调用方自己 notify
 */
abstract class BaseRecyclerAdapter<T>(
    private val context: Context, private val list: List<T>, private val itemLayoutId: Int
) : RecyclerView.Adapter<BaseRecyclerHolder>() {
    private var listener: OnItemClickListener? = null

    fun setListent(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun getItem(position: Int): T? = list.getOrNull(position)

    override fun getItemCount(): Int = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerHolder =
        BaseRecyclerHolder(LayoutInflater.from(context).inflate(itemLayoutId, parent, false))

    override fun onBindViewHolder(holder: BaseRecyclerHolder, position: Int) {
        convert(holder, list[position], position)
        // Reads adapterPosition when the click happens rather than the bound position, so a row
        // that moved since binding reports where it is now. With no listener set, clicks do
        // nothing.
        holder.itemView.setOnClickListener { listener?.onItemClick(it, holder.adapterPosition) }
    }

    abstract fun convert(holder: BaseRecyclerHolder?, item: T?, position: Int)

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
