/*
 * Shows a list of users for the `UserEntry` passed in as the "toUser" extra and opens a chat
 * between a tapped user and that `toUser`. `initData` closes the screen when the extra is missing;
 * otherwise it loads the list from `API.GET_OPER_USER`. The search icon sends a nickname query
 * that can replace the rows. A tap goes to `toChat`, which upserts the tapped user into the people
 * table. It then finds or creates the main-info row keyed by both users before starting
 * `ChatActivity`.
 */
package com.bravotix.benben.ui.chataides

import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import com.bravotix.benben.widget.topbar.TopBarListener
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.greendao.entry.MainInfoBean
import com.bravotix.benben.greendao.entry.PeopleEntry
import com.bravotix.benben.greendao.utils.MainDBManager
import com.bravotix.benben.greendao.utils.PeopleDBManager
import com.bravotix.benben.model.API
import com.bravotix.benben.model.callback.DialogCallback
import com.bravotix.benben.ui.chat.ChatActivity
import com.bravotix.benben.ui.chataides.adapter.UserAdapter
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.widget.qz.QzEdittext
import kotlinx.android.synthetic.main.activity_alluser.*

class SelChatUserActivity : BaseActivity() {
    // Assigned in `initView`; `initEvent` and both network callbacks read it, so they rely on
    // `initView` having run first.
    lateinit var adapter: UserAdapter
    // Null only until `initData` runs; `toChat` dereferences it with `!!`, so it relies on
    // `initData` having finished the activity when the extra is absent.
    var toUser: UserEntry? = null
    var phone: String? = ""
    override fun getLayoutId(): Int {
        return R.layout.activity_alluser
    }

    override fun initView() {
        adapter = UserAdapter(null)
        alluser_ry.layoutManager = LinearLayoutManager(mContext)
        alluser_ry.adapter = adapter
        alluser_bar.setTitle("选择一个运营用户")
        alluser_bar.showRightTxt(false)
    }

    override fun initData() {
        // A missing extra gives null through the nullable cast, but an extra of another type would
        // throw `ClassCastException`.
        toUser = intent.getSerializableExtra("toUser") as UserEntry?
        if (toUser == null) {
            finish()
            return
        }
        // Read from the "userEntry" preferences; it stays "" when no phone was stored.
        phone = mContext.getSharedPreferences("userEntry", Context.MODE_PRIVATE).getString("phone", "")
        getOperUser(0)
    }

    override fun initEvent() {
        alluser_search.setOnIconClickListener(object : QzEdittext.OnIconClickListener {
            override fun onIconClickListener(view: QzEdittext, iconType: Int) {
                // An empty field triggers nothing, so the current rows stay as they are.
                if (view.text.toString().length > 0) {
                    searchUser(view.text.toString())
                    ScreenUtil.hideSoftKeyboard(activity)
                }
            }
        })
        adapter.setOnItemClickListener { _, _, position -> toChat(adapter.data.get(position)) }
        alluser_bar.setTbListener(object : TopBarListener {
            override fun onReturn() {
                finish()
            }

            override fun onTxtClick() {
                startActivity(Intent(mContext, AllUserActivity::class.java).putExtra("extra", "vip"))
            }
        })
    }

    private fun toChat(userEntry: UserEntry) {
        // Both branches copy face and nick and reset `newMsgTime` to 0, so a tapped user always
        // ends up in the people table with fresh profile data.
        var peopleEntry = PeopleDBManager.getInstance(this).queryPoepleUser(userEntry.uid.toLong())
        if (peopleEntry == null) {
            peopleEntry = PeopleEntry()
            peopleEntry.peopleid = userEntry.uid.toLong()
            peopleEntry.face = userEntry.face
            peopleEntry.nick = userEntry.nick
            peopleEntry.newMsgTime = 0L
            PeopleDBManager.getInstance(this).insertUser(peopleEntry)
        } else {
            peopleEntry.peopleid = userEntry.uid.toLong()
            peopleEntry.face = userEntry.face
            peopleEntry.nick = userEntry.nick
            peopleEntry.newMsgTime = 0L
            PeopleDBManager.getInstance(this).updateUser(peopleEntry)
        }

        // The lookup key pairs the tapped user's id (as Long) with the `toUser` id (as String);
        // each pair gets its own conversation record.
        var mainInfoBean = MainDBManager.getInstance(this).queryMainUser(userEntry.uid.toLong(), toUser!!.uid.toString())
        if (mainInfoBean == null) {
            mainInfoBean = MainInfoBean()
            mainInfoBean.thinkUserNick = ""
            mainInfoBean.thinkUserFace = ""
            mainInfoBean.thinkTxt = ""
            mainInfoBean?.sex = toUser!!.sex
            mainInfoBean?.uid = toUser!!.uid.toLong()
            mainInfoBean?.nick = toUser!!.nick
            mainInfoBean?.birth = toUser!!.birth
            mainInfoBean?.height = toUser!!.height
            mainInfoBean?.edu = toUser!!.education
            mainInfoBean?.face = toUser!!.face
            // A new record copies its profile fields from `toUser`, while `userId` and the
            // `msg_user_*` fields come from the tapped user; `created` is the current epoch time
            // in milliseconds.
            mainInfoBean?.type = "temporal"
            mainInfoBean?.created = System.currentTimeMillis()
            mainInfoBean?.userId = userEntry.uid.toLong()
            mainInfoBean?.msg_user_face = userEntry.face
            mainInfoBean?.msg_user_id = userEntry.uid.toLong()
            MainDBManager.getInstance(this).insertUser(mainInfoBean, userEntry.uid.toLong())
            startActivity(Intent(mContext, ChatActivity::class.java).putExtra("bean", mainInfoBean).putExtra("from", "aides"))
        } else {
            // An existing record is passed to the chat unchanged, without the profile refresh done
            // for the people entry.
            startActivity(Intent(mContext, ChatActivity::class.java).putExtra("bean", mainInfoBean).putExtra("from", "aides"))
        }
    }

    private fun getOperUser(begin: Int) {
        // Sends the logged-in user's uid as "u"; the `!!` throws if the application has no
        // `userEntry`.
        OkGo.post<BaseEntry<UserEntry>>(API.GET_OPER_USER).params("u", application.userEntry!!.uid).execute(object : DialogCallback<BaseEntry<UserEntry>>(activity) {
            override fun onSuccess(response: Response<BaseEntry<UserEntry>>?) {
                if (response!!.isSuccessful) {
                    // A null or empty list calls `loadMoreEnd(false)` and leaves the current rows;
                    // a non-empty one replaces them when `begin` is 0 and is appended otherwise.
                    if ((response.body()?.list != null) && !(response.body()?.list?.isEmpty()!!)) {
                        if (begin == 0) {
                            adapter.setNewData(response.body()?.list)
                        } else {
                            adapter.addData(response.body()?.list!!)
                        }
                        adapter.loadMoreComplete()
                    } else {
                        adapter.loadMoreEnd(false)
                    }
                }

            }
        })
    }

    private fun searchUser(nick: String) {
        // An empty or unsuccessful search result changes nothing, so the previous rows stay
        // visible; a non-empty one replaces them outright.
        OkGo.post<BaseEntry<UserEntry>>(API.SEARCH_USER).params("n", nick).execute(object : DialogCallback<BaseEntry<UserEntry>>() {
            override fun onSuccess(response: Response<BaseEntry<UserEntry>>?) {
                if (response!!.isSuccessful) {
                    if (response.body()?.list != null && !(response.body()?.list?.isEmpty()!!)) {
                        adapter.setNewData(response.body()?.list)
                    }
                }
            }
        })
    }
}
