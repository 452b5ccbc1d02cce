/*
 * Binds each UserEntry into one discover row: an avatar loaded from API.PIC_PREFIX plus the face
 * path with a placeholder, the nickname, an age text with a sex icon, a thought status group, and
 * a VIP badge. Rows are recycled, so every view whose state depends on the item is set on both
 * branches of each check. addDataM sits beside the adapter's own addData and appends only users
 * that the current data does not already contain.
 */
package com.bravotix.benben.ui.main.fragment.adapter

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bravotix.benben.QzApplication
import com.bravotix.benben.R
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.model.API
import com.bravotix.benben.utils.DateUtils
import kotlinx.android.synthetic.main.ap_discover.view.*

class DiscoverAdapter(data: List<UserEntry>?) :
    BaseQuickAdapter<UserEntry, BaseViewHolder>(R.layout.ap_discover, data) {

    override fun convert(helper: BaseViewHolder, item: UserEntry) {
        Glide.with(mContext)
            .load(API.PIC_PREFIX + item.face)
            .apply(RequestOptions().placeholder(R.mipmap.head_image_placeholder))
            .into(helper.itemView.ap_discover_head)
        helper.itemView.ap_discover_nick.text = item.nick
        // The age string from DateUtils.dataToAge gets a trailing separator character, so the sex
        // icon drawn to its right follows it.
        helper.itemView.ap_discover_age.text = DateUtils.dataToAge(item.birth) + "，"
        // Only an exact match with this literal shows the boy icon. Any other value, including
        // null, shows the girl icon.
        if (item.sex == "男")
            helper.itemView.ap_discover_age.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.mipmap.ic_main_boy,
                0
            )
        else
            helper.itemView.ap_discover_age.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.mipmap.ic_main_girl,
                0
            )
        val thinkEntry = item.think
        // There are three states: with no think entry the group is GONE; with a non-empty think
        // that has a key in thinkIcons, its icon is loaded; otherwise the group shows the
        // empty-thought icon.
        if (thinkEntry != null) {
            val think = thinkEntry.think
            if (think != null && think.isNotEmpty() && QzApplication.get().thinkIcons.containsKey(
                    think
                )
            ) {
                helper.itemView.ap_discover_stat_gp.visibility = View.VISIBLE
                // The listener only logs. Returning false from both callbacks lets Glide go on and
                // set the bitmap, or its failure handling, on the target as usual.
                Glide.with(mContext).asBitmap()
                    .load(QzApplication.get().thinkIcons[think])
                    .listener(object : RequestListener<Bitmap> {
                        override fun onResourceReady(
                            resource: Bitmap?,
                            model: Any?,
                            target: Target<Bitmap>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            Log.i("disadapter", "----------onready:")
                            return false
                        }

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Bitmap>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            Log.i("disadapter", "----------onloaderror:" + e+"------"+QzApplication.get().thinkIcons[think].toString())
                            return false
                        }

                    }).into(helper.itemView.ap_discover_stat)

            }else{
                // Visibility is set again because a recycled row may have been left GONE by an
                // earlier item.
                helper.itemView.ap_discover_stat_gp.visibility = View.VISIBLE
                helper.itemView.ap_discover_stat.setImageResource(R.mipmap.ic_think_empty_little)
            }
        } else
            helper.itemView.ap_discover_stat_gp.visibility = View.GONE


        if (item.vip) {
            helper.itemView.ap_discover_vip.visibility = View.VISIBLE
        } else
            helper.itemView.ap_discover_vip.visibility = View.GONE
    }

    // contains relies on UserEntry equality and scans the whole data list for each input. For
    // example, data [A, B] and list [B, C] appends [C] and returns true. Duplicates inside list
    // itself are not filtered, and addData is called even when nothing is new.
    fun addDataM(list: List<UserEntry>): Boolean {//如果有新返回true
        val newUsers = arrayListOf<UserEntry>()
        for (user in list) {
            if (!data.contains(user))
                newUsers.add(user)
        }
        addData(newUsers)
        return newUsers.isNotEmpty()
    }
}
