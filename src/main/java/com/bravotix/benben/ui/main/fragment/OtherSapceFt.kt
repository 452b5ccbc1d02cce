/*
 * Shows one user's profile page, built from a UserEntry passed in the fragment's arguments, inside
 * an OtherSpaceActivity host. initView works out pixel sizes and the label backgrounds. initEvent
 * sends photo taps and scroll progress to the host activity. initData reads the arguments and
 * calls setData, which fills or hides each profile section. setData builds its chips with the px
 * values, so initView must have set them first; otherwise they stay 0 and the chips get no padding
 * or margins. topScrollY is shared: setData may raise it, and the scroll listener reads it to
 * scale the top bar's alpha.
 */
package com.bravotix.benben.ui.main.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.bumptech.glide.Glide
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseFragment
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.model.API
import com.bravotix.benben.ui.main.OtherSpaceActivity
import com.bravotix.benben.utils.DateUtils
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.widget.qz.QzTextView
import kotlinx.android.synthetic.main.ft_ospace.*

class OtherSapceFt : BaseFragment() {
    companion object {
        /**
         * The bundle should carry the keys read later: "from" (string), "data" (a Serializable
         * UserEntry) and "p" (int page position).
         */
        fun newInstance(bundle: Bundle): OtherSapceFt {
            val ft = OtherSapceFt()
            ft.arguments = bundle
            return ft
        }
    }

    // Holds four label chip backgrounds, used in rotation by chip index in setData.
    private val lablesBg = ArrayList<Int>()

    // Pixel sizes converted from dp in initView and used as chip margins and padding; they are 0
    // until then.
    var px4 = 0
    var px7 = 0
    var px10 = 0
    var px15 = 0

    // Scroll distance, in pixels, at which the host's top bar reaches alpha 1. It starts at 60dp
    // and becomes 180dp once setData shows a first photo.
    var topScrollY = 0
    // Last alpha sent to the host; it is scrollY divided by topScrollY and is not clamped, so it
    // goes above 1 past that distance.
    var currAlpha = 0f

    // Taken from argument "p" and passed back to the host with every image tap, so the host knows
    // which page the tap came from.
    var viewPagePosition = 0

    // When it equals "mine", setData hides the bottom bar.
    var from: String? = null

    // Only computes sizes and reads the "from" argument; no profile data is touched here.
    override fun initView() {
        px10 = ScreenUtil.dip2px(mContext, 10)
        px15 = ScreenUtil.dip2px(mContext, 15)
        px7 = ScreenUtil.dip2px(mContext, 7)
        px4 = ScreenUtil.dip2px(mContext, 4)
        lablesBg.add(R.drawable.label1_unselect_bg)
        lablesBg.add(R.drawable.label2_unselect_bg)
        lablesBg.add(R.drawable.label3_unselect_bg)
        lablesBg.add(R.drawable.label4_unselect_bg)

        // The 60dp default keeps the fade distance short for profiles without photos; setData
        // raises it to 180dp when a first photo exists.
        topScrollY = ScreenUtil.dip2px(mContext, 60)

        from = arguments?.getString("from")
    }

