/*
 * Lets the user edit match-filter criteria and save them: the saved filter is loaded into
 * filterEntry, drawn on screen, edited through clicks, the age seek bar and the result screens,
 * then posted back. Each change goes through resetFilter or a direct field write and is redrawn by
 * setFilterData, which also works out which of the user's own profile fields are still blank.
 * getVipData must run after setFilterData, because setVipHint reads mineInfoIntact and
 * firstEmptyInfo to decide which hint links to show. vipFilter, set from the load response, gates
 * the city and per-field selection screens; without it the user is sent to the purchase screen.
 */
package com.bravotix.benben.ui.filter

import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.bravotix.benben.widget.topbar.SimpBarListener
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.MultEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.event.RefreshInfoEvent
import com.bravotix.benben.event.SetFilterEvent
import com.bravotix.benben.model.API
import com.bravotix.benben.model.FilterModel
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.buy.BuyVipFIlterActivity
import com.bravotix.benben.ui.setting.ModifyHeightActivity
import com.bravotix.benben.ui.setting.SelLocaActivity
import com.bravotix.benben.ui.setting.SelectInfoActivity
import com.bravotix.benben.utils.ClickUtil
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.qz.QzTextView

import java.io.Serializable
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_filter.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * All screen state lives in the fields below and is changed on the main thread, by click handlers,
 * network callbacks, onActivityResult and the main-thread event subscriber.
 */
class FilterActivity : BaseActivity() {
    /**
     * Set in initView; setFilterData reads adapter.data, so initView must run before any render.
     */
    lateinit var adapter: FilterInfoAdapter
    /**
     * Pixel sizes for label chip margins and padding, computed in initView; they are 0 before
     * that, so chips built earlier would have no spacing.
     */
    var px10 = 0
    var px4 = 0
    var px7 = 0
    /**
     * Comes from the adv flag of the getFilter response; while false, the city row and the
     * filled-in field rows open BuyVipFIlterActivity instead of a selection screen.
     */
    private var vipFilter = false //vip筛选资格
    /**
     * Working copy of the filter, edited in place and sent in full by setFilter; the clear button
     * swaps in a fresh UserEntry.
     */
    var filterEntry = UserEntry()
    /**
     * These request codes also serve as adapter item types: 110 marks rows with a filter value,
     * 111 marks rows for a blank profile field, and 112 is the divider row placed before the 111
     * rows.
     */
    val REQUEST_SELECTINFO = 110
    val REQUEST_SETINFO = 111
    val REQUEST_SELECTHOBBY = 112
    val REQUEST_SEL_LOCA = 113
    /**
     * Chip backgrounds, used in turn by chip index modulo the list size.
     */
    private val lablesBg = ArrayList<Int>()
    /**
     * Keys of the user's own blank profile fields, rebuilt by resetEmtpyList and passed as the
     * "emptyList" extra to the info screens.
     */
    var emptyList: ArrayList<String> = ArrayList()//空缺信息列表
    /**
     * Recomputed on each setFilterData; in VIP mode 1 it decides whether the hint keeps the
     * fill-in-profile link.
     */
    private var mineInfoIntact = true  //用户是否所有信息已完善
    /**
     * Key of the first blank profile field in setFilterData's check order (object, height, child,
     * and so on); it is the target of the fill-in link in the hint.
     */
    private var firstEmptyInfo = ""  //用户第一条空缺的信息

    override fun getLayoutId() = R.layout.activity_filter

    /**
     * Prepares chip backgrounds, pixel sizes and the list before initData loads any data.
     */
    override fun initView() {
        lablesBg.add(R.drawable.label1_select_bg)
        lablesBg.add(R.drawable.label2_select_bg)
        lablesBg.add(R.drawable.label3_select_bg)
        lablesBg.add(R.drawable.label4_select_bg)
        px10 = ScreenUtil.dip2px(mContext, 10)
        px7 = ScreenUtil.dip2px(mContext, 7)
        px4 = ScreenUtil.dip2px(mContext, 4)

        // Starts with no data; rows are added by setFilterData.
        adapter = FilterInfoAdapter(null)
        // The list's own vertical scrolling is turned off, and below it is made non-focusable.
        filter_sel_ry.layoutManager = object : LinearLayoutManager(this@FilterActivity) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        filter_sel_ry.adapter = adapter
        filter_sel_ry.isFocusable = false

        // Builds emptyList from application.userEntry, which must already be set, or the !! in
        // resetEmtpyList throws.
        resetEmtpyList()
    }

