package com.elmemex.weather.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.weather.R
import com.elmemex.weather.bean.PayBean

/**
 * VIP 套餐列表，始终只有一个选中，点哪个选哪个
 */
class VipRecylerViewAdapter(private val list: List<PayBean>) : RecyclerView.Adapter<VipRecylerViewAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_vip_name)
        val price: TextView = view.findViewById(R.id.tv_vip_price)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_vip, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list[position]
        holder.name.text = bean.name
        holder.price.text = String.format("¥%.2f", bean.price)
        holder.itemView.isSelected = bean.select
        holder.itemView.setOnClickListener {
            list.forEach { it.select = false }
            bean.select = true
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = list.size
}
