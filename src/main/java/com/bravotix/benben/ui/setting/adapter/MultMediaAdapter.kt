/*
 * Shows media thumbnails with a play badge for non-picture items and an optional selection marker.
 * The model field picks the mode. With MODEL_SHOW_MEDIA the marker is hidden; with any other value
 * it is shown, checked when the item is in selMedia. The adapter never changes selMedia or model
 * itself, so callers update them and refresh the list.
 */
package com.bravotix.benben.ui.setting.adapter

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bravotix.benben.R
import com.bravotix.benben.entry.MediaEntry
import com.bravotix.benben.model.API
import java.util.ArrayList

class MultMediaAdapter(data: List<MediaEntry>?) :
    BaseQuickAdapter<MediaEntry, BaseViewHolder>(R.layout.ap_mult_media, data) {

    val MODEL_SHOW_MEDIA = 0
    /**
     * Matching uses MediaEntry equality, so the entries added here must compare equal to the list
     * items.
     */
    var selMedia = ArrayList<MediaEntry>()
    var MODEL_SHOW_SELECT = 1
    var model =MODEL_SHOW_MEDIA
    override fun convert(helper: BaseViewHolder, item: MediaEntry) {
        Glide.with(mContext).load(API.PIC_PREFIX+item.thum).into(helper.itemView.findViewById<ImageView>(R.id.ap_mulm_img))
        // Any type other than "pic", null included, shows the play badge.
        if (item.type == "pic") {
            helper.itemView.findViewById<ImageView>(R.id.ap_mulm_play).visibility = View.GONE
        } else {
            helper.itemView.findViewById<ImageView>(R.id.ap_mulm_play).visibility = View.VISIBLE
        }
        // Compared against MODEL_SHOW_MEDIA only, so every other model value acts as select mode.
        if (model == MODEL_SHOW_MEDIA) {
            helper.itemView.findViewById<ImageView>(R.id.ap_mulm_sel).visibility = View.GONE
        } else {
            helper.itemView.findViewById<ImageView>(R.id.ap_mulm_sel).visibility = View.VISIBLE
            if (selMedia.contains(item)) {
                helper.itemView.findViewById<ImageView>(R.id.ap_mulm_sel)
                    .setImageResource(R.mipmap.ic_pic_select)
            } else {
                helper.itemView.findViewById<ImageView>(R.id.ap_mulm_sel)
                    .setImageResource(R.mipmap.ic_pic_usel)
            }

        }
    }
}