    override fun initData() {
        // The label group reports whether its chips wrap past one line; the expand button is shown
        // only when they do. post defers the visibility change to the view's message queue, after
        // the current layout pass.
        filter_hobby_gp.setMultLineListener { multLine ->
            filter_hobby_more.post {
                if (multLine) {
                    filter_hobby_more.visibility = View.VISIBLE
                } else {
                    filter_hobby_more.visibility = View.GONE
                }
            }
        }
        // The render and VIP lookup below run after any completed request, even an unsuccessful
        // one, so the screen still shows defaults. filterEntry and vipFilter change only when the
        // response carries non-null values.
        FilterModel.getFilter(activity, object : JsonCallback<BaseEntry<UserEntry>>() {
            override fun onSuccess(response: Response<BaseEntry<UserEntry>>) {
                if (response.isSuccessful) {
                    val filterInfo = response.body().filter
                    if (filterInfo != null) {
                        filterEntry = filterInfo
                    }
                    val adv = response.body().adv
                    if (adv != null) {
                        vipFilter = adv
                    }
                }
                // Must come before getVipData, because setVipHint depends on mineInfoIntact and
                // firstEmptyInfo, which this call computes.
                setFilterData(filterEntry)
                getVipData()
            }
        })
    }

    /***
     * 重新设置信息空缺列表
     */
    private fun resetEmtpyList() {
        // Cleared first so repeated calls, such as from refreshInfo, do not add duplicate keys.
        // "object" is not checked here, though setFilterData checks it. Example: height "170",
        // child "" and the rest filled gives ["child"].
        emptyList.clear()
        // Requires application.userEntry to be set; the !! throws otherwise. The list order here
        // is the order passed to the info screens.
        val userEntry = application.userEntry!!
        if (userEntry.height == null || "" == userEntry.height) {
            emptyList.add("height")
        }
        if (userEntry.child == null || "" == userEntry.child) {
            emptyList.add("child")
        }
        if (userEntry.drink == null || "" == userEntry.drink) {
            emptyList.add("drink")
        }
        if (userEntry.relation == null || "" == userEntry.relation) {
            emptyList.add("relation")
        }
        if (userEntry.constellation == null || "" == userEntry.constellation) {
            emptyList.add("constellation")
        }
        if (userEntry.smoke == null || "" == userEntry.smoke) {
            emptyList.add("smoke")
        }
        if (userEntry.sexorientation == null || "" == userEntry.sexorientation) {
            emptyList.add("sexorientation")
        }
        if (userEntry.pet == null || "" == userEntry.pet) {
            emptyList.add("pet")
        }
        if (userEntry.education == null || "" == userEntry.education) {
            emptyList.add("education")
        }
        if (userEntry.character == null || userEntry.character.isEmpty()) {
            emptyList.add("character")
        }
    }

