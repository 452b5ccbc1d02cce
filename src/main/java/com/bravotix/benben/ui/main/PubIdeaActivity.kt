/*
 * A chat-style screen for publishing a thought, built by appending rows to a RecyclerView adapter
 * whose row kinds are integer item types. It first asks the server for the user's previous
 * thought. If there is one, it offers a choice row to resend it or pick a new one; otherwise, or
 * on any failure, it shows a suggestion prompt. Suggestions from API.GET_THINK_TYPE are shuffled
 * into apData, moved in batches of up to six into currentData, and revealed one row at a time by
 * delayed posts. Publishing posts to API.PUB_THINK and returns the server's record as the activity
 * result.
 */
package com.bravotix.benben.ui.main

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.bravotix.benben.QzApplication
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.MultEntry
import com.bravotix.benben.entry.MyThinkEntry
import com.bravotix.benben.entry.ThinkEntry
import com.bravotix.benben.entry.ThinkTypeEntry
import com.bravotix.benben.model.API
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.main.adapter.PubIdeaAdapter2
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.utils.TipsUtil

import kotlinx.android.synthetic.main.activity_pub_idea.*

import java.util.Collections

class PubIdeaActivity : BaseActivity() {

    /**
     * Every row is appended here. Scrolling targets data.size - 1 + headerLayoutCount, so the last
     * row is reached past the single header view.
     */
    lateinit var adapter: PubIdeaAdapter2
    lateinit var headView: View
    /**
     * Makes initPreData add its prompt row at most once, whether it is reached from getMyThink's
     * fallback or from the newThinkTxt choice.
     */
    var predata: Boolean = false
    /**
     * Never cleared, so the suggestion request is sent at most once per activity, however often
     * showSelDataListener fires.
     */
    var getThinkList = false
    /**
     * True from the moment addNextData posts a delayed row until that row is inserted. Item
     * clicks, the next button, onDataLoadEndListener and typed publishing are ignored while it is
     * set.
     */
    private var prepareData: Boolean = false

    /**
     * Set-once guards for the two hint rows, so each hint row appears at most once.
     */
    var setEditHint = false
    var setEditHint2 = false
    private val resendTxt = "重发一次"
    private val newThinkTxt = "发新的想法"

    /**
     * Holds the previous thought only when the server returned a non-empty one. It stays empty
     * otherwise, and the resend branch then skips the publish call.
     */
    private var lastThink = ""

    override fun initView() {
        adapter = PubIdeaAdapter2(activity!!, null)
        pub_idea_ry.layoutManager = LinearLayoutManager(mContext)
        pub_idea_ry.adapter = adapter
        headView = LayoutInflater.from(mContext).inflate(R.layout.layout_pubidea_head, null, false)
        adapter.setHeaderView(headView)
        pub_idea_edit.addTextChangedListener(mTextWatcher)

        // Starts the conversation. Every outcome of this request ends in either the type 113
        // choice row or the type 115 prompt row.
        getMyThink()
    }

    /**
     * Each failure path falls back to initPreData(true): an unsuccessful response, a null or empty
     * think, or onError.
     */
    private fun getMyThink() {
        OkGo.post<MyThinkEntry>(API.GET_MY_THINK)
            .execute(object : JsonCallback<MyThinkEntry>() {
                override fun onSuccess(response: Response<MyThinkEntry>) {
                    if (response.isSuccessful) {
                        if (response.body().think != null) {
                            if (response.body().think.isNotEmpty()) {
                                lastThink = response.body().think
                                initPreThinkData(response.body().think)
                            } else {
                                initPreData(true)
                            }
                        } else {
                            initPreData(true)
                        }
                    } else {
                        initPreData(true)
                    }
                }

                override fun onError(response: Response<MyThinkEntry>) {
                    super.onError(response)
                    initPreData(true)
                }
            })
    }

    private fun initPreThinkData(think: String) {
        // The two choice labels travel in content and icon. The child-click listener tells them
        // apart only by comparing the text with resendTxt and newThinkTxt.
        val title = "你上次发的想法是“$think”，你想："
        var entry = ThinkTypeEntry()
        entry.title = title
        entry.content = resendTxt
        entry.icon = newThinkTxt
        // Type 113 is the two-choice row. For a previous thought "X", the title quotes X inside
        // the prompt text.
        adapter.addData(arrayListOf(MultEntry(113, entry)))
        pub_idea_ry.smoothScrollToPosition(adapter.data.size - 1 + adapter.headerLayoutCount)
    }

    private fun initPreData(first: Boolean) {
        if (predata) return
        predata = true
        var entry = ThinkTypeEntry()
        entry.title = "BenBen将为你推荐以下想法："
        // Type 115 is the suggestion prompt. The item click listener ignores taps on it.
        adapter.addData(arrayListOf(MultEntry(115, entry)))
        pub_idea_ry.smoothScrollToPosition(adapter.data.size - 1 + adapter.headerLayoutCount)
    }

