/*
 * Lets the user pick interest labels across tabbed pages, one HobbyFt per page, then either saves
 * them to the profile or hands them back to the caller, depending on the "from" extra. Labels
 * travel as one "^"-joined string. The starting labels come from the cached user entry or, in
 * filter mode, from the "data" extra. selData is keyed by page index; this code seeds it when
 * pages are built and reads every list when confirm is pressed.
 */
package com.bravotix.benben.ui.setting

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.event.RefreshInfoEvent
import com.bravotix.benben.model.SetInfoModel
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.setting.adapter.SelHobbyAdapter
import com.bravotix.benben.ui.setting.fragment.HobbyFt
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.MyTablayout
import com.bravotix.benben.widget.qz.QzTextView
import java.util.ArrayList
import java.util.HashMap
import org.greenrobot.eventbus.EventBus

class SelectHobbyActivity : BaseActivity() {
    val title = ArrayList<String>()
    val fts = ArrayList<HobbyFt>()
    val selData = HashMap<Int, ArrayList<String>>() // -1: own labels, 0 -- size-1: interest pages
    lateinit var adapter: SelHobbyAdapter
    /**
     * "filter" hides the own-labels page and returns the result, "setinfo" saves to the server,
     * and any other value makes the confirm button do nothing.
     */
    var from: String = ""

    override fun initView() {
        // Launching without a "from" extra throws here.
        from = intent.getStringExtra("from")!!
    }

    override fun initData() {
        var cus = ArrayList<String>()
        var labels = application.userEntry?.label
        // In filter mode the starting labels come from the caller's "data" extra instead of the
        // stored user labels.
        if (from == "filter") labels = intent.getStringExtra("data")
        labels?.run {
            // Splits on "^", so "a^b" gives "a" and "b"; a null or empty string yields no labels.
            if (length > 0) for (i in split("^")) {
                cus.add(i)
            }
        }

        var interests = application.loginEntry?.interest
        if (from != "filter") {
            title.add("我的")
            var bundle = Bundle()
            bundle.putInt("p", -1)
            bundle.putStringArrayList("data", cus)
            // The own-labels page starts with a copy of all current labels, so confirming without
            // changes keeps them; its fragment gets p = -1.
            selData[-1] = ArrayList(cus)
            fts.add(HobbyFt.newInstance(bundle))
        }

        interests?.run {
            forEachIndexed { i, requestCusEntry ->
                selData[i] = ArrayList()
                title.add(requestCusEntry.title)
                var bundle = Bundle()
                bundle.putStringArrayList("data", ArrayList(requestCusEntry.list))
                bundle.putString("filter", labels)
                bundle.putString("from", from)
                bundle.putInt("p", i)
                fts.add(HobbyFt.newInstance(bundle))
            }
        }

        adapter = SelHobbyAdapter(supportFragmentManager, fts, title)
        findViewById<ViewPager>(R.id.sel_hobby_vp).adapter = adapter
        findViewById<MyTablayout>(R.id.sel_hobby_tab).setTitle(title)
        findViewById<MyTablayout>(R.id.sel_hobby_tab).setupWithViewPager(findViewById<ViewPager>(R.id.sel_hobby_vp))
    }

    override fun initEvent() {
        findViewById<QzTextView>(R.id.sel_hobby_sure).setOnClickListener {
            val selected: ArrayList<String> = ArrayList()
            // HashMap iteration order is unspecified, so the joined order may differ from the page
            // order, and duplicates across pages are kept.
            for (list in selData.values) {
                selected.addAll(list)
            }
            var joined = ""
            // Joins without a trailing separator, so "a", "b" and "c" give "a^b^c"; with nothing
            // selected the result is "".
            for (index in selected.indices) {
                joined += selected[index]
                if (index != selected.size - 1) joined += "^"
            }
            if (from == "setinfo") {
                setHobby(joined)
            } else if (from == "filter") {
                val intent = Intent()
                intent.putExtra("data", joined)
                setResult(RESULT_OK, intent)
                finish()
            }
        }
        findViewById<FrameLayout>(R.id.sel_hobby_bg).setOnClickListener {
            finish()
        }
    }

    private fun setHobby(hobby: String) {
        // Sends the string as the "label" field and toasts the message on any successful HTTP
        // response. Only stat "ok" updates the cached user in both userEntry and loginEntry, posts
        // RefreshInfoEvent and closes the screen.
        SetInfoModel.setInfo(this, "label", hobby, object :
            JsonCallback<BaseEntry<UserEntry>>() {
            override fun onSuccess(response: Response<BaseEntry<UserEntry>>) {
                if (response.isSuccessful) {
                    TipsUtil.showToast(mContext, "${response.body().msg}")
                    if (response.body().stat == "ok") {
                        val userinfor = response.body().userinfor
                        application.userEntry = userinfor
                        application.loginEntry?.run {
                            this.userinfor = userinfor
                        }
                        EventBus.getDefault().post(RefreshInfoEvent())
                        finish()
                    }
                }
            }
        })
    }

    override fun finish() {
        super.finish()
        // Applies the custom exit animation on every finish path, including after saving and on a
        // background tap.
        overridePendingTransition(R.anim.finish_anim_enter, R.anim.finish_anim_exit)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_select_hobby
    }
}