    /***
     * 设置原筛选信息
     * @param filterEntry
     */
    private fun setFilterData(filterEntry: UserEntry) {
        // Redraws the whole screen from the given entry: city text, sex buttons, age bar, label
        // chips and the detail list. It also recomputes mineInfoIntact and firstEmptyInfo, so
        // every edit path ends here.
        val sex = filterEntry.sex
        val age = filterEntry.age
        val label = filterEntry.label
        val city = filterEntry.city
        if (city != null && city.isNotEmpty()) {
            filter_local.text = "当前位置（$city）"
        } else {
            filter_local.text = "选择城市"
        }
        setSexData(sex)
        // age is expected as "min-max". Seek bar positions are ages offset by 18, so 0..42 covers
        // 18..60. Example: "15-150" clamps to 18 and 60, giving setPos(0, 42); "25-35" gives
        // setPos(7, 17). Null, empty or malformed values reset to the full range.
        if (age != null) {
            if (age.isNotEmpty()) {
                val strings = age.split("-")
                if (strings.size == 2) {
                    var min = strings[0].toInt()
                    var max = strings[1].toInt()
                    if (min < 18) min = 18
                    var apendStr = ""
                    apendStr += "$min-"
                    if (max > 60) max = 60 else apendStr += max
                    filter_seekbar.setPos(min - 18, max - 18)
                } else {
                    filter_seekbar.setPos(0, 42)
                }
            } else {
                filter_seekbar.setPos(0, 42)
            }
        } else {
            filter_seekbar.setPos(0, 42)
        }
        // Chips are rebuilt from scratch on each render so they are not duplicated.
        filter_hobby_gp.removeAllViews()
        if (label != null) {
            if (label.isNotEmpty()) {
                filter_sel_hobby.text = "--- 重选 ---"
                // Labels are joined with "^". Example: "a^b^c^d^e" gives five chips "#a".."#e";
                // the fifth uses the first background again, since 4 % 4 = 0.
                val lableStrs = label.split("^")
                for ((index, lablestr) in lableStrs.withIndex()) {
                    val qzTextView = QzTextView(mContext)
                    val marginLayoutParams = ViewGroup.MarginLayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    marginLayoutParams.setMargins(0, px10, px4, 0)
                    qzTextView.text = "#$lablestr"
                    qzTextView.setTextColor(
                            ContextCompat.getColor(mContext, R.color.tv_333)
                    )
                    qzTextView.setPadding(px10, px7, px10, px7)
                    qzTextView.textSize = 12f
                    qzTextView.background = ContextCompat.getDrawable(
                            mContext, lablesBg[index % lablesBg.size]
                    )
                    qzTextView.layoutParams = marginLayoutParams
                    filter_hobby_gp.addView(qzTextView)
                }
            } else {
                filter_sel_hobby.text = "--- 选择 ---"
            }
        } else {
            filter_sel_hobby.text = "--- 选择 ---"
        }


        //更多信息
        val userEntry = application.userEntry!!
        // lists holds rows of type 110 with bean "key&&value". When the filter field is blank but
        // the user's own field is filled, the bean is "key&&##". lists1 holds rows of type 111
        // with the bare key, for fields the user has not filled in.
        val lists = ArrayList<MultEntry<String>>()
        val lists1 = ArrayList<MultEntry<String>>()

        val aim = filterEntry.`object`
        val height = filterEntry.height
        val child = filterEntry.child
        val drink = filterEntry.drink
        val relation = filterEntry.relation
        val constellation = filterEntry.constellation
        val smoke = filterEntry.smoke
        val sexorientation = filterEntry.sexorientation
        val pet = filterEntry.pet
        val education = filterEntry.education
        val character = filterEntry.character

        // Reset before the checks so a field filled since the last render no longer counts as
        // blank.
        mineInfoIntact = true
        firstEmptyInfo = ""

        // Each field below follows the same three-way choice: filter value set, own profile field
        // blank, or own field filled with no filter value. "object" sets firstEmptyInfo directly
        // because it is checked first.
        if (aim != null && aim.isNotEmpty()) {
            lists.add(MultEntry(REQUEST_SELECTINFO, "object&&$aim"))
        } else {
            if (userEntry.`object` == null || userEntry.`object`.isEmpty()) {
                lists1.add(MultEntry(REQUEST_SETINFO, "object"))
                mineInfoIntact = false
                firstEmptyInfo = "object"
            } else {
                lists.add(MultEntry(REQUEST_SELECTINFO, "object&&##"))
            }
        }
        // Example: filter height "" and own height "175" gives "height&&##". If both are blank, a
        // row of type 111 "height" is added, mineInfoIntact turns false, and firstEmptyInfo
        // becomes "height" unless "object" already took it.
        if (height != null && height.isNotEmpty()) {
            lists.add(MultEntry(REQUEST_SELECTINFO, "height&&$height"))
        } else {
            if (userEntry.height == null || userEntry.height.isEmpty()) {
                lists1.add(MultEntry(REQUEST_SETINFO, "height"))
                mineInfoIntact = false
                if (firstEmptyInfo.isEmpty()) firstEmptyInfo = "height"
            } else {
                lists.add(MultEntry(REQUEST_SELECTINFO, "height&&##"))
            }
        }
        if (child != null && child.isNotEmpty()) {
            lists.add(MultEntry(REQUEST_SELECTINFO, "child&&$child"))
        } else {
            if (userEntry.child == null || userEntry.child.isEmpty()) {
                lists1.add(MultEntry(REQUEST_SETINFO, "child"))
                mineInfoIntact = false
                if (firstEmptyInfo.isEmpty()) firstEmptyInfo = "child"

            } else {
                lists.add(MultEntry(REQUEST_SELECTINFO, "child&&##"))
            }
        }
        if (drink != null && drink.isNotEmpty()) {
            lists.add(MultEntry(REQUEST_SELECTINFO, "drink&&$drink"))
        } else {
            if (userEntry.drink == null || userEntry.drink.isEmpty()) {
                lists1.add(MultEntry(REQUEST_SETINFO, "drink"))
                mineInfoIntact = false
                if (firstEmptyInfo.isEmpty()) firstEmptyInfo = "drink"

            } else {
                lists.add(MultEntry(REQUEST_SELECTINFO, "drink&&##"))
            }
        }
        if (relation != null && relation.isNotEmpty()) {
            lists.add(MultEntry(REQUEST_SELECTINFO, "relation&&$relation"))
        } else {
            if (userEntry.relation == null || userEntry.relation.isEmpty()) {
                lists1.add(MultEntry(REQUEST_SETINFO, "relation"))
                mineInfoIntact = false
                if (firstEmptyInfo.isEmpty()) firstEmptyInfo = "relation"

            } else {
                lists.add(MultEntry(REQUEST_SELECTINFO, "relation&&##"))
            }
        }
        if (constellation != null && constellation.isNotEmpty()) {
            lists.add(MultEntry(REQUEST_SELECTINFO, "constellation&&$constellation"))
        } else {
            if (userEntry.constellation == null || userEntry.constellation.isEmpty()) {
                lists1.add(MultEntry(REQUEST_SETINFO, "constellation"))
                mineInfoIntact = false
                if (firstEmptyInfo.isEmpty()) firstEmptyInfo = "constellation"

            } else {
                lists.add(MultEntry(REQUEST_SELECTINFO, "constellation&&##"))
            }
        }
        if (smoke != null && smoke.isNotEmpty()) {
            lists.add(MultEntry(REQUEST_SELECTINFO, "smoke&&$smoke"))
        } else {
            if (userEntry.smoke == null || userEntry.smoke.isEmpty()) {
                lists1.add(MultEntry(REQUEST_SETINFO, "smoke"))
                mineInfoIntact = false
                if (firstEmptyInfo.isEmpty()) firstEmptyInfo = "smoke"
            } else {
                lists.add(MultEntry(REQUEST_SELECTINFO, "smoke&&##"))
            }
        }
        if (sexorientation != null && sexorientation.isNotEmpty()) {
            lists.add(MultEntry(REQUEST_SELECTINFO, "sexorientation&&$sexorientation"))
        } else {
            if (userEntry.sexorientation == null || userEntry.sexorientation.isEmpty()) {
                lists1.add(MultEntry(REQUEST_SETINFO, "sexorientation"))
                mineInfoIntact = false
                if (firstEmptyInfo.isEmpty()) firstEmptyInfo = "sexorientation"

            } else {
                lists.add(MultEntry(REQUEST_SELECTINFO, "sexorientation&&##"))
            }
        }
        if (pet != null && pet.isNotEmpty()) {
            lists.add(MultEntry(REQUEST_SELECTINFO, "pet&&$pet"))
        } else {
            if (userEntry.pet == null || userEntry.pet.isEmpty()) {
                lists1.add(MultEntry(REQUEST_SETINFO, "pet"))
                mineInfoIntact = false
                if (firstEmptyInfo.isEmpty()) firstEmptyInfo = "pet"

            } else {
                lists.add(MultEntry(REQUEST_SELECTINFO, "pet&&##"))
            }
        }
        if (education != null && education.isNotEmpty()) {
            lists.add(MultEntry(REQUEST_SELECTINFO, "education&&$education"))
        } else {
            if (userEntry.education == null || userEntry.education.isEmpty()) {
                lists1.add(MultEntry(REQUEST_SETINFO, "education"))
                mineInfoIntact = false
                if (firstEmptyInfo.isEmpty()) firstEmptyInfo = "education"

            } else {
                lists.add(MultEntry(REQUEST_SELECTINFO, "education&&##"))
            }
        }
        if (character != null && character.isNotEmpty()) {
            lists.add(MultEntry(REQUEST_SELECTINFO, "character&&$character"))
        } else {
            if (userEntry.character == null || userEntry.character.isEmpty()) {
                lists1.add(MultEntry(REQUEST_SETINFO, "character"))
                mineInfoIntact = false
                if (firstEmptyInfo.isEmpty()) firstEmptyInfo = "character"

            } else {
                lists.add(MultEntry(REQUEST_SELECTINFO, "character&&##"))
            }
        }
        // The list is emptied and refreshed before new rows are appended. Example: 9 filter rows
        // and 2 blank-profile rows give 9 + 1 divider + 2 = 12 rows; with no blank fields there is
        // no divider.
        adapter.data.clear()
        adapter.notifyDataSetChanged()
        for (entry in lists) {
            adapter.addData(entry)
        }
        if (lists1.isNotEmpty()) {
            adapter.addData(MultEntry(REQUEST_SELECTHOBBY, ""))
            for (entry in lists1) {
                adapter.addData(entry)
            }
        }
    }


