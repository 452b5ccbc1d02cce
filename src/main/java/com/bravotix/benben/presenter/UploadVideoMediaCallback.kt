/*
 * Reports a chat media upload for one adapter position. Progress goes into the optional TextView
 * at most about every 300 ms, and a successful reply is passed to presenter.paresResult. An HTTP
 * or network failure clears the text, sets msgStat to 2, refreshes the item and shows the status
 * code in a toast.
 */
package com.bravotix.benben.presenter

import android.app.Activity
import android.widget.TextView

import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import com.bravotix.benben.greendao.entry.ChatEntry
import com.bravotix.benben.utils.TipsUtil

class UploadVideoMediaCallback(
    private val pTv: TextView?,
    private val presenter: ChatPresenter,
    private val activity: Activity,
    private val type: String,
    private val bean: ChatEntry,
    private val position: Int
) : StringCallback() {
    /**
     * Time of the last progress update; starting at 0 means the first progress callback always
     * updates the text.
     */
    var uploadTime: Long = 0

    override fun onSuccess(response: Response<String>) {
        pTv!!.text = ""
        if (response.isSuccessful) {
            presenter.paresResult(activity, type, response.body(), bean, position)
        } else {
            bean.msgStat = 2
            presenter.getMView()?.notifyAdapterItemChanged(position)
            TipsUtil.showToast(activity, "${response.code()}")
        }
    }

    override fun onError(response: Response<String>) {
        super.onError(response)
        TipsUtil.showToast(activity, "${response.code()}")
        pTv!!.text = ""
        bean.msgStat = 2
        presenter.getMView()?.notifyAdapterItemChanged(position)
    }

    override fun uploadProgress(progress: Progress?) {
        val fraction = progress!!.fraction
        // For example, with uploadTime at 1000 and the clock at 1250 nothing changes; at 1301 a
        // fraction of 0.456 shows "45%".
        if (System.currentTimeMillis() - uploadTime > 300) {
            pTv!!.text = "${(fraction * 100).toInt()}%"
            // 到达时间间隔
            uploadTime = System.currentTimeMillis()
        }
    }
}