    /**
     * Called through adapter.onTitleShowFinishListener. It appends a single type 111 notice that
     * only the latest thought is shown.
     */
    private fun setTitleHint() {
        if (setEditHint) return
        setEditHint = true
        var entry = ThinkTypeEntry()
        entry.content = "BenBen只展示你最新的一条想法"
        adapter.addData(arrayListOf(MultEntry(111, entry)))
        pub_idea_ry.smoothScrollToPosition(adapter.data.size - 1 + adapter.headerLayoutCount)
    }

    private fun setEditHint2() {
        if (setEditHint2) return
        setEditHint2 = true
        var entry = ThinkTypeEntry()
        entry.content = "知道了......"
        adapter.addData(arrayListOf(MultEntry(111, entry)))
        pub_idea_ry.smoothScrollToPosition(adapter.data.size - 1 + adapter.headerLayoutCount)
    }

    /**
     * A tap hides the keyboard unless the row is type 114. The tap is then ignored if the row is
     * already selected, is type 111, 112 or 115, or if a row is animating or pending. Otherwise
     * its position becomes selectPosition, all rows are rebound, and the confirm button takes the
     * main color.
     */
    override fun initData() {
        adapter.setOnItemClickListener { adapter, view, position ->
            val type = (adapter.data[position] as MultEntry<*>).itemType
            if (type != 114) {
                ScreenUtil.hideSoftKeyboard(activity)
            }
            if (this.adapter.selectPosition == position || type == 111 || type == 112 || type == 115 || this.adapter.animing || prepareData) return@setOnItemClickListener
            this.adapter.selectPosition = position
            this.adapter.notifyDataSetChanged()
            pub_idea_sure.setTextColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.mian_color
                )
            )
        }
        // Each call from the adapter reveals the next suggestion, or an end-of-batch row.
        adapter.setNextDataListener = {
            addNextData()
        }
    }

    /**
     * On stat "ok", the list is shuffled in place, appended to apData, followed by a type 114 row,
     * and loadMoreData starts the first batch. Non-ok or failed responses add nothing.
     */
    private fun getThinkList() {
        if (getThinkList) return
        getThinkList = true
        OkGo.post<BaseEntry<ThinkTypeEntry>>(API.GET_THINK_TYPE)
            .tag(this)
            .execute(object : JsonCallback<BaseEntry<ThinkTypeEntry>>() {
                override fun onSuccess(response: Response<BaseEntry<ThinkTypeEntry>>) {
                    if (response.isSuccessful && response.body().stat == "ok") {
                        val data = response.body().think
                        data?.let {
                            // The suggestion order differs on each load, so batches are not stable
                            // between visits.
                            Collections.shuffle(it)
                            apData.addAll(it)
                            val entry = ThinkTypeEntry()
                            entry.content = ""
                            adapter.addData(
                                arrayListOf(
                                    MultEntry(114, entry)
                                )
                            )
                            pub_idea_ry.smoothScrollToPosition(adapter.data.size - 1 + adapter.headerLayoutCount)
                            loadMoreData()
                        }
                        data?.forEach {
                            // Stores each title's three icon variants in application-wide maps.
                            // thinkIcons.containsKey is later used to tell known titles from
                            // custom text.
                            QzApplication.get().thinkIcons.put(it.title, it.icon)
                            QzApplication.get().thinkBlackIcons.put(it.title, it.icon_black)
                            QzApplication.get().thinkGreyIcons.put(it.title, it.icon_grey)
                        }


                    }
                }
            })
    }

    /**
     * With suggestions queued, the first one is shown as a type 110 row after 800 ms and removed
     * from currentData. Otherwise, after 500 ms, an end row is added: type 112 if apData still
     * holds unbatched suggestions, or a type 111 notice if all have been used. prepareData is set
     * before the post and cleared inside it.
     */
    private fun addNextData() {
        if (currentData.isNotEmpty()) {
            prepareData = true
            pub_idea_ry.postDelayed({
                val entry = currentData[0]
                adapter.addData(arrayListOf(MultEntry(110, entry)))
                currentData.removeAt(0)
                pub_idea_ry.smoothScrollToPosition(adapter.data.size - 1 + adapter.headerLayoutCount)
                prepareData = false
            }, 800)
        } else {
            prepareData = true
            pub_idea_ry.postDelayed({
                val entry = ThinkTypeEntry()
                if (apData.isNotEmpty()) {
                    entry.content = "BenBen 为你提供以上想法，请点击选择发布"
                    adapter.addData(arrayListOf(MultEntry(112, entry)))
                } else {
                    entry.content = "BenBen 提示：根据回复率仅能提供以上想法"
                    adapter.addData(arrayListOf(MultEntry(111, entry)))
                }
                pub_idea_ry.smoothScrollToPosition(adapter.data.size - 1 + adapter.headerLayoutCount)
                prepareData = false
            }, 500)
        }
    }

    /**
     * apData holds fetched suggestions not yet batched. currentData holds the current batch still
     * waiting to be revealed.
     */
    var apData = arrayListOf<ThinkTypeEntry>()
    var currentData = arrayListOf<ThinkTypeEntry>()

    /**
     * Counts loadMoreData calls that found apData empty. Calls 1 and 2 add the reply-rate notice,
     * call 3 adds the final notice, and later calls add nothing but still increment.
     */
    var noMore = 1
    /**
     * Moves suggestions from the front of apData into currentData, at most six at a time. For
     * example, 14 suggestions give batches of 6, 6 and 2. Exactly six takes the else branch and
     * moves them all. addNextData then reveals the first one.
     */
    private fun loadMoreData() {
        if (apData.isNotEmpty()) {
            if (apData.size > 6) {
                repeat(6) {
                    currentData.add(apData[0])
                    apData.removeAt(0)
                }
            } else {

                currentData.addAll(apData)
                apData.clear()
            }
            addNextData()
        } else {
            if (noMore < 3) {
                val entry = ThinkTypeEntry()
                entry.content = "BenBen 提示：根据回复率仅能提供以上想法"
                adapter.addData(arrayListOf(MultEntry(111, entry)))
                pub_idea_ry.smoothScrollToPosition(adapter.data.size - 1 + adapter.headerLayoutCount)
            } else if (noMore == 3) {
                val entry = ThinkTypeEntry()
                entry.content = "有完没完！没了，没了就是没了"
                adapter.addData(arrayListOf(MultEntry(111, entry)))
                pub_idea_ry.smoothScrollToPosition(adapter.data.size - 1 + adapter.headerLayoutCount)
            }
            noMore++
        }
    }

    override fun initEvent() {
        // Returning false leaves the touch unconsumed, so the list still scrolls after the
        // keyboard is hidden.
        pub_idea_ry.setOnTouchListener { _, _ ->
            ScreenUtil.hideSoftKeyboard(activity)
            false
        }
        pub_idea_bg.setOnClickListener {
            finish()
        }

        // Uses the same guard as onDataLoadEndListener. A new batch is loaded only when nothing is
        // animating or pending and the current batch is fully revealed.
        pub_idea_next.setOnClickListener {
            if (!adapter.animing && currentData.isEmpty() && !prepareData) {
                loadMoreData()
            }
        }

        adapter.onTitleShowFinishListener = {
            setTitleHint()
        }
        adapter.onDataLoadEndListener = {
            if (!adapter.animing && currentData.isEmpty() && !prepareData) {
                loadMoreData()
            }
        }

        // rePubSuccess runs whenever resendTxt is tapped, including when lastThink is empty.
        adapter.onItemChildClickListener = { _, _, txt ->
            if (txt == resendTxt) {
                if (lastThink.isNotEmpty()) {
                    if (application.thinkIcons.containsKey(lastThink)) {
                        pubIdea(lastThink, "", true)
                    } else {
                        pubIdea(lastThink, "", true)
                    }
                }
                rePubSuccess()
            } else if (txt == newThinkTxt) {
                // initPreData adds the prompt only if it has not been shown yet, so repeated taps
                // add no more rows.
                initPreData(false)
            }
            ScreenUtil.hideSoftKeyboard(activity)
        }

        adapter.showSelDataListener = {
            getThinkList()
        }

        // Lets the adapter request a scroll to the last row, using the same header-offset index as
        // elsewhere.
        adapter.scrollToBottomListener = {
            pub_idea_ry.smoothScrollToPosition(adapter.data.size - 1 + adapter.headerLayoutCount)
        }

        // A normal publish: on stat "ok" it shows the server message and closes the screen.
        adapter.onPubClickListener = { title, note ->
            pubIdea(title, note)
        }

        pub_idea_sure.setOnClickListener {
            // -1 means no suggestion is selected. Otherwise the title is read from adapter.data at
            // the same index that the item click listener stored.
            if (adapter.selectPosition == -1) {
                TipsUtil.showToast(mContext, "请选择一个想法")
                return@setOnClickListener
            }
            val title =
                adapter.data[adapter.selectPosition].bean.title
            pubIdea(title, "")
        }

        pub_idea_sure2.setOnClickListener {
            // Typed text is accepted only when no suggestion row is pending. Titles already in
            // thinkIcons are sent with an empty note. As with a resend, the timers below close the
            // screen, so the publish itself neither toasts nor finishes.
            if (adapter.animing || currentData.isNotEmpty() || prepareData) return@setOnClickListener
            // Whitespace-only input trims to empty and is ignored.
            val edit = pub_idea_edit.text.toString().trim()
            if (edit.isEmpty()) return@setOnClickListener
            if (application.thinkIcons.containsKey(edit)) {
                pubIdea(edit, "", true)
            } else {
                pubIdea(edit, "自定义", true)
            }

            // The "analysing" row appears at once. The success row at 6 s and the finish at 7 s
            // are scheduled without waiting for the publish response.
            var entry = ThinkTypeEntry()
            entry.content = "BenBen已收到您的想法，正在分析中......"
            adapter.addData(arrayListOf(MultEntry(111, entry)))
            pub_idea_ry.smoothScrollToPosition(adapter.data.size - 1 + adapter.headerLayoutCount)

            var entry2 = ThinkTypeEntry()
            entry2.content = "您的想法已发布成功"
            val data2 = MultEntry(111, entry2)

            pub_idea_sure2.postDelayed({
                adapter.addData(arrayListOf(data2))
                pub_idea_ry.smoothScrollToPosition(adapter.data.size - 1 + adapter.headerLayoutCount)
            }, 6000)

            pub_idea_sure2.postDelayed({
                finish()
            }, 7000)

            // The request already holds its own copy of the text, so clearing the field does not
            // affect what is sent.
            pub_idea_edit.setText("")
        }
    }

    /**
     * Publishes in normal mode: a toast and finish on success.
     */
    private fun pubIdea(think: String, note: String) {
        pubIdea(think, note, false)
    }

    /**
     * On stat "ok", the published text is copied into record.think and record.userinfor.think. The
     * record is then returned under "entry" with RESULT_OK, so the caller receives the text that
     * was actually sent.
     */
    private fun pubIdea(think: String, note: String, rePub: Boolean) {
        OkGo.post<BaseEntry<ThinkEntry>>(API.PUB_THINK)
            .params("think", think)
            .params("note", note)
            .execute(object : JsonCallback<BaseEntry<ThinkEntry>>() {
                override fun onSuccess(response: Response<BaseEntry<ThinkEntry>>) {
                    if (response.isSuccessful) {
                        // A resend or typed thought skips the toast and does not finish here.
                        // rePubSuccess and pub_idea_sure2 close the screen on their own timers.
                        if(!rePub) TipsUtil.showToast(mContext, response.body().msg!!)
                        if (response.body().stat == "ok") {
                            val result = Intent()
                            val record = response.body().record
                            val userThink =
                                record?.userinfor?.think
                            userThink?.think = think
                            record?.think = think
                            result.putExtra("entry", record)
                            setResult(Activity.RESULT_OK, result)
                            if(!rePub) finish()
                        }
                    }
                }
            })
    }

    /**
     * Uses the same timing as the typed-thought path. A "sending" row appears at once, the success
     * row after 6 s, and the screen closes after 7 s.
     */
    private fun rePubSuccess() {
        var entry = ThinkTypeEntry()
        entry.content = "BenBen正在发送你的想法......"
        val data = MultEntry(111, entry)
        adapter.addData(arrayListOf(data))
        pub_idea_ry.smoothScrollToPosition(adapter.data.size - 1 + adapter.headerLayoutCount)

        var entry2 = ThinkTypeEntry()
        entry2.content = "您的想法已发布成功"
        val data2 = MultEntry(111, entry2)

        pub_idea_sure2.postDelayed({
            adapter.addData(arrayListOf(data2))
            pub_idea_ry.smoothScrollToPosition(adapter.data.size - 1 + adapter.headerLayoutCount)
        }, 6000)

        pub_idea_sure2.postDelayed({
            finish()
        }, 7000)
    }


    /**
     * Every close path passes through here, including the background tap and the delayed timers,
     * so each one plays the same exit animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.finish_anim_enter, R.anim.finish_anim_exit)
    }

    private val mTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
        }

        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {

        }


        // Text containing a space returns early, leaving the send button in its previous state.
        // Otherwise at least two characters are needed: "hi" enables the button in the main color,
        // while "h" disables it and greys it out.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.toString().contains(" ")) {
                val newArray = s.toString().split(" ")
                val allString = StringBuilder()
                newArray.forEach {
                    allString.append(it)
                }

                return
            }

            if (s.isNotEmpty() && s.length >= 2) {
                pub_idea_sure2.isClickable = true
                pub_idea_sure2.setTextColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.mian_color
                    )
                )
            } else {
                pub_idea_sure2.isClickable = false
                pub_idea_sure2.setTextColor(ContextCompat.getColor(mContext, R.color.tv_999))
            }
        }
    }

    override fun onDestroy() {
        // Detaches the watcher that was added in initView before the base class tears the view
        // down.
        pub_idea_edit.removeTextChangedListener(mTextWatcher)
        super.onDestroy()
    }

    /**
     * Supplies the layout whose views are reached through the synthetic imports.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_pub_idea
    }
}
