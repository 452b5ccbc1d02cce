/*
 * Shows one profile question as a list of choices, saves the tapped choice at once, and can chain
 * to the next unanswered question. initData reads the "from" question, the "firstFrom" question
 * and the list of unanswered questions from the intent. It then picks this screen's title, image,
 * server key and options, and works out which list entry should follow. Tapping an option calls
 * modifyInfo, which sends the key and label and, on an "ok" reply, refreshes the cached user and
 * posts RefreshInfoEvent. The confirm button opens the next screen with the same extras, if there
 * is one, and then always closes this one.
 */
package com.bravotix.benben.ui.setting

import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.bravotix.benben.ui.main.fragment.DividerLinearItemDecoration
import com.bravotix.benben.widget.topbar.SimpBarListener
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.event.RefreshInfoEvent
import com.bravotix.benben.model.SetInfoModel
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.filter.fragment.FSelectAdapter
import com.bravotix.benben.utils.ClickUtil
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.utils.TipsUtil
import kotlinx.android.synthetic.main.activity_sel_info.*
import org.greenrobot.eventbus.EventBus

class SelectInfoActivity : BaseActivity() {
    /**
     * Server field name sent with every selection; it stays empty when "from" matches none of the
     * known questions, and the list then also stays empty.
     */
    var key = ""
    /**
     * Built in initView with no data and filled in initData, so initView must run first.
     */
    lateinit var adapter: FSelectAdapter
    var emptyList = ArrayList<String>() //所有未保存的信息集合
    /**
     * -1 means there is no next screen, and the confirm button then only closes this one.
     */
    var nextSelP = -1      //下一个选择信息界面的索引（前提是有）
    var firstFrom = ""      //初始信息（进行到下一个界面直到回退到第一个界面时，为了防止下一界面又是初始信息，就跳出），是进入初始界面的信息
    override fun getLayoutId(): Int = R.layout.activity_sel_info

    override fun initView() {
        adapter = FSelectAdapter(null)
        sel_info_ry.layoutManager = LinearLayoutManager(mContext)
        sel_info_ry.adapter = adapter
        sel_info_ry.addItemDecoration(
            DividerLinearItemDecoration(
                ScreenUtil.dip2px(mContext, 10),
                ContextCompat.getColor(mContext, R.color.white)
            )
        )
    }


    override fun initData() {
        val fromExtra = intent.getStringExtra("from")
        val firstExtra = intent.getStringExtra("firstFrom")
        // On the first screen of a chain no "firstFrom" extra is passed, so the current question
        // becomes the anchor, and later screens inherit it. If both extras are missing, the !!
        // throws.
        firstFrom = if (firstExtra != null && firstExtra.isNotEmpty()) {
            firstExtra
        } else fromExtra!!
        @Suppress("UNCHECKED_CAST")
        this.emptyList = intent.getSerializableExtra("emptyList") as ArrayList<String>
        // Finds the entry after the current question, wrapping from the last entry to index 0, but
        // skips any entry equal to firstFrom so the chain stops before returning to where it
        // began. Example: with list [relation, pet, drink], firstFrom pet and from drink, the
        // match is index 2, the last, so it wraps; list[0] is relation, not pet, so nextSelP = 0.
        // On that relation screen next is 1, which is pet, so nextSelP stays -1. If the question
        // occurs more than once, the last qualifying match wins.
        emptyList.forEachIndexed { i, str ->
            val next = i + 1
            if (fromExtra == str) {
                if (next <= emptyList.size - 1) {
                    if (firstFrom != emptyList[next]) {
                        nextSelP = next
                    }
                } else {
                    if (emptyList[0] != firstFrom) {
                        nextSelP = 0
                    }
                }
            }
        }
        // The button keeps its layout text unless a next screen exists, in which case it reads
        // "continue".
        if (nextSelP != -1) {
            sel_info_sure.text = "继续"
        }
        // Each branch sets the header image, question title, server key and fixed labels; the
        // label itself is what modifyInfo sends as the value.
        when (fromExtra) {
            "sexorientation" -> {   //sexorientation
                sel_info_top.setImageResource(R.mipmap.ic_setinfo_sexor_top)
                key = "sexorientation"
                sel_info_title.text = "您的性取向是？"
                adapter.setNewData(
                    arrayListOf(
                        "异性恋",
                        "男同性恋",
                        "女同性恋",
                        "双性恋",
                        "无性恋",
                        "半无性恋",
                        "泛性恋",
                        "不详"
                    )
                )
            }
            "relation" -> {     //relationship
                sel_info_top.setImageResource(R.mipmap.ic_setinfo_relation_top)
                key = "relation"
                sel_info_title.text = "您的恋爱关系是？"
                adapter.setNewData(
                    arrayListOf(
                        "单身",
                        "心有所属",
                        "很复杂",
                        "开放式"
                    )
                )
            }
            "education" -> {      //educational
                sel_info_top.setImageResource(R.mipmap.ic_setinfo_edu_top)
                key = "education"
                sel_info_title.text = "您的教育程度是？"
                adapter.setNewData(
                    arrayListOf(
                        "高中",
                        "在上大学",
                        "本科",
                        "读研究生",
                        "硕士以上"
                    )
                )
            }
            "pet" -> {        //pet
                sel_info_top.setImageResource(R.mipmap.ic_setinfo_pet_top)
                key = "pet"
                sel_info_title.text = "您有宠物吗？"
                adapter.setNewData(
                    arrayListOf(
                        "猫",
                        "狗",
                        "猫和狗",
                        "其他动物",
                        "不养宠物"
                    )
                )
            }
            "child" -> {          //child
                sel_info_top.setImageResource(R.mipmap.ic_setinfo_children_top)
                key = "child"
                sel_info_title.text = "您想要孩子吗？"
                adapter.setNewData(
                    arrayListOf(
                        "我有一天会想要孩子",
                        "我想尽快要孩子",
                        "我不想要孩子",
                        "我已经有孩子了"
                    )
                )
            }
            "drink" -> {      //whether drink
                sel_info_top.setImageResource(R.mipmap.ic_setinfo_drink_top)
                key = "drink"
                sel_info_title.text = "您喝酒吗？"
                adapter.setNewData(
                    arrayListOf(
                        "只在社交场合",
                        "从不",
                        "经常",
                        "我已经戒酒"
                    )
                )
            }
            "smoke" -> {        //whether smoke
                sel_info_top.setImageResource(R.mipmap.ic_setinfo_smoke_top)
                key = "smoke"
                sel_info_title.text = "您吸烟吗？"
                adapter.setNewData(
                    arrayListOf(
                        "是",
                        "否",
                        "偶尔"
                    )
                )
            }
            "character" -> {        //character
                sel_info_top.setImageResource(R.mipmap.ic_setinfo_children_top)
                key = "character"
                sel_info_title.text = "您是内向还是外向性格？"
                adapter.setNewData(
                    arrayListOf(
                        "外向",
                        "内向",
                        "两者之间"
                    )
                )
            }
            "constellation" -> {   //constellation
                sel_info_top.setImageResource(R.mipmap.ic_setinfo_xz_top)
                key = "constellation"
                sel_info_title.text = "您的星座是？"
                adapter.setNewData(
                    arrayListOf("白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座",
                        "天枰座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座")
                )
            }
        }
    }


