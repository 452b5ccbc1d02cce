/*
 * Renders one user's profile page inside OtherSpaceActivity, which every click and scroll handler
 * casts the host to. initView turns dp sizes into pixels and reads the "from" argument. initEvent
 * wires the image, chat, hobby-toggle, scroll and 沾光 handlers. initData reads the "p" and "data"
 * arguments and hands the UserEntry to setData, which fills every view. setData reads from,
 * lablesBg and the px fields, so initView must run before it. zhanguang posts a request and, on
 * stat "ok", flips the user's flags locally, calls setData again and posts a RefreshPicEvent on
 * EventBus.
 */
package com.bravotix.benben.ui.main.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.bumptech.glide.Glide
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseFragment
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.event.RefreshPicEvent
import com.bravotix.benben.model.API
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.main.AnswThinkActivity
import com.bravotix.benben.ui.main.OtherSpaceActivity
import com.bravotix.benben.ui.main.VisitorActivity
import com.bravotix.benben.utils.DateUtils
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.qz.QzTextView
import kotlinx.android.synthetic.main.ft_ospace2.*
import org.greenrobot.eventbus.EventBus

class OSpaceFt : BaseFragment() {

    /**
     * Page index from the "p" argument; image taps pass it to the host along with the tapped slot.
     */
    var viewPagePosition = 0
    /**
     * Scroll distance in px that maps to a top bar alpha of 1. It starts at 60dp, and setData
     * raises it to 180dp when the think banner is shown.
     */
    var topScrollY = 0
    /**
     * Not clamped: with topScrollY of 180px, a scrollY of 360 gives 2.0, which is passed to
     * setTopbarAlpha unchanged.
     */
    var currAlpha = 0f
    /**
     * When this is "mine", setData shows osp_nick_top, hides osp_bl1 and osp_bottom, and skips the
     * think banner.
     */
    var from: String? = null
    /**
     * These dp values are converted once in initView and used as margins and padding for the hobby
     * label chips.
     */
    var px15 = 0
    var px10 = 0
    var px7 = 0
    var px4 = 0

    /**
     * Comes from the "data" argument. The chat, 沾光 and zhanguang paths use it with !!, so they
     * throw if that argument was missing.
     */
    var currentUser: UserEntry? = null
    /**
     * Chip backgrounds, picked by label index modulo the list size.
     */
    private val lablesBg = ArrayList<Int>()

    override fun getLayoutId(): Int {
        return R.layout.ft_ospace2
    }

    override fun initView() {
        px10 = ScreenUtil.dip2px(mContext, 10)
        px15 = ScreenUtil.dip2px(mContext, 15)
        px7 = ScreenUtil.dip2px(mContext, 7)
        px4 = ScreenUtil.dip2px(mContext, 4)
        lablesBg.add(R.drawable.label1_select_bg)
        lablesBg.add(R.drawable.label2_select_bg)
        lablesBg.add(R.drawable.label3_select_bg)
        lablesBg.add(R.drawable.label4_select_bg)

        // Default fade distance, used until setData finds a think banner to show.
        topScrollY = ScreenUtil.dip2px(mContext, 60)
        // Read here rather than in initData because setData branches on it.
        from = arguments?.getString("from")
    }