    // Each listener casts activity to OtherSpaceActivity, so hosting this fragment in any other
    // activity throws ClassCastException on the first tap or scroll.
    override fun initEvent() {
        // The second argument is the photo's 0-based slot, matching the index used for pics in
        // setData.
        ospace_img1.setOnClickListener {
            (activity as OtherSpaceActivity).onImageClick(viewPagePosition, 0)
        }
        ospace_img2.setOnClickListener {
            (activity as OtherSpaceActivity).onImageClick(viewPagePosition, 1)
        }
        ospace_img3.setOnClickListener {
            (activity as OtherSpaceActivity).onImageClick(viewPagePosition, 2)
        }
        ospace_img4.setOnClickListener {
            (activity as OtherSpaceActivity).onImageClick(viewPagePosition, 3)
        }
        ospace_img5.setOnClickListener {
            (activity as OtherSpaceActivity).onImageClick(viewPagePosition, 4)
        }
        ospace_img6.setOnClickListener {
            (activity as OtherSpaceActivity).onImageClick(viewPagePosition, 5)
        }

        // Toggles the hobby label area between one line and full height, swapping the arrow icon
        // and text to match.
        ospace_hobby_more.setOnClickListener {
            // The state is read before it is changed: if the area is currently expanded (not
            // single line), it shows the down arrow and collapses; otherwise it shows the up arrow
            // and expands.
            val isClosed = ospace_hobby_wrap.isSingleLine
            if (!isClosed) {
                ospace_hobby_more.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_down, 0)
                ospace_hobby_more.text = "展开"
            } else {
                ospace_hobby_more.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_up, 0)
                ospace_hobby_more.text = "收起"
            }
            // Sets single line to the opposite of the state read at the start, so each tap flips
            // it.
            ospace_hobby_wrap.setSingleLine(!isClosed)
        }

        // Example: with topScrollY at 180dp on a 3x screen (540px), scrollY 270 gives alpha 0.5
        // and scrollY 810 gives 1.5.
        ospace_scroll.setOnScrollChangeListener { v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            currAlpha = scrollY * 1.0f / topScrollY
            (activity as OtherSpaceActivity).setTopbarAlpha(currAlpha)
        }
    }

    override fun initData() {

        // Registered before setData adds the label chips, so it is in place when they are laid
        // out. A true result shows the more button and false hides it.
        ospace_hobby_wrap.setMultLineListener {
            // Posting to a view runs the visibility change later on the UI thread's message queue
            // instead of during the listener call.
            ospace_img1.post {
                if (it) {
                    ospace_hobby_more.visibility = View.VISIBLE
                } else {
                    ospace_hobby_more.visibility = View.GONE
                }
            }

        }

        // A missing or null "data" skips setData, leaving every section as the layout defines it.
        val userEntry = arguments?.getSerializable("data") as UserEntry?
        viewPagePosition = arguments!!.getInt("p")
        // setData needs viewPagePosition only through the click listeners, so reading "p" first is
        // not required, but both come from the same arguments.
        userEntry?.let { setData(it) }
    }

    // Each section is switched on only when its source value is non-null and non-empty, and hidden
    // otherwise. Lists and grids are cleared before being refilled, so calling this again does not
    // duplicate views.
    private fun setData(userEntry: UserEntry) {

        if (from == "mine") {
            ospace_bottom.visibility = View.GONE
        } else {
            ospace_bottom.visibility = View.VISIBLE
        }

        ospace_nick.setText(userEntry.nick.toString())
        ospace_age.setText(" " + DateUtils.dataToAge(userEntry.birth) + "岁")
        ospace_lovercount.setText("已有" + userEntry.lovercount + "人将TA设为最爱")
        mContext!!.let { it ->
            Glide.with(it).load(API.PIC_PREFIX + userEntry.face).into(ospace_head)
        }

        if (userEntry.sex == "男") {
            ospace_sex.setImageResource(R.mipmap.ic_boy_mine)
        } else {
            ospace_sex.setImageResource(R.mipmap.ic_girl_mine)
        }

        val aim = userEntry.`object`
        ospace_aim.setText(aim)
        // Six aim strings map to three icons, two strings per icon; any other value leaves
        // ospace_aim_img unchanged.
        when (aim) {
            "想约会" -> {
                mContext!!.let { it ->
                    Glide.with(it).load(R.mipmap.ic_yuehui_b).into(ospace_aim_img)
                }
            }
            "想聊天" ->
                mContext!!.let { it ->
                    Glide.with(it).load(R.mipmap.ic_liaotian_b).into(ospace_aim_img)
                }
            "约会" ->
                mContext!!.let { it ->
                    Glide.with(it).load(R.mipmap.ic_yuehui_b).into(ospace_aim_img)
                }
            "聊天" ->
                mContext!!.let { it ->
                    Glide.with(it).load(R.mipmap.ic_liaotian_b).into(ospace_aim_img)
                }
            "寻找一段长期关系" ->
                mContext!!.let { it ->
                    Glide.with(it).load(R.mipmap.ic_qinmi_b).into(ospace_aim_img)
                }
            "寻找一段亲密关系" ->
                mContext!!.let { it ->
                    Glide.with(it).load(R.mipmap.ic_qinmi_b).into(ospace_aim_img)
                }
        }


        if (userEntry.introduction != null && userEntry.introduction.length > 0) {
            ospace_introduce_gp.visibility = View.VISIBLE
            ospace_introduce.setText(userEntry.introduction)
        } else {
            ospace_introduce_gp.visibility = View.GONE
        }

        val height =
            userEntry.height
        val child =
            userEntry.child
        val drink =
            userEntry.drink
        val relation =
            userEntry.relation
        val sexorientation =
            userEntry.sexorientation
        val smoke =
            userEntry.smoke
        val constellation =
            userEntry.constellation
        val pet =
            userEntry.pet
        val education =
            userEntry.education
        val character =
            userEntry.character
        // Info chips are added in this fixed field order, and each field that is null or empty is
        // skipped.
        val infos = ArrayList<QzTextView>()
        if (height != null && !(height.length <= 0)) {
            infos.add(createInfoView("height", height))
        }
        if (child != null && !(child.length <= 0)) {
            infos.add(createInfoView("child", child))
        }
        if (drink != null && !(drink.length <= 0)) {
            infos.add(createInfoView("drink", drink))
        }
        if (relation != null && !(relation.length <= 0)) {
            infos.add(createInfoView("relation", relation))
        }
        if (sexorientation != null && !(sexorientation.length <= 0)) {
            infos.add(createInfoView("sexorientation", sexorientation))
        }
        if (smoke != null && !(smoke.length <= 0)) {
            infos.add(createInfoView("smoke", smoke))
        }
        if (constellation != null && !(constellation.length <= 0)) {
            infos.add(createInfoView("constellation", constellation))
        }
        if (pet != null && !(pet.length <= 0)) {
            infos.add(createInfoView("pet", pet))
        }
        if (education != null && !(education.length <= 0)) {
            infos.add(createInfoView("education", education))
        }
        if (character != null && !(character.length <= 0)) {
            infos.add(createInfoView("character", character))
        }

        // Clears old chips first; the info group is shown only if at least one field produced a
        // chip.
        ospace_info_wrap.removeAllViews()
        if (infos.size > 0) {
            ospace_info_gp.visibility = View.VISIBLE
            for (view in infos) {
                ospace_info_wrap.addView(view)
            }
        } else {
            ospace_info_gp.visibility = View.GONE
        }


        if (userEntry.position != null && userEntry.position.length > 0) {
            ospace_work_gp.visibility = View.VISIBLE
            ospace_work.setText(userEntry.position)
        } else {
            ospace_work_gp.visibility = View.GONE
        }

        // Labels are one string with entries separated by "^"; each entry becomes a "#"-prefixed
        // chip.
        val labelStr = userEntry.label
        ospace_hobby_wrap.removeAllViews()
        if (labelStr != null && labelStr.length > 0) {
            ospace_hobby_gp.visibility = View.VISIBLE
            // Empty entries, for example between two separators in "a^^b", still produce a chip
            // that reads just "#".
            labelStr.split("^").forEachIndexed { index, s ->
                val qzTextView = QzTextView(mContext!!)
                val lineParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                lineParams.setMargins(0, 0, px4, px10)
                qzTextView.text = "#$s"
                qzTextView.setTextColor(ContextCompat.getColor(mContext!!, R.color.tv_333))
                qzTextView.setPadding(px10, px7, px10, px7)
                qzTextView.textSize = 14f
                // index % 4 cycles the backgrounds: index 0 uses the first, index 4 uses the first
                // again, index 5 uses the second.
                qzTextView.background = ContextCompat.getDrawable(mContext!!, lablesBg.get(index % lablesBg.size))
                qzTextView.layoutParams = lineParams
                ospace_hobby_wrap.addView(qzTextView)
            }
        } else {
            ospace_hobby_gp.visibility = View.GONE
        }

        val school = userEntry.school
        if (school != null && school.length > 0) {
            ospace_school_gp.visibility = View.VISIBLE
            ospace_school.setText(school)
        } else {
            ospace_school_gp.visibility = View.GONE
        }

        val city = userEntry.city
        if (city != null && city.length > 0) {
            ospace_local_gp.visibility = View.VISIBLE
            ospace_local.setText(city)
        } else {
            ospace_local_gp.visibility = View.GONE
        }

        if (userEntry.vip) {
            ospace_vip.setText(userEntry.nick + "已通过VIP认证")
            ospace_vip_gp.visibility = View.VISIBLE
        } else {
            ospace_vip_gp.visibility = View.GONE
        }

        // All thought views are hidden first, so only the branch below that matches is visible
        // afterward.
        ospace_think_gp.visibility = View.GONE
        ospace_think1.visibility = View.GONE
        ospace_think2.visibility = View.GONE
        ospace_think_txt2_more.visibility = View.GONE
        val currentThink = userEntry.currentThink
        val thinkEntry = userEntry.think
        // currentThink takes priority; thinkEntry is shown only when currentThink is null or
        // empty, and each uses its own row.
        if (currentThink != null && currentThink.length > 0) {
            ospace_think_gp.visibility = View.VISIBLE
            ospace_think2.visibility = View.VISIBLE
            ospace_think_txt2.setText(currentThink)
            mContext!!.let {
                // The icon is looked up in the application's thinkBlackIcons by the thought text
                // itself.
                Glide.with(it).load(application.thinkBlackIcons.get(currentThink)).into(ospace_think_img2)
            }
        } else if (thinkEntry != null && thinkEntry.think.length > 0) {
            ospace_think_gp.visibility = View.VISIBLE
            ospace_think1.visibility = View.VISIBLE
            ospace_think_txt1.setText(thinkEntry.think)
            mContext!!.let {
                Glide.with(it).load(application.thinkBlackIcons.get(thinkEntry.think)).into(ospace_think_img1)
            }
        }



        // Every photo slot, kiss group and kiss face is hidden up front; only photo slots are
        // shown again below, so kiss views always end up hidden here.
        ospace_img1_gp.visibility = View.GONE
        ospace_img2_gp.visibility = View.GONE
        ospace_img3_gp.visibility = View.GONE
        ospace_img4_gp.visibility = View.GONE
        ospace_img5_gp.visibility = View.GONE
        ospace_img6_gp.visibility = View.GONE

        ospace_img1_kiss_gp.visibility = View.GONE
        ospace_img2_kiss_gp.visibility = View.GONE
        ospace_img3_kiss_gp.visibility = View.GONE
        ospace_img4_kiss_gp.visibility = View.GONE
        ospace_img5_kiss_gp.visibility = View.GONE
        ospace_img6_kiss_gp.visibility = View.GONE

        ospace_img1_kiss_face1.visibility = View.GONE
        ospace_img1_kiss_face2.visibility = View.GONE
        ospace_img1_kiss_face3.visibility = View.GONE
        ospace_img2_kiss_face1.visibility = View.GONE
        ospace_img2_kiss_face2.visibility = View.GONE
        ospace_img2_kiss_face3.visibility = View.GONE
        ospace_img3_kiss_face1.visibility = View.GONE
        ospace_img3_kiss_face2.visibility = View.GONE
        ospace_img3_kiss_face3.visibility = View.GONE
        ospace_img4_kiss_face1.visibility = View.GONE
        ospace_img4_kiss_face2.visibility = View.GONE
        ospace_img4_kiss_face3.visibility = View.GONE
        ospace_img5_kiss_face1.visibility = View.GONE
        ospace_img5_kiss_face2.visibility = View.GONE
        ospace_img5_kiss_face3.visibility = View.GONE
        ospace_img6_kiss_face1.visibility = View.GONE
        ospace_img6_kiss_face2.visibility = View.GONE
        ospace_img6_kiss_face3.visibility = View.GONE

        val pics = userEntry.pic
        if (pics != null && pics.isNotEmpty()) {
            // Only the first six pictures fill slots 0 to 5, in list order; later ones are counted
            // by the "+N" label instead.
            pics.forEachIndexed { index, mediaEntry ->
                if (index < 6) {
                    when (index) {
                        0 -> {
                            // Having a first photo moves the alpha fade distance to 180dp.
                            topScrollY = ScreenUtil.dip2px(mContext, 180)

                            ospace_img1_gp.visibility = View.VISIBLE
                            mContext!!.let { it ->
                                Glide.with(it).load(API.PIC_PREFIX + mediaEntry.org).into(ospace_img1)
                            }
                        }
                        1 -> {
                            ospace_img2_gp.visibility = View.VISIBLE

                            mContext!!.let { it ->
                                Glide.with(it).load(API.PIC_PREFIX + mediaEntry.org).into(ospace_img2)
                            }
                        }
                        2 -> {
                            ospace_img3_gp.visibility = View.VISIBLE

                            mContext!!.let { it ->
                                Glide.with(it).load(API.PIC_PREFIX + mediaEntry.org).into(ospace_img3)
                            }
                        }
                        3 -> {
                            ospace_img4_gp.visibility = View.VISIBLE

                            mContext!!.let { it ->
                                Glide.with(it).load(API.PIC_PREFIX + mediaEntry.org).into(ospace_img4)
                            }
                        }
                        4 -> {
                            ospace_img5_gp.visibility = View.VISIBLE

                            mContext!!.let { it ->
                                Glide.with(it).load(API.PIC_PREFIX + mediaEntry.org).into(ospace_img5)
                            }
                        }
                        5 -> {
                            ospace_img6_gp.visibility = View.VISIBLE

                            mContext!!.let { it ->
                                Glide.with(it).load(API.PIC_PREFIX + mediaEntry.org).into(ospace_img6)
                            }
                        }
                    }
                }
            }
            // Example: 9 pictures fill six slots and the label shows "+3". When the list is null
            // or empty, this label's visibility is left as it was.
            if (pics.size > 6) {
                ospace_img6_more.visibility = View.VISIBLE
                ospace_img6_more.text = "+${pics.size - 6}张照片"
            } else {
                ospace_img6_more.visibility = View.GONE
            }
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.ft_ospace
    }

    // Builds one rounded info chip; type only picks the leading icon and, for "height", adds a
    // "cm" suffix to the text.
    private fun createInfoView(type: String, txt: String): QzTextView {
        val textView = QzTextView(mContext!!)
        val lineParams =
            ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lineParams.setMargins(0, 0, px4, px10)
        textView.setTextColor(ContextCompat.getColor(mContext!!, R.color.tv_333))
        // Horizontal padding is px15, wider than the label chips' px10, and the icon sits 6dp from
        // the text.
        textView.setPadding(px15, px7, px15, px7)
        textView.textSize = 14f
        textView.background = ContextCompat.getDrawable(mContext!!, R.drawable.f1_rectangel_r20)
        textView.layoutParams = lineParams
        textView.setText(txt)
        textView.gravity = Gravity.CENTER_VERTICAL
        textView.compoundDrawablePadding = ScreenUtil.dip2px(mContext, 6)
        // A type with no matching branch keeps plain text with no icon.
        when (type) {
            "height" -> {
                // Replaces the text already set above, so height shows as, for example, "175cm".
                textView.setText(txt + "cm")
                textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setinfo_sg, 0, 0, 0)

            }
            "child" -> {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setinfo_nzqk, 0, 0, 0)
            }
            "drink" -> {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setinfo_yj, 0, 0, 0)
            }
            "relation" -> {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setinfo_lazt, 0, 0, 0)
            }
            "sexorientation" -> {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setifo_xqx, 0, 0, 0)

            }
            "smoke" -> {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setinfo_xuyf, 0, 0, 0)

            }
            "constellation" -> {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setinfo_xz, 0, 0, 0)
            }
            "pet" -> {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setinfo_cw, 0, 0, 0)
            }
            "education" -> {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setinfo_jycd, 0, 0, 0)
            }
            "character" -> {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setinfo_xg, 0, 0, 0)
            }
        }

        return textView

    }
}
