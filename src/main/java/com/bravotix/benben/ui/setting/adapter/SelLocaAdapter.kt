/*
 * Binds alphabet-indexed location entries from AZBaseAdapter's mDataList: each row shows the
 * entry's value and reports that value to selectClickListener when tapped. ItemHolder looks up the
 * name view once per holder so rebinding reuses it.
 */
package com.bravotix.benben.ui.setting.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravotix.benben.R
import com.bravotix.benben.widget.azlist.AZBaseAdapter
import com.bravotix.benben.widget.azlist.AZItemEntity

class SelLocaAdapter(dataList: List<AZItemEntity<String>>) : AZBaseAdapter<String, SelLocaAdapter.ItemHolder>(dataList) {
    var selectClickListener:((String)->Unit)?=null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        return ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.ap_sel_loca, parent, false))
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        // Empty or null values set a blank label, which also clears text left over from a recycled
        // holder.
        if (!TextUtils.isEmpty(mDataList[position].value)) {
            holder.mTextName.text = mDataList[position].value
        } else {
            holder.mTextName.text = ""
        }

        holder.itemView.setOnClickListener {
            // Reads the entry at the position captured when the row was bound, so the list must be
            // rebound after it changes for the reported value to match.
            selectClickListener?.invoke(mDataList[position].value)

        }


    }

    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mTextName: TextView = itemView.findViewById(R.id.ap_selloca_name)
    }

}