    //获取vip筛选资格
    private fun getVipData() {
        // The request is tagged with the activity so OkGo can cancel it by that tag. The hint
        // changes only when stat is "ok" and right is present; member is passed on as the date
        // text.
        OkGo.post<BaseEntry<*>>(API.GET_VIP_DATA).tag(activity).execute(object :
                JsonCallback<BaseEntry<*>>() {
            override fun onSuccess(response: Response<BaseEntry<*>>) {
                if (response.isSuccessful) {
                    if (response.body().stat == "ok") {
                        val date = response.body().member
                        val right = response.body().right
                        if (right != null) setVipHint(right.toInt(), date)
                    }
                }
            }

        })
    }


    /**
     * model 0 shows the fill-in link and the buy link, 1 shows the fill-in link only if a profile
     * field is blank plus the buy link, and 2 shows the renew link. Any other value leaves the
     * hint as it is. Each link's range is found by indexOf on its phrase in the hint text.
     */
    private fun setVipHint(model: Int, data: String?) {
        when (model) {
            0 -> {
                val hintStr = "此功能属于有偿服务，您根据以下筛选条件填写对应个人信息后，即可通过所填条件进行筛选，免费试用期为3天。或者直接付费使用-去开通。"
                val indexStart = hintStr.indexOf("填写对应个人信息")
                val indexEnd = indexStart + "填写对应个人信息".length
                val indexStart1 = hintStr.indexOf("-去开通")
                val indexEnd1 = indexStart1 + "-去开通".length
                val builder = SpannableStringBuilder()
                builder.append(hintStr)
                builder.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        //获取最前面空缺的条目去填写
                        if (firstEmptyInfo == "height") {
                            // Height opens its own editor; other keys go through
                            // toSetinfoActivity. Both use REQUEST_SETINFO, so onActivityResult
                            // redraws the screen and fetches VIP status again.
                            startActivityForResult(
                                Intent(mContext, ModifyHeightActivity::class.java).putExtra(
                                    "emptyList",
                                    emptyList as Serializable
                                ), REQUEST_SETINFO
                            )
                        } else {
                            toSetinfoActivity(firstEmptyInfo)
                        }
                    }
                }, indexStart, indexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                filter_hobby_viphint.text = builder
                builder.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.mian_color)), indexStart, indexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        //去开通
                        startActivity(Intent(mContext, BuyVipFIlterActivity::class.java))
                    }
                }, indexStart1, indexEnd1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                filter_hobby_viphint.text = builder
                builder.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.mian_color)), indexStart1, indexEnd1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // ClickableSpan clicks need LinkMovementMethod. The text is set again afterwards
                // so the final builder, with every span, is what the view shows.
                filter_hobby_viphint.movementMethod = LinkMovementMethod.getInstance()
                filter_hobby_viphint.text = builder

            }
            // data is the date shown in the hint when present.
            1 -> {
                var hintStr = "此功能属于有偿服务，您根据以下筛选条件填写对应个人信息后，即可通过所填条件进行筛选。或者直接付费使用-去开通。"
                if (data != null) {
                    hintStr = "此功能属于有偿服务，您根据以下筛选条件填写对应个人信息后，即可通过所填条件进行筛选，免费试用期截止到" + data + "。或者直接付费使用-去开通。"
                }

                //填写信息-跳转
                var indexStart = -1
                var indexEnd = -1
                // When the profile is complete, the fill-in sentence is dropped and the -1 indexes
                // skip its link below.
                if (mineInfoIntact) { //所有信息完善
                    indexStart = -1
                    indexEnd = -1
                    hintStr = if (data != null) "此功能属于有偿服务，免费试用期截止到" + data + "。或者直接付费使用-去开通。" else "此功能属于有偿服务。或者直接付费使用-去开通。"
                } else {
                    indexStart = hintStr.indexOf("填写对应个人信息")
                    indexEnd = indexStart + "填写对应个人信息".length
                }

                //开通-跳转
                val indexStart1 = hintStr.indexOf("-去开通")
                val indexEnd1 = indexStart1 + "-去开通".length
                val builder = SpannableStringBuilder()
                builder.append(hintStr)
                // Guards against giving setSpan the -1 range used when there is no fill-in link.
                if (indexStart != -1 && indexEnd != -1) {
                    builder.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            //获取最前面空缺的条目去填写
                            if (firstEmptyInfo == "height") {
                                startActivityForResult(
                                    Intent(mContext, ModifyHeightActivity::class.java).putExtra(
                                        "emptyList",
                                        emptyList as Serializable
                                    ), REQUEST_SETINFO
                                )
                            } else {
                                toSetinfoActivity(firstEmptyInfo)
                            }
                        }
                    }, indexStart, indexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    filter_hobby_viphint.text = builder
                    builder.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.mian_color)), indexStart, indexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                builder.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        //去开通
                        startActivity(Intent(mContext, BuyVipFIlterActivity::class.java))
                    }
                }, indexStart1, indexEnd1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                filter_hobby_viphint.text = builder
                builder.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.mian_color)), indexStart1, indexEnd1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                filter_hobby_viphint.movementMethod = LinkMovementMethod.getInstance()
                filter_hobby_viphint.text = builder
            }
            // If data is null, the text is replaced so it does not read "null"; the renew link is
            // found by indexOf either way.
            2 -> {
                var hintStr = "该功能有效期至$data-去续费。"
                if (data == null) {
                    hintStr = "该功能开通-去续费。"
                }
                var indexStart = hintStr.indexOf("-去续费")
                var indexEnd = indexStart + "-去续费".length
                val builder = SpannableStringBuilder()
                builder.append(hintStr)
                builder.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        //去续费
                        startActivity(Intent(mContext, BuyVipFIlterActivity::class.java))
                    }
                }, indexStart, indexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                filter_hobby_viphint.text = builder
                builder.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.mian_color)), indexStart, indexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                filter_hobby_viphint.movementMethod = LinkMovementMethod.getInstance()
                filter_hobby_viphint.text = builder
            }
        }
    }

    /**
     * 设置性别信息
     * @param sex
     */
    private fun setSexData(sex: String?) {
        if (sex != null) {
            when (sex) {
                "男" -> {
                    filter_sex_boy.background = ContextCompat
                            .getDrawable(mContext, R.drawable.mian_color_rectangel_r10_stroke)
                    filter_sex_girl.background = null
                    filter_sex_all.background = null
                    filter_sex_boy.setTextColor(ContextCompat.getColor(mContext, R.color.mian_color))
                    filter_sex_girl.setTextColor(ContextCompat.getColor(mContext, R.color.tv_333))
                    filter_sex_all.setTextColor(ContextCompat.getColor(mContext, R.color.tv_333))

                }
                "女" -> {
                    filter_sex_boy.background = null
                    filter_sex_girl.background = ContextCompat
                            .getDrawable(mContext, R.drawable.mian_color_rectangel_r10_stroke)
                    filter_sex_all.background = null
                    filter_sex_boy.setTextColor(ContextCompat.getColor(mContext, R.color.tv_333))
                    filter_sex_girl.setTextColor(ContextCompat.getColor(mContext, R.color.mian_color))
                    filter_sex_all.setTextColor(ContextCompat.getColor(mContext, R.color.tv_333))
                }
                "都可以" -> {
                    filter_sex_boy.background = null
                    filter_sex_girl.background = null
                    filter_sex_all.background = ContextCompat
                            .getDrawable(mContext, R.drawable.mian_color_rectangel_r10_stroke)
                    filter_sex_boy.setTextColor(ContextCompat.getColor(mContext, R.color.tv_333))
                    filter_sex_girl.setTextColor(ContextCompat.getColor(mContext, R.color.tv_333))
                    filter_sex_all.setTextColor(ContextCompat.getColor(mContext, R.color.mian_color))
                }
            }
        }
    }

    /**
     * Wires every control. Edits change filterEntry locally and reach the server only through
     * setFilter.
     */
    override fun initEvent() {
        //设置性别
        filter_sex_all.setOnClickListener {
            filterEntry.sex = "都可以"
            setSexData(filterEntry.sex)
        }
        filter_sex_boy.setOnClickListener {
            filterEntry.sex = "男"
            setSexData(filterEntry.sex)
        }
        filter_sex_girl.setOnClickListener {
            filterEntry.sex = "女"
            setSexData(filterEntry.sex)
        }
        // Return closes the screen without saving.
        filter_bar.setTbListener(object : SimpBarListener() {
            override fun onReturn() {
                finish()
            }

            // The clear button replaces the whole entry. With age now null, setFilterData also
            // resets the seek bar to 0..42.
            override fun onTxtClick() {
                super.onTxtClick()
                //全部清空
                filterEntry = UserEntry()
                filterEntry.sex = "都可以"
                setFilterData(filterEntry)
            }
        })
        // City selection is gated on vipFilter, like the detail rows.
        filter_local.setOnClickListener {
            if (vipFilter) {
                startActivityForResult(Intent(mContext, SelLocaActivity::class.java), REQUEST_SEL_LOCA)
            } else {
                startActivity(Intent(mContext, BuyVipFIlterActivity::class.java))
            }
        }

        //展开收起
        filter_hobby_more.setOnClickListener {
            val singleLine = filter_hobby_gp.isSingleLine()
            if (!singleLine) {
                filter_hobby_more.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, R.mipmap.ic_arrow_down, 0
                )
                filter_hobby_more.text = "展开"
            } else {
                filter_hobby_more.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, R.mipmap.ic_arrow_up, 0
                )
                filter_hobby_more.text = "收起"
            }
            filter_hobby_gp.setSingleLine(!singleLine)
        }

        // While a finger is on the bar, filter_scrollv is told not to take the gesture; an up
        // event releases it. Returning false lets the seek bar handle the touch itself.
        filter_seekbar.setOnTouchListener(View.OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                filter_scrollv.requestDisallowInterceptTouchEvent(false)
            } else {
                filter_scrollv.requestDisallowInterceptTouchEvent(true)
            }
            false
        })
        // The bar's top mark, 60, means "60 and above". Example: 25 and 60 shows "25-60+" and
        // stores "25-150"; 20 and 35 shows "20-35" and stores "20-35". setFilterData clamps 150
        // back to 60 when it redraws.
        filter_seekbar.setListener { low, high ->
            val min = low.point.mark
            var max = high.point.mark
            var apendStr = ""
            var ageRange = ""
            apendStr += "$min-"
            if (max >= 60) {
                apendStr += "$max+"
                ageRange += "$min-150"
            } else {
                ageRange += "$min-$max"
                apendStr += max
            }
            filter_year_range.text = apendStr
            filterEntry.age = ageRange
        }

        //重选
        filter_sel_hobby.setOnClickListener {
            var label = filterEntry.label
            if (label == null) {
                label = ""
            }
            startActivityForResult(Intent(mContext, SelFilterHobbyActivity::class.java)
                .putExtra("from", "filter").putExtra("data", label), REQUEST_SELECTHOBBY)
            overridePendingTransition(R.anim.start_anim_enter, R.anim.start_anim_exit)
        }
        // ClickUtil rejects rapid repeat taps. Rows of type 110 pass the key before "&&" to
        // toSelActivity; rows of type 111 open an info editor; the divider row does nothing.
        adapter.setOnItemClickListener { adapter, view, position ->
            if (!ClickUtil.isNotFastClick()) return@setOnItemClickListener
            val entry = adapter.data[position] as MultEntry<String>
            if (entry.itemType == REQUEST_SELECTINFO) {
                toSelActivity(entry.bean.split("&&")[0])
            } else if (entry.itemType == REQUEST_SETINFO) {
                if (entry.bean == "height") {
                    startActivityForResult(
                        Intent(mContext, ModifyHeightActivity::class.java).putExtra(
                            "emptyList",
                            emptyList
                        ), REQUEST_SETINFO
                    )
                } else {
                    toSetinfoActivity(entry.bean)
                }
            }
        }

        // A delete from the adapter stores an empty value for that type and redraws the screen.
        adapter.onItemDelClickListener = { type ->
            resetFilter(type, "")
        }

        //完成筛选
        filter_sure.setOnClickListener { setFilter() }
    }

    /***
     * 跳转到设置最低条件页面（开通会员后）
     */
    private fun toSelActivity(from: String) {
        // Without the VIP right, this opens the purchase screen without a request code, so nothing
        // comes back to onActivityResult.
        if (vipFilter) {
            startActivityForResult(
                Intent(mContext, FilterSelectActivity::class.java).putExtra(
                    "from",
                    from
                ), REQUEST_SELECTINFO
            )
            overridePendingTransition(R.anim.start_anim_enter, R.anim.start_anim_exit)
        } else {
            startActivity(Intent(mContext, BuyVipFIlterActivity::class.java))
        }

    }

    /***
     * 跳转到设置信息页面
     * @param from
     */
    private fun toSetinfoActivity(from: String) {
        // The result returns as REQUEST_SETINFO, which makes onActivityResult redraw the screen
        // and fetch VIP status again.
        startActivityForResult(
            Intent(mContext, SelectInfoActivity::class.java).putExtra("from", from)
                .putExtra("emptyList", emptyList), REQUEST_SETINFO
        )
    }

    /***
     * 更新筛选信息
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK results are used. The extras are read with !!, so each screen must return
        // them as described in the branches below.
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // The returned "from" key and value are applied through resetFilter.
                REQUEST_SELECTINFO -> {
                    val from = data!!.getStringExtra("from")
                    val dataStr = data.getStringExtra("data")
                    Log.i("filterAct", "--------type:" + from + "-----data:" + dataStr)
                    resetFilter(from!!, dataStr!!)
                }
                // emptyList is not rebuilt here; that happens in refreshInfo.
                REQUEST_SETINFO -> {
                    //重新设置最上面的筛选选项
                    setFilterData(filterEntry)
                    getVipData()
                }
                REQUEST_SELECTHOBBY -> {
                    //兴趣爱好
                    val dataStr = data!!.getStringExtra("data")
                    resetFilter("label", dataStr!!)
                }
                REQUEST_SEL_LOCA -> {
                    //城市
                    val dataStr = data!!.getStringExtra("data")
                    resetFilter("city", dataStr!!)
                }
            }
        }
    }

    //信息更新（设置完信息）
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshInfo(event: RefreshInfoEvent) {
        // Runs on the main thread. emptyList is rebuilt before the redraw so later editor launches
        // get the updated blank fields.
        resetEmtpyList() //重置用户信息空缺
        setFilterData(filterEntry)
    }

    /***
     * 更新筛选条件
     * @param type
     * @param data
     */
    private fun resetFilter(type: String, data: String) {
        // Stores the value under the matching field; an unknown type changes nothing but still
        // redraws.
        when (type) {
            "city" -> filterEntry.city = data
            "object" -> filterEntry.`object` = data
            "height" -> filterEntry.height = data
            "child" -> filterEntry.child = data
            "drink" -> filterEntry.drink = data
            "relation" -> filterEntry.relation = data
            "constellation" -> filterEntry.constellation = data
            "smoke" -> filterEntry.smoke = data
            "sexorientation" -> filterEntry.sexorientation = data
            "pet" -> filterEntry.pet = data
            "education" -> filterEntry.education = data
            "character" -> filterEntry.character = data
            "label" -> filterEntry.label = data
        }
        setFilterData(filterEntry)
    }

    /***
     * 完成筛选
     */
    private fun setFilter() {
        // Sends every field of filterEntry as it stands. The arguments are given in
        // FilterModel.setFilter's parameter order, which puts sexorientation before smoke and
        // constellation.
        FilterModel.setFilter(
            activity,
            filterEntry.sex,
            filterEntry.age,
            filterEntry.label,
            filterEntry.city,
            filterEntry.`object`,
            filterEntry.height,
            filterEntry.child,
            filterEntry.drink,
            filterEntry.relation,
            filterEntry.sexorientation,
            filterEntry.smoke,
            filterEntry.constellation,
            filterEntry.pet,
            filterEntry.education,
            filterEntry.character,
            object : JsonCallback<BaseEntry<UserEntry>>() {
                override fun onSuccess(response: Response<BaseEntry<UserEntry>>) {
                    if (response.isSuccessful) {
                        // On "ok", other screens are told through SetFilterEvent and this screen
                        // closes. Any other stat shows the server's msg as a toast, and an
                        // unsuccessful response does nothing.
                        if (response.body().stat == "ok") {
                            EventBus.getDefault().post(SetFilterEvent())
                            finish()
                        } else {
                            TipsUtil.showToast(mContext, "" + response.body().msg)
                        }
                    }
                }
            })
    }
}