    override fun initEvent() {

        // Sends the page position and slot 0, 1 or 2 to the host. The cast throws if the host is
        // any other activity.
        osp_img1.setOnClickListener {
            (activity as OtherSpaceActivity).onImageClick(viewPagePosition, 0)
        }
        osp_img2.setOnClickListener {
            (activity as OtherSpaceActivity).onImageClick(viewPagePosition, 1)
        }
        osp_img3.setOnClickListener {
            (activity as OtherSpaceActivity).onImageClick(viewPagePosition, 2)
        }

        osp_think_chat.setOnClickListener {
            // Hands the whole UserEntry to the next screen as the "entry" extra.
            startActivity(Intent(mContext, AnswThinkActivity::class.java).putExtra("entry", currentUser))
            activity?.overridePendingTransition(R.anim.start_anim_enter, R.anim.start_anim_exit)
        }

        // Alpha is scrollY divided by topScrollY. For example, 60dp at density 3 is 180px, so
        // scrollY 90 gives 0.5.
        ft_osp_scroll.setOnScrollChangeListener { v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            currAlpha = scrollY * 1.0f / topScrollY
            (activity as OtherSpaceActivity).setTopbarAlpha(currAlpha)
        }

        osp_hobby_more.setOnClickListener {

            // isSingleLine true means collapsed. The button then shows the up arrow and "收起", and
            // the hobby view switches to multi-line; the other way round it collapses again.
            var isClosed = osp_hobby.isSingleLine
            if (!isClosed) {
                osp_hobby_more.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, (R.mipmap.ic_arrow_down), 0)
                osp_hobby_more.setText("展开")
            } else {
                osp_hobby_more.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, (R.mipmap.ic_arrow_up), 0)
                osp_hobby_more.setText("收起")
            }
            osp_hobby.setSingleLine(!isClosed)
        }

        osp_zg.setOnClickListener {
            // On your own profile this opens the visitor list with from "osp"; otherwise it sends
            // the 沾光 request. application.userEntry!! throws if no logged-in user is set.
            if (currentUser!!.uid == application.userEntry!!.uid) {
                startActivity(Intent(mContext, VisitorActivity::class.java).putExtra("from","osp"))
            } else {
                zhanguang()
            }
        }
    }

    /**
     * Posts the viewed uid as "u", tagged with this fragment. The toast with the server msg
     * appears for any successful HTTP response, whatever stat is.
     */
    private fun zhanguang() {
        OkGo.post<BaseEntry<*>>(API.ZHAN_GUANG).tag(this).params("u", currentUser!!.uid).execute(object : JsonCallback<BaseEntry<*>>() {
            override fun onSuccess(response: Response<BaseEntry<*>>) {
                if (response.isSuccessful) {
                    if (response.body().stat == "ok") {
                        currentUser!!.zhanguang = false
                        currentUser!!.myzhanguang = true
                        // Re-rendering with myzhanguang set to true makes setData show the button
                        // as "已沾光" and unclickable.
                        setData(currentUser!!)
                        EventBus.getDefault().post(RefreshPicEvent())
                    }
                    TipsUtil.showToast(mContext, "${response.body().msg}")
                }
            }
        })
    }


    override fun initData() {
        // The callback says whether the hobby content needs more than one line. The visibility
        // change is posted to the UI thread queue, so it runs after the current callback returns.
        osp_hobby.setMultLineListener {
            osp_height_txt.post {
                if (it) osp_hobby_more.visibility = View.VISIBLE else osp_hobby_more.visibility = View.GONE
            }
        }

        // arguments!! throws if no bundle was set. getInt returns 0 when "p" is absent.
        viewPagePosition = arguments!!.getInt("p")
        // If "data" is absent, setData is not called and the views keep their layout defaults.
        currentUser = arguments?.getSerializable("data") as UserEntry?
        currentUser?.let {
            setData(it)
        }
    }

    private fun setData(currentUser: UserEntry) {
        val isVip = currentUser.vip
        val isMyzg = currentUser.myzhanguang //是否我已申请过该女性
        val isZg = currentUser.zhanguang   //是否可申请
        // Non-VIP users get no badge and no 沾光 button. For VIP users, your own profile reads
        // "沾光的人"; for others, the isMyzg check runs last, so its text is the one that stays.
        if (isVip) {
            osp_nick.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.ic_vip_big, 0)
            if (currentUser.uid == application.userEntry!!.uid) {
                osp_zg.text = "沾光的人"
            } else {
                if (!isZg) {
                    osp_zg.text = "已沾光"
                    osp_zg.isClickable = false
                    osp_zg.setTextColor(ContextCompat.getColor(mContext!!, R.color.tv_999))
                    osp_zg.background = ContextCompat.getDrawable(mContext!!, R.drawable.mian_color99_rectange25)
                }
                if (isMyzg) {
                    osp_zg.text = "已沾光"
                    osp_zg.isClickable = false
                    osp_zg.setTextColor(ContextCompat.getColor(mContext!!, R.color.tv_999))
                    osp_zg.background = ContextCompat.getDrawable(mContext!!, R.drawable.mian_color99_rectange25)
                } else {
                    osp_zg.text = "沾光"
                }
            }
            osp_zg.visibility = View.VISIBLE
        } else {
            osp_nick.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            osp_zg.visibility = View.GONE
        }
        // Only the "mine" entry shows the top nickname and hides the think banner block and the
        // bottom bar.
        if (from == "mine") {
            osp_nick_top.visibility = View.VISIBLE
            osp_bl1.visibility = View.GONE
            osp_bottom.visibility = View.GONE
        } else {
            osp_nick_top.visibility = View.GONE
            osp_bl1.visibility = View.VISIBLE
            osp_bottom.visibility = View.VISIBLE
        }
        // You cannot start a chat with yourself, so the button is hidden on your own profile.
        if (application.userEntry!!.uid == currentUser.uid) {
            osp_think_chat.visibility = View.GONE
        } else {
            osp_think_chat.visibility = View.VISIBLE
        }
        osp_nick.text = "${currentUser.nick}"
        // Age is worked out from birth by DateUtils and shown with a leading space.
        osp_age.text = " ${DateUtils.dataToAge(currentUser.birth)}岁"

        if (currentUser.lovercount <= 0) { //没有人设她为最爱
            osp_lovercount.visibility = View.GONE
        } else {
            osp_lovercount.visibility = View.VISIBLE
            osp_lovercount.text = "已有${currentUser.lovercount}人将TA设为最爱"
        }

        // Photo URLs are the API prefix followed by the stored path.
        Glide.with(mContext!!).load(API.PIC_PREFIX + currentUser.face).into(osp_face)
        // Any sex value other than "男", including null, gets the girl icon.
        if (currentUser.sex == "男")
            osp_sex.setImageResource(R.mipmap.ic_boy_mine)
        else
            osp_sex.setImageResource(R.mipmap.ic_girl_mine)

        val `object` = currentUser.`object`
        osp_obj.text = `object`



        // Values not listed here keep their text but get no new icon, so the drawable set earlier
        // stays.
        `object`?.let {
            when (`object`) {
                "约会" -> {
                    osp_obj.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_yuehui_b, 0, 0, 0)
                }
                "聊天" -> {
                    osp_obj.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_liaotian_b, 0, 0, 0)
                }
                "想约会" -> {
                    osp_obj.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_yuehui_b, 0, 0, 0)
                }
                "想聊天" -> {
                    osp_obj.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_liaotian_b, 0, 0, 0)
                }
                "寻找一段亲密关系" -> {
                    osp_obj.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_qinmi_b, 0, 0, 0)
                }
                "寻找一段长期关系" -> {
                    osp_obj.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_qinmi_b, 0, 0, 0)
                }
            }
        }

        var height: String? = currentUser.height //身高
        var child: String? = currentUser.child //子女
        var drink: String? = currentUser.drink //喝酒
        var relation: String? = currentUser.relation //恋爱状态
        var sexorientation: String? = currentUser.sexorientation //性取向
        var smoke: String? = currentUser.smoke //抽烟
        var constellation: String? = currentUser.constellation  //星座
        var pet: String? = currentUser.pet                  //宠物
        var education: String? = currentUser.education     //教育程度
        var character: String? = currentUser.character //性格
        var shcool: String? = currentUser.school         //学校
        var company: String? = currentUser.company    //公司
        var position: String? = currentUser.position       //职业
        var label: String? = currentUser.label //兴趣爱好
        var showprofile: Boolean = currentUser.showprofile       //是否可见
        var introduction: String? = currentUser.introduction       //个人简介
        val city: String? = currentUser.city       //城市
        var work = ""       //工作与学校，资料不可见时为空

        // Builds the work text. Company "A", position "B" and school "C" give "A，B\nC". Only "C"
        // gives "C". Only "A" gives "A". Nothing at all gives "".
        if (company == null || company!!.length <= 0) company = ""
        if (position == null || position!!.length <= 0) {
            position = company
        } else {
            position = if (company!!.length > 0) "$company，$position" else position
        }
        if (shcool == null || shcool!!.length <= 0) {
            shcool = position
        } else {
            shcool = if (position!!.length > 0) "$position\n$shcool" else shcool
        }
        // For a hidden profile, detail fields read "不可见", the introduction and labels become
        // empty, and work stays "", which hides those blocks. City and photos are still shown.
        if (!showprofile) {
            height = "不可见"
            drink = "不可见"
            relation = "不可见"
            sexorientation = "不可见"
            smoke = "不可见"
            constellation = "不可见"
            pet = "不可见"
            education = "不可见"
            character = "不可见"
            child = "不可见"
            introduction = ""
            label = ""
        }else{
            // shcool is non-null here because every branch above assigns it a non-null string.
            work = shcool!!
        }

        // The check uses the local value, which is emptied for hidden profiles, but the text shown
        // comes from currentUser.introduction.
        if (introduction != null && introduction.length > 0) {
            osp_bl4.visibility = View.VISIBLE
            osp_introduce.text = currentUser.introduction
        } else osp_bl4.visibility = View.GONE

        if (work.isNotEmpty()) {
            osp_bl3.visibility = View.VISIBLE
            osp_work.text = work
        } else osp_bl3.visibility = View.GONE

        // A null or empty field leaves the view's previous text in place. Height gets a "cm"
        // suffix, so "170" becomes "170cm", but "不可见" is shown as it is.
        if (height != null)
            if (height.isNotEmpty())
                if (height != "不可见") osp_height_txt.text = "${height}cm" else osp_height_txt.text = height
        if (child != null)
            if (child.isNotEmpty())
                osp_nzqk_txt.text = child
        if (drink != null)
            if (drink.isNotEmpty())
                osp_yj_txt.text = drink
        if (relation != null)
            if (relation.isNotEmpty())
                osp_lazt_txt.text = relation
        if (sexorientation != null)
            if (sexorientation.isNotEmpty())
                osp_xqx_txt.text = sexorientation
        if (smoke != null)
            if (smoke.isNotEmpty())
                osp_xyyf_txt.text = smoke
        if (constellation != null)
            if (constellation.isNotEmpty())
                osp_xz_txt.text = constellation
        if (pet != null)
            if (pet.isNotEmpty())
                osp_cw_txt.text = pet
        if (education != null)
            if (education.isNotEmpty())
                osp_jycd_txt.text = education
        if (character != null)
            if (character.isNotEmpty())
                osp_xg_txt.text = character
        // The chips are cleared first so that calling setData again after zhanguang does not add
        // duplicates.
        osp_hobby.removeAllViews()
        if (label != null) {
            if (label.isNotEmpty()) {
                osp_bl6.visibility = View.VISIBLE
                // Labels are split on "^", so "a^b" gives chips "#a" and "#b". The fifth chip
                // reuses the first background because index 4 % 4 is 0.
                val labels = label.split("^")
                labels.forEachIndexed { index, it ->
                    val tv = QzTextView(mContext!!)
                    val lp = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    lp.setMargins(0, 0, px4, px10)
                    tv.text = "#$it"
                    tv.setTextColor(ContextCompat.getColor(mContext!!, R.color.tv_333))
                    tv.setPadding(px10, px7, px10, px7)
                    tv.textSize = 14f
                    tv.background = ContextCompat.getDrawable(mContext!!, lablesBg[index % lablesBg.size])
                    tv.layoutParams = lp
                    osp_hobby.addView(tv)
                }
            } else osp_bl6.visibility = View.GONE
        } else osp_bl6.visibility = View.GONE

        if (city != null) {
            if (city.isNotEmpty()) {
                osp_bl7.visibility = View.VISIBLE
                osp_city.text = city
            } else {
                osp_bl7.visibility = View.GONE
            }
        } else {
            osp_bl7.visibility = View.GONE
        }

        val currentThink = currentUser.currentThink
        val thinkQuestion = currentUser.think

        // currentThink takes precedence over think.think. Either one, if non-empty, raises the
        // fade distance to 180dp and shows its icon from application.thinkBlackIcons, or the empty
        // placeholder if there is none. thinkQuestion.think!! throws when think is null.
        if (from != "mine") {
            if (currentThink != null && currentThink.isNotEmpty()) {
                topScrollY = ScreenUtil.dip2px(mContext, 180)
                osp_bl1.visibility = View.VISIBLE
                osp_nick_top.visibility = View.GONE
                osp_think.text = currentThink
                if (application.thinkBlackIcons.containsKey(currentThink)) {
                    Glide.with(mContext!!).load(application.thinkBlackIcons[currentThink]).into(osp_think_img)
                }else
                    osp_think_img.setImageResource(R.mipmap.ic_think_empty)
            }else{

            if (thinkQuestion != null) {
                if (thinkQuestion.think!!.isNotEmpty()) {
                    topScrollY = ScreenUtil.dip2px(mContext, 180)
                    osp_bl1.visibility = View.VISIBLE
                    osp_nick_top.visibility = View.GONE
                    osp_think.text = thinkQuestion.think
                    if (application.thinkBlackIcons.containsKey(thinkQuestion.think)) {
                        Glide.with(mContext!!).load(application.thinkBlackIcons[thinkQuestion.think]).into(osp_think_img)
                    }else
                        osp_think_img.setImageResource(R.mipmap.ic_think_empty)
                } else {
                    osp_nick_top.visibility = View.VISIBLE
                    osp_bl1.visibility = View.GONE
                }
            } else {
                osp_nick_top.visibility = View.VISIBLE
                osp_bl1.visibility = View.GONE
            }

            }
        }

        // Only indices 0 to 2 have a when branch, so at most three images are bound. The more
        // label counts the rest: 5 photos give "+2张照片".
        if (currentUser.pic != null && !currentUser.pic.isEmpty()) {
            osp_imggp.visibility = View.VISIBLE
            currentUser.pic.forEachIndexed { index, pic ->
                if (index < 6) {
                    when (index) {
                        0 -> {
                            osp_img1.visibility = View.VISIBLE
                            Glide.with(mContext!!).load(API.PIC_PREFIX + pic.org).into(osp_img1)
                        }
                        1 -> {
                            osp_img2.visibility = View.VISIBLE
                            Glide.with(mContext!!).load(API.PIC_PREFIX + pic.org).into(osp_img2)
                        }
                        2 -> {
                            osp_img3.visibility = View.VISIBLE
                            Glide.with(mContext!!).load(API.PIC_PREFIX + pic.org).into(osp_img3)
                        }
                    }
                }
            }
            if (currentUser.pic.size > 3) {
                osp_img_more.visibility = View.VISIBLE
                osp_img_more.text = "+${currentUser.pic.size - 3}张照片"
            }
        } else {
            osp_imggp.visibility = View.GONE
        }

    }

    companion object {
        /**
         * The bundle supplies the "p", "data" and "from" keys read in initView and initData.
         */
        fun newInstance(bundle: Bundle): OSpaceFt {
            val ft = OSpaceFt()
            ft.arguments = bundle
            return ft
        }
    }
}
