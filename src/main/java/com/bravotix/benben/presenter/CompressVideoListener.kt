/*
 * Tracks one video compression for a chat item. The optional view is visible while compressing and
 * hidden afterwards. On success, msgStat becomes 2 and content points at outputP; on failure,
 * msgStat becomes 3. In either case the adapter item at mPos is refreshed.
 */
package com.bravotix.benben.presenter

import android.view.View

import com.bravotix.benben.greendao.entry.ChatEntry
import com.vincent.videocompressor.VideoCompress

class CompressVideoListener constructor(
    private val v: View?,
    private val bean: ChatEntry,
    private val outputP: String,
    private val presenter: ChatPresenter,
    private val mPos: Int
) : VideoCompress.CompressListener {
    override fun onStart() {
        v?.visibility = View.VISIBLE
    }

    override fun onSuccess() {
        v?.visibility = View.INVISIBLE
        bean.msgStat = 2
        bean.content = outputP
        presenter.getMView()?.notifyAdapterItemChanged(mPos)
    }

    override fun onFail() {
        v?.visibility = View.INVISIBLE
        bean.msgStat = 3
        presenter.getMView()?.notifyAdapterItemChanged(mPos)
    }

    override fun onProgress(percent: Float) {
        // no-op
    }
}