    override fun initEvent() {
        sel_info_bar.setTbListener(object : SimpBarListener() {
            override fun onReturn() {
                finish()
            }
        })
        sel_info_sure.setOnClickListener {
            // Drops taps that ClickUtil treats as too fast, so one press cannot open two next
            // screens.
            if (!ClickUtil.isNotFastClick()) {
                return@setOnClickListener
            }
            // false means a next question exists.
            when (nextSelP == -1) {
                false -> {
                    // Passing the same firstFrom and emptyList on lets the next screen repeat the
                    // lookup in initData and keep the chain going.
                    val next = emptyList[nextSelP]
                    // Height has its own editor; every other item reuses this screen
                    if (next == "height") {
                        startActivity(
                            Intent(mContext, ModifyHeightActivity::class.java)
                                .putExtra("from", next)
                                .putExtra("firstFrom", firstFrom)
                                .putExtra("emptyList", emptyList)
                        )
                    } else {
                        startActivity(
                            Intent(mContext, SelectInfoActivity::class.java)
                                .putExtra("from", next)
                                .putExtra("firstFrom", firstFrom)
                                .putExtra("emptyList", emptyList)
                        )
                    }
                    // Called right after startActivity so that this transition gets the custom
                    // animation.
                    overridePendingTransition(R.anim.start_anim_enter2, R.anim.start_anim_exit)
                }
                true -> {}
            }
            // Runs on both branches, so a chained screen replaces this one instead of stacking
            // above it.
            finish()
        }

        // Each tap saves immediately; the confirm button itself sends nothing.
        adapter.onSelClickListener = {
            modifyInfo(it)
        }
    }


    private fun modifyInfo(selItem: String) {
        SetInfoModel.setInfo(activity, key, selItem, object : JsonCallback<BaseEntry<UserEntry>>() {
            override fun onSuccess(response: Response<BaseEntry<UserEntry>>) {
                // The toast shows the server message for any successful response, but the cached
                // user and the refresh event change only when stat is "ok".
                if (response.isSuccessful) {
                    TipsUtil.showToast(mContext, response.body().msg)
                    when (response.body().stat) {
                        "ok" -> {
                            // Both the login record and the current user are replaced with the
                            // returned profile, and RefreshInfoEvent then tells listeners to
                            // reload.
                            application.loginEntry?.userinfor = response.body().userinfor
                            application.userEntry = response.body().userinfor
                            EventBus.getDefault().post(RefreshInfoEvent())
                        }
                    }
                }
            }
        })
    }
}
