/*
 * Binds a scripted, chat-like list in which rows of several item types reveal their text one
 * character at a time, then let the user pick or write an idea to publish. convert dispatches on
 * each entry's itemType. Typed rows schedule per-character steps with postDelayed on their own
 * views, 200 ms apart, and the last step of a sequence fires a callback the host uses to add or
 * reveal the next part. State shared across binds is the selected data index, an animing flag that
 * blocks selecting the edit row while text is typing, the adapter positions already animated, and
 * the option chosen per header. The host supplies behaviour through the nullable function fields,
 * which are read when each click or timed step runs.
 */
package com.bravotix.benben.ui.main.adapter

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bravotix.benben.R
import com.bravotix.benben.entry.MultEntry
import com.bravotix.benben.entry.ThinkTypeEntry
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.qz.QzEdittext
import com.bravotix.benben.widget.qz.QzTextView

/**
 * Each item's itemType picks the layout and its bean holds the ThinkTypeEntry fields shown; the
 * activity is kept for keyboard calls on the edit row.
 */
class PubIdeaAdapter2(activity: AppCompatActivity, data: List<MultEntry<ThinkTypeEntry>>?) :
    BaseMultiItemQuickAdapter<MultEntry<ThinkTypeEntry>, BaseViewHolder>(data) {
    /**
     * Index into data (adapter position minus headerLayoutCount) of the highlighted row; -1 means
     * none, so no row shows its publish button. Only a tap on the edit row sets it.
     */
    var selectPosition = -1
    /**
     * True while a typing sequence is running. It is cleared by the last step of a sequence or
     * when an already-animated row is rebound; the edit row ignores taps while it is true.
     */
    var animing = false
    /**
     * Adapter positions whose typing has already been started. On later binds a position in here
     * is drawn at once in its final state, and the sending hint is not restarted.
     */
    var animPsList = ArrayList<Int>()
    /**
     * Maps a header row's adapter position to its chosen option, 0 or 1, so the choice can be
     * restored on rebind.
     */
    var qsSelMap = HashMap<Int, Int>()
    var act: AppCompatActivity = activity

    /**
     * 111 and 112 share the hint layout and 113 and 115 share the header layout, with each type
     * filling different views.
     */
    init {
        addItemType(110, R.layout.ap_pub_idea)
        addItemType(111, R.layout.ap_pub_idea_hint)
        addItemType(112, R.layout.ap_pub_idea_hint)
        addItemType(113, R.layout.layout_pubidea_head)
        addItemType(114, R.layout.ap_pub_idea2)
        addItemType(115, R.layout.layout_pubidea_head)
    }

    /**
     * Each branch finds its views through helper.itemView, and typed rows post timed steps that
     * run after this method returns. An itemType outside 110 to 115 binds nothing.
     */
    override fun convert(helper: BaseViewHolder, data: MultEntry<ThinkTypeEntry>) {
        var thinkTypeEntry = data.bean
        if (110 == data.itemType) {
            // Cleared before typing starts so a recycled row does not show its old rate text. A new
            // tag on each bind stops steps left from an earlier bind of this row writing into it.
            helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_odds).text = ""
            val bind = Any()
            helper.itemView.tag = bind
            // This row has typed before, so the full title and rate appear straight away and the
            // running flag is cleared.
            if (animPsList.contains(helper.adapterPosition)) {
                animing = false
                helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_txt).text =
                    thinkTypeEntry.title.toString()
                helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_odds).text =
                    "- ${thinkTypeEntry.probability}%回复率"
            } else {
                animing = true
                // Recorded before any step runs, so a rebind while typing is still under way takes
                // the branch above.
                animPsList.add(helper.adapterPosition)
                val sb = StringBuffer()
                val oddsSb = StringBuffer()
                var title: String = thinkTypeEntry.title.toString()
                var subTitle: String = "- ${thinkTypeEntry.probability}%回复率"
                //逐字显示，每200毫秒一个字
                var splitTime = 0
                // Step i is posted at 200*i ms, so a 3-character title types at 0, 200 and 400 ms
                // and splitTime ends at 600.
                for (i: Int in title.indices) {
                    val time = splitTime
                    helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_txt)
                        .postDelayed({
                            // time / 200 gives back the loop index, so each step appends the next
                            // character of the title.
                            sb.append(title[time / 200])
                            if (helper.itemView.tag === bind) helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_txt).text =
                                sb.toString()
                        }, time.toLong())
                    splitTime += 200
                }
                var oddsTime = 0
                // The rate line starts where the title ended: after the 3-character title above,
                // its first character appears at 600 ms, then one every 200 ms. It always holds at
                // least its fixed prefix and suffix, so its last step always runs.
                for (i: Int in subTitle.indices) {
                    val time = oddsTime
                    helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_odds).postDelayed({
                        oddsSb.append(subTitle[time / 200])
                        if (helper.itemView.tag === bind) helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_odds).text =
                            oddsSb.toString()
                        // Only the final rate character ends the sequence and asks the host for
                        // the next data, passing the adapter position as read when the step runs.
                        if (i == subTitle.length - 1) {
                            animing = false
                            setNextDataListener?.invoke(helper.adapterPosition)
                        }
                    }, time.toLong() + splitTime)
                    oddsTime += 200
                }
            }
            // The icon is loaded on every bind, whether the row is typing or not.
            Glide.with(mContext)
                .load(thinkTypeEntry.icon_black)
                .into(helper.itemView.findViewById<ImageView>(R.id.ap_pub_idea_img))

            // With one header, adapter position 3 is data index 2. That matches selectPosition 2,
            // so the row is tinted and its publish button shown.
            if (helper.adapterPosition - headerLayoutCount == selectPosition) {
                helper.itemView.findViewById<FrameLayout>(R.id.ap_pub_idea_bg)
                    .setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_f9f9))
                helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_pub).visibility =
                    View.VISIBLE
            } else {
                helper.itemView.findViewById<FrameLayout>(R.id.ap_pub_idea_bg)
                    .setBackgroundColor(ContextCompat.getColor(mContext, R.color.white))
                helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_pub).visibility = View.GONE
            }

            helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_pub)
                .setOnClickListener {
                    // Publishes this row's title with an empty label, where the edit row sends its
                    // own label.
                    onPubClickListener?.invoke(thinkTypeEntry.title, "")
                }

        } else if (114 == data.itemType) {
            // The entry's content is written into the field on each bind, and an empty entry
            // clears it so a recycled view does not keep another row's text.
            if (thinkTypeEntry.content.length > 0) {
                helper.itemView.findViewById<QzEdittext>(R.id.ap_pub_idea_edit).setText(thinkTypeEntry.content)
            } else {
                helper.itemView.findViewById<QzEdittext>(R.id.ap_pub_idea_edit).setText("")
            }
            // When selected, the keyboard is requested and the field made focusable and focused;
            // otherwise it loses focus and stops taking touch focus.
            if (helper.adapterPosition - headerLayoutCount == selectPosition) {
                helper.itemView.findViewById<FrameLayout>(R.id.ap_pub_idea_bg2)
                    .setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_f9f9))
                helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_pub2).visibility =
                    View.VISIBLE
                ScreenUtil.showInputMethod(
                    act,
                    helper.itemView.findViewById<QzEdittext>(R.id.ap_pub_idea_edit)
                )
                setEditTextEditable(act,helper.itemView.findViewById<QzEdittext>(R.id.ap_pub_idea_edit),true)
            } else {
                helper.itemView.findViewById<QzEdittext>(R.id.ap_pub_idea_edit).clearFocus()
                setEditTextEditable(act,helper.itemView.findViewById<QzEdittext>(R.id.ap_pub_idea_edit),false)
                helper.itemView.findViewById<FrameLayout>(R.id.ap_pub_idea_bg2)
                    .setBackgroundColor(ContextCompat.getColor(mContext, R.color.white))
                helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_pub2).visibility =
                    View.GONE
            }

            helper.itemView.findViewById<QzEdittext>(R.id.ap_pub_idea_edit)
                .setOnClickListener {
                    // Taps while any text is typing are dropped, so the selection cannot change
                    // mid-sequence.
                    if (animing) {
                        return@setOnClickListener
                    }
                    selectPosition = helper.adapterPosition - headerLayoutCount
                    // Rebinding every row applies the new selectPosition: this row gets the
                    // highlight and keyboard, and the row selected before goes back to white.
                    notifyDataSetChanged()
                }

            helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_pub2).setOnClickListener {
                // The text is trimmed, so a field holding only spaces counts as empty and shows
                // the toast instead of publishing.
                var content: String =
                    helper.itemView.findViewById<QzEdittext>(R.id.ap_pub_idea_edit).text
                        .toString().trim()
                if (content.isEmpty()) {
                    TipsUtil.showToast(mContext, "内容不能为空")
                    return@setOnClickListener
                }
                onPubClickListener?.invoke(content, "自定义")
            }


        } else if (115 == data.itemType) {
            helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_title).visibility =
                View.VISIBLE
            // Same pattern as the idea row: once typed, the header title is shown whole.
            if (animPsList.contains(helper.adapterPosition)) {
                animing = false
                helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_title).text =
                    thinkTypeEntry.title
            } else {
                animing = true
                animPsList.add(helper.adapterPosition)
                val sb = StringBuffer()
                var splitTime = 0
                var title: String = thinkTypeEntry.title.toString()
                // Characters appear at 0, 200, 400 ms and so on with no lead-in. The last one
                // clears animing and hands the adapter position to showSelDataListener; an empty
                // title posts no steps, so neither happens for that bind.
                for (i: Int in title.indices) {
                    val time = splitTime
                    helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_title)
                        .postDelayed({
                            sb.append(title[time / 200])
                            helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_title).text =
                                sb.toString()
                            if (i == title.length - 1) {
                                animing = false
                                showSelDataListener?.invoke(helper.adapterPosition)
                            }

                        }, time.toLong())
                    splitTime += 200

                }
            }
        } else if (111 == data.itemType) {//过度数据
            // The hint text is set on every bind, but the animation below only starts the first
            // time this position is bound.
            helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_hint).text =
                thinkTypeEntry.content

            if (animPsList.contains(helper.adapterPosition)) {
                return
            }
            animPsList.add(helper.adapterPosition)

            // Only this exact sending message gets the dot animation; any other hint stays as set
            // above.
            if (thinkTypeEntry.content == "BenBen正在发送你的想法......") {
                val sb = StringBuffer()
                val sb1 = StringBuffer()
                sb.append("BenBen正在发送你的想法")
                sb1.append("BenBen正在发送你的想法")
                // Twelve steps run 400 ms apart from 400 ms. The first six add dots to one buffer,
                // reaching six dots at 2400 ms; from 2800 ms the second buffer starts again at one
                // dot and reaches six at 4800 ms, so the dots count up twice.
                var splitTime = 400
                for (i: Int in 0 until 12) {
                    if (i < 6) {
                        helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_hint)
                            .postDelayed({
                                sb.append(".")
                                helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_hint).text =
                                    "$sb"
                            }, splitTime.toLong())
                    } else {
                        helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_hint)
                            .postDelayed({
                                sb1.append(".")
                                helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_hint).text =
                                    "$sb1"
                            }, splitTime.toLong())
                    }
                    splitTime += 400
                }
            }
        } else if (112 == data.itemType) {
            var tv = helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_hint)
            var lcStr = "查看更多想法......请继续"
            // The link covers the three characters of 请继续 at the end of the string, and tapping
            // them reports this row's adapter position to onDataLoadEndListener.
            val start = lcStr.indexOf("请继续")
            val end = start+3
            val ssb = SpannableStringBuilder()
            ssb.append(lcStr)
            ssb.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onDataLoadEndListener?.invoke(helper.adapterPosition)
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            tv.text = ssb
            // The colour span is added after the first assignment and the text is assigned again.
            // LinkMovementMethod is what lets taps on the view reach the ClickableSpan.
            ssb.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.tv_333)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE )
            tv.movementMethod = LinkMovementMethod.getInstance()
            tv.text = ssb
        } else if (113 == data.itemType) {//头部
            // Already typed: the title and both options are shown at once, and the second option
            // displays the entry's icon field as text.
            if (animPsList.contains(helper.adapterPosition)) {
                animing = false
                helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_title).visibility =
                    View.VISIBLE
                helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel1).visibility =
                    View.VISIBLE
                helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel2).visibility =
                    View.VISIBLE
                helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_title).text =
                    thinkTypeEntry.title.toString()
                helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel1).text =
                    thinkTypeEntry.content.toString()
                helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel2).text =
                    thinkTypeEntry.icon.toString()
            } else {
                animing = true
                animPsList.add(helper.adapterPosition)
                var title = thinkTypeEntry.title
                var content = thinkTypeEntry.content
                var icon = thinkTypeEntry.icon

                var sb = StringBuffer()
                var sel1Sb = StringBuffer()
                var sel2Sb = StringBuffer()
                helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_title).visibility =
                    View.VISIBLE

                var splitTime = 0
                // The header types the title, then the first option, then the second, 200 ms per
                // character after a 1000 ms lead-in. With a 5-character title and two 4-character
                // options, the title runs 1000 to 1800 ms, the first option 2000 to 2600 ms and
                // the second 2800 to 3400 ms.
                var firstTime = 1000
                for (i: Int in title.indices) {
                    val time = splitTime
                    helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_title).postDelayed({
                        sb.append(title[time / 200])
                        helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_title).text = "$sb"
                        // Every step asks the host to scroll, passing 0, so the growing text stays
                        // in view.
                        scrollToBottomListener?.invoke(0)
                    }, firstTime + time.toLong())
                    splitTime += 200
                }
                // Moves the start of the next field to just after the previous field's last
                // character.
                firstTime += splitTime
                splitTime = 0
                for (i: Int in content.indices) {
                    val time = splitTime
                    helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel1).postDelayed({
                        // Each option view is made visible by its first typed character.
                        helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel1).visibility = View.VISIBLE
                        sel1Sb.append(content[time / 200])
                        helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel1).text = "$sel1Sb"
                        scrollToBottomListener?.invoke(0)
                    }, firstTime + time.toLong())
                    splitTime += 200
                }
                firstTime += splitTime
                splitTime = 0
                for (i: Int in icon.indices) {
                    val time = splitTime
                    helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel2).postDelayed({
                        helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel2).visibility = View.VISIBLE
                        sel2Sb.append(icon[time / 200])
                        helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel2).text = "$sel2Sb"
                        // The last character of the second option makes both options clickable,
                        // tells the host the header is done and clears animing. If that option is
                        // empty no step runs, so none of this happens for that bind.
                        if (i == icon.length - 1) {
                            helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel1).isClickable =
                                true
                            helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel2).isClickable =
                                true
                            onTitleShowFinishListener?.invoke(0)
                            animing = false
                        }
                        scrollToBottomListener?.invoke(0)
                    }, firstTime + time.toLong())
                    splitTime += 200
                }
            }

            // Tapping the title reports type -1 with no content.
            helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_title).setOnClickListener {
                onItemChildClickListener?.invoke(helper.adapterPosition, -1, "")
            }

            // Choosing the first option gives it the highlighted background and resets the second.
            // It then reports type 0 with the content text and records 0 for this position.
            helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel1).setOnClickListener {
                helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel1).background = ContextCompat.getDrawable(
                    mContext,
                    R.drawable.translate_mian_color_rectangel_r10
                )
                helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel2).background = ContextCompat.getDrawable(
                    mContext,
                    R.drawable.f1_rectangel_r10
                )
                onItemChildClickListener?.invoke(helper.adapterPosition, 0, thinkTypeEntry.content)
                qsSelMap.put(helper.adapterPosition, 0)
            }

            // Mirror of the first option: reports type 1 with the icon text and records 1.
            helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel2).setOnClickListener {
                helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel2).background = ContextCompat.getDrawable(
                    mContext,
                    R.drawable.translate_mian_color_rectangel_r10
                )
                helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel1).background = ContextCompat.getDrawable(
                    mContext,
                    R.drawable.f1_rectangel_r10
                )
                onItemChildClickListener?.invoke(helper.adapterPosition, 1, thinkTypeEntry.icon)
                qsSelMap.put(helper.adapterPosition, 1)
            }
            // Listeners and the saved choice are set on every bind, so a rebound header keeps its
            // choice. 0 highlights the first option, 1 the second.
            if (qsSelMap.containsKey(helper.adapterPosition)) {
                var type = qsSelMap.get(helper.adapterPosition)
                if (type == 0) {
                    helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel1).background =
                        ContextCompat.getDrawable(
                            mContext,
                            R.drawable.translate_mian_color_rectangel_r10
                        )
                    helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel2).background =
                        ContextCompat.getDrawable(
                            mContext,
                            R.drawable.f1_rectangel_r10
                        )
                } else if (type == 1) {
                    helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel2).background =
                        ContextCompat.getDrawable(
                            mContext,
                            R.drawable.translate_mian_color_rectangel_r10
                        )
                    helper.itemView.findViewById<QzTextView>(R.id.pubidea_head_sel1).background =
                        ContextCompat.getDrawable(
                            mContext,
                            R.drawable.f1_rectangel_r10
                        )
                }
            }
        }
    }

    /**
     * Called from a header with type -1 for the title, 0 for the first option and 1 for the
     * second, plus that option's text.
     */
    var onItemChildClickListener: ((position: Int, type: Int, content: String) -> Unit)? =
        null

    /**
     * Called with 0 once a header's second option has finished typing.
     */
    var onTitleShowFinishListener: ((selectType: Int) -> Unit)? = null

    /**
     * Called with the text to publish and a label: an empty label from a preset idea row, 自定义 from
     * the edit row.
     */
    var onPubClickListener: ((content: String, type: String) -> Unit)? = null

    /**
     * Called with 0 on each typed header character.
     */
    var scrollToBottomListener: ((position: Int) -> Unit)? = null

    /**
     * Called with the adapter position when 请继续 in a hint row is tapped.
     */
    var onDataLoadEndListener: ((position: Int) -> Unit)? = null

    /**
     * Called with the adapter position when an idea row's rate line finishes typing.
     */
    var setNextDataListener: ((pos: Int) -> Unit)? = null

    /**
     * Called with the adapter position when a type-115 header title finishes typing.
     */
    var showSelDataListener: ((pos: Int) -> Unit)? = null

    /**
     * Turning editing on enables touch focus, takes focus and asks the input method to show the
     * keyboard; turning it off removes touch focus and clears focus. A null field is ignored.
     */
    fun setEditTextEditable(context: Context, editText: EditText?, value: Boolean) {
        if (editText == null) {
            return
        }
        if (value) {
            editText.setFocusableInTouchMode(true)
            editText.requestFocus()
            // The cast is nullable, so when no input method service is returned, showing the
            // keyboard is skipped.
            val inputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            inputMethodManager?.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
        } else {
            editText.setFocusableInTouchMode(false)
            editText.clearFocus()
        }
    }
}
