/*
 * Runs the app's main screen. On first launch it shows a permission agreement dialog. start() then
 * opens the guide screen, the login screen or an automatic login that uses the saved phone and
 * token. After login, showMain() adds three fragments hidden, shows the tab bar and selects tab 0,
 * and selectTab() maps four tabs onto those fragments plus the message list. refreshMsg() reloads
 * both conversation lists and the unread badge from MainDBManager, on resume and on each
 * message-related EventBus event, while young-mode checks may raise YoungHintDialog.
 */
package com.bravotix.benben.ui.main

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.contract.MainContract
import com.bravotix.benben.entry.LoginEntry
import com.bravotix.benben.entry.StartTimeEntry
import com.bravotix.benben.event.GreetSbEvent
import com.bravotix.benben.event.NewLoverEvent
import com.bravotix.benben.event.PingEvent
import com.bravotix.benben.event.SetUPushAliasEvent
import com.bravotix.benben.greendao.entry.MainInfoBean
import com.bravotix.benben.greendao.utils.MainDBManager
import com.bravotix.benben.model.LoginModel
import com.bravotix.benben.model.PushModel
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.presenter.MainPresenter
import com.bravotix.benben.socket.event.FriendListEvent
import com.bravotix.benben.socket.event.NewMsgEvent
import com.bravotix.benben.ui.chat.ChatActivity
import com.bravotix.benben.ui.chataides.AllUserActivity
import com.bravotix.benben.ui.chataides.UserListActivity
import com.bravotix.benben.ui.filter.FilterActivity
import com.bravotix.benben.ui.filter.FilterUserActivity
import com.bravotix.benben.ui.login.LoginActivity
import com.bravotix.benben.ui.main.adapter.IdeaMsgAdapter
import com.bravotix.benben.ui.main.dialog.PermissionDialog
import com.bravotix.benben.ui.main.dialog.YoungHintDialog
import com.bravotix.benben.ui.main.fragment.DiscoverFt
import com.bravotix.benben.ui.main.fragment.IdeaFt
import com.bravotix.benben.ui.main.fragment.MineFt
import com.bravotix.benben.ui.main.fragment.adapter.MsgAdapter
import com.bravotix.benben.ui.setting.SettingActivity
import com.bravotix.benben.ui.setting.young.SetYoungPassWordActivity
import com.bravotix.benben.utils.StorageUtil
import com.bravotix.benben.utils.TipsUtil
import com.umeng.message.PushAgent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 主界面：首次启动的隐私同意、版本引导、自动登录，然后是 发现/想法/消息/我的 四个页面
 */
class MainActivity : BaseActivity(), MainContract.View {
    /**
     * Attached in initView() and detached in onDestroy(); resetYoungData() is the view callback it
     * calls back into.
     */
    val presenter = MainPresenter()
    lateinit var msgAdapter: MsgAdapter
    lateinit var ideaMsgAdapter: IdeaMsgAdapter
    private var youngDlg: YoungHintDialog? = null
    private var tabs: List<TextView> = emptyList()
    private var fragments: List<Fragment> = emptyList()
    /**
     * -1 means no tab is chosen yet, so the first selectTab(0) in showMain() is not skipped by the
     * equality check.
     */
    private var current = -1

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initView() {
        mainAct = true
        presenter.attachView(this)
        msgAdapter = MsgAdapter(null)
        ideaMsgAdapter = IdeaMsgAdapter(null)
        findViewById<RecyclerView>(R.id.main_msg_ry).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.main_msg_ry).adapter = msgAdapter
        findViewById<RecyclerView>(R.id.main_idea_msg_ry).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.main_idea_msg_ry).adapter = ideaMsgAdapter
        // The id order fixes tab indexes 0 to 3, which selectTab(), the bar click handlers and the
        // badge on tabs[2] all rely on.
        tabs = listOf(R.id.main_tab_discover, R.id.main_tab_idea, R.id.main_tab_msg, R.id.main_tab_mine).map { findViewById<TextView>(it) }
    }

    override fun initData() {
        val pre = getSharedPreferences("permissionAgreement", Context.MODE_PRIVATE)
        // The default is true, so the dialog shows until the user agrees once; agreeing writes
        // false with commit() before umeng init and start() run.
        if (pre.getBoolean("isFirst", true)) {
            val dlg = PermissionDialog(this, intArrayOf(R.id.dlg_permission_sure, R.id.dlg_permission_cancel))
            dlg.setOnBaseDialogItemClickListener { dialog, view ->
                dialog.dismiss()
                if (view.id == R.id.dlg_permission_sure) {
                    pre.edit().putBoolean("isFirst", false).commit()
                    application.initUm(false)
                    start()
                } else {
                    // Declining closes the activity and leaves the flag true, so the dialog shows
                    // again next launch.
                    finish()
                }
            }
            dlg.show()
        } else {
            start()
        }
    }

    private fun start() {
        // A login already held by the application skips the guide check and auto login.
        if (application.isLogin) {
            showMain()
            return
        }
        val versionCode = packageManager.getPackageInfo(packageName, 0).versionCode
        // Any stored vscode that differs from the installed versionCode, including the default -1
        // when none was saved, opens GuideActivity and ends this screen.
        if (getSharedPreferences("permissionAgreement", Context.MODE_PRIVATE).getInt("vscode", -1) != versionCode) {
            startActivity(Intent(mContext, GuideActivity::class.java))
            finish()
            return
        }
        val sp = getSharedPreferences("userEntry", Context.MODE_PRIVATE)
        val phone = sp.getString("phone", "")!!
        val token = sp.getString("token", "")!!
        // If either credential is missing, the user goes to plain login; auto login only runs when
        // both are present.
        if (phone.isEmpty() || token.isEmpty()) {
            toLogin(null)
        } else {
            autoLogin(phone, token)
        }
    }

    private fun toLogin(intent: Intent?) {
        // A null intent opens a plain LoginActivity; either way this activity finishes, so back
        // does not return to it.
        startActivity(intent ?: Intent(mContext, LoginActivity::class.java))
        finish()
    }

    private fun autoLogin(phone: String, token: String) {
        LoginModel.autoLogin(this, phone, token, object : JsonCallback<LoginEntry>() {
            override fun onSuccess(resp: Response<LoginEntry>) {
                val entry = resp.body()
                val gson = Gson()
                // Starts with objectList and interest as JSON strings; on failure only these two
                // are saved, and on success the profile fields are added first.
                val userInfo = HashMap<String?, Any?>()
                userInfo["objectList"] = gson.toJson(entry.objectlist)
                userInfo["interest"] = gson.toJson(entry.interest)
                // Any stat other than ok counts as failure: the toast shows only for the exact ban
                // message, then cookies are removed and login opens.
                if (!TextUtils.equals(entry.stat, "ok")) {
                    if (entry.msg == "你被封号了") TipsUtil.showToast(mContext, entry.msg)
                    StorageUtil.SPSave(mContext, "userEntry", userInfo)
                    removeCookies()
                    toLogin(null)
                    return
                }
                val user = entry.userinfor
                application.loginEntry = entry
                application.userEntry = user
                // isLogin must be true before showMain(), otherwise refreshMsg() returns early and
                // the lists stay empty.
                application.isLogin = true
                userInfo.putAll(mapOf("token" to entry.token, "phone" to phone, "intro" to user.introduction, "object" to user.`object`,
                        "label" to user.label, "nick" to user.nick, "birth" to user.birth, "sex" to user.sex, "face" to user.face,
                        "uid" to user.uid, "city" to user.city, "edu" to user.education, "weight" to user.weight, "height" to user.height,
                        "xz" to user.constellation, "latitude" to user.latitude, "longitude" to user.longitude, "pic" to gson.toJson(user.pic)))
                StorageUtil.SPSave(mContext, "userEntry", userInfo)
                // Main opens only if sex, birth, nick and object are all non-empty; otherwise
                // LoginActivity gets from=wel and the user bean.
                if (user.sex.isNotEmpty() && user.birth.isNotEmpty() && user.nick.isNotEmpty() && user.`object`.isNotEmpty()) {
                    showMain()
                } else {
                    toLogin(Intent(mContext, LoginActivity::class.java).putExtra("from", "wel").putExtra("bean", user))
                }
            }

            override fun onError(response: Response<LoginEntry>) {
                // Each failure posts one more call on the main_tabs view, so attempts continue for
                // as long as requests keep failing.
                super.onError(response)
                // 网络错误时每2秒重试
                findViewById<View>(R.id.main_tabs).postDelayed({ autoLogin(phone, token) }, 2000)
            }
        })
    }

    private fun showMain() {
        // There are three fragments for four tabs: the message tab has no fragment and uses
        // main_msg_ry instead.
        fragments = listOf(DiscoverFt.getInstance(null), IdeaFt.getInstance(null), MineFt.getInstance(null))
        val ft = supportFragmentManager.beginTransaction()
        // All three are added hidden in one transaction committed now, so selectTab() can show or
        // hide them immediately.
        fragments.forEach { ft.add(R.id.main_ft, it).hide(it) }
        ft.commitNowAllowingStateLoss()
        findViewById<View>(R.id.main_tabs).visibility = View.VISIBLE
        selectTab(0)
        presenter.startWebService(this)
        presenter.model.getMsgUUID(this)
        checkYoung()
        refreshMsg()
        // 推送注册先于登录完成时，此时补设别名并上报token
        if (application.upushRegistSuccess) setPushAlias(SetUPushAliasEvent())
    }

    private fun selectTab(i: Int) {
        if (i == current) return
        current = i
        tabs.forEachIndexed { index, tv -> tv.isSelected = index == i }
        val ft = supportFragmentManager.beginTransaction()
        // Tab to fragment mapping: i = 0 shows DiscoverFt, i = 1 IdeaFt, i = 3 fragments[2]
        // (MineFt), and i = 2 hides all three; the four-entry arrays below also need i in 0..3.
        fragments.forEachIndexed { index, f -> if (index == (if (i == 3) 2 else i) && i != 2) ft.show(f) else ft.hide(f) }
        ft.commitNowAllowingStateLoss()
        findViewById<View>(R.id.main_msg_ry).visibility = if (i == 2) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.main_bar_right).text = arrayOf("筛选", "", "全部用户", "设置")[i]
        findViewById<TextView>(R.id.main_bar_left).text = arrayOf("筛选结果", "", "运营消息", "")[i]
        findViewById<TextView>(R.id.main_title).text = arrayOf("发现", "想法", "消息", "我的")[i]
        // The idea message list shows only on tab 1 and only when it holds data; every other case
        // hides it.
        if (i == 1 && ideaMsgAdapter.data.isNotEmpty()) {
            findViewById<View>(R.id.main_idea_msg_ry).visibility = View.VISIBLE
        } else {
            hintIdeadMsgRy()
        }
    }

    override fun initEvent() {
        tabs.forEachIndexed { index, tv -> tv.setOnClickListener { selectTab(index) } }
        findViewById<View>(R.id.main_bar_right).setOnClickListener {
            // Actions follow current: tab 1 has neither action and tab 3 has no left one, matching
            // the empty bar texts set in selectTab().
            when (current) {
                0 -> startActivity(Intent(mContext, FilterActivity::class.java))
                2 -> startActivity(Intent(mContext, AllUserActivity::class.java).putExtra("extra", "all"))
                3 -> startActivity(Intent(mContext, SettingActivity::class.java))
            }
        }
        findViewById<View>(R.id.main_bar_left).setOnClickListener {
            when (current) {
                0 -> startActivity(Intent(mContext, FilterUserActivity::class.java))
                2 -> startActivity(Intent(mContext, UserListActivity::class.java))
            }
        }
        msgAdapter.setOnItemClickListener { _, _, position -> toChat(msgAdapter.data[position]) }
        msgAdapter.setOnItemChildClickListener { _, _, position -> toChat(msgAdapter.data[position]) }
        // Removes the row from the database, then refreshMsg() rebuilds both lists and the badge.
        msgAdapter.delClickListener = { data, _ ->
            MainDBManager.getInstance(mContext).deleteUser(data)
            refreshMsg()
        }
        // The list is hidden before opening the chat.
        ideaMsgAdapter.setOnItemClickListener { _, _, position ->
            hintIdeadMsgRy()
            toChat(ideaMsgAdapter.data[position])
        }
    }

    private fun toChat(bean: MainInfoBean) {
        startActivity(Intent(mContext, ChatActivity::class.java).putExtra("bean", bean))
    }

    /**
     * 隐藏想法消息列表
     */
    fun hintIdeadMsgRy() {
        findViewById<View>(R.id.main_idea_msg_ry).visibility = View.GONE
    }

    /**
     * 会话列表：只显示有消息的会话
     */
    private fun refreshMsg() {
        // Before login nothing loads, so onResume and events that arrive during startup do nothing
        // here.
        if (!application.isLogin) return
        val db = MainDBManager.getInstance(mContext)
        val list = db.queryMainUserList().filter { !TextUtils.isEmpty(it.msg) }
        msgAdapter.setNewData(list)
        ideaMsgAdapter.setNewData(db.queryThinkUserList())
        // The total sums msgNum over the shown sessions and is stored in application.newMsgNumb;
        // the label caps at 99, so 150 unread shows "消息 99" and 0 shows plain "消息".
        val num = list.sumOf { it.msgNum }
        application.newMsgNumb = num
        tabs[2].text = if (num > 0) "消息 ${if (num > 99) 99 else num}" else "消息"
    }

    override fun onResume() {
        super.onResume()
        refreshMsg()
    }

    private fun checkYoung() {
        // Runs only when youngModel is stored as true; a successful response goes through
        // onYoungTime(), which also receives StartTimeEntry events directly.
        if (StorageUtil.getParam(mContext, "youngModel", false) as Boolean) {
            presenter.model.getYoung(this, object : JsonCallback<StartTimeEntry>() {
                override fun onSuccess(response: Response<StartTimeEntry>) {
                    if (response.isSuccessful) onYoungTime(response.body())
                }
            })
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onYoungTime(entry: StartTimeEntry) {
        // Checked again here because EventBus delivery bypasses checkYoung().
        if (!(StorageUtil.getParam(mContext, "youngModel", false) as Boolean)) return
        // The dialog shows only if bantime is true or todaytime reaches 2400 (40 * 60); for
        // example, todaytime 2399 with no ban returns here.
        if (!entry.bantime && entry.todaytime < 40 * 60) return
        // Built once and reused: confirm opens SetYoungPassWordActivity and cancel finishes this
        // activity.
        if (youngDlg == null) {
            youngDlg = YoungHintDialog(mContext, intArrayOf(R.id.dlg_normal_sure, R.id.dlg_normal_cancle))
            youngDlg!!.setOnBaseDialogItemClickListener { dialog, view ->
                dialog.dismiss()
                if (view.id == R.id.dlg_normal_sure) {
                    startActivity(Intent(mContext, SetYoungPassWordActivity::class.java))
                } else {
                    finish()
                }
            }
        }
        // Updated before every show: 1 when bantime is set, else 0.
        youngDlg!!.model = if (entry.bantime) 1 else 0
        youngDlg!!.show()
    }

    override fun resetYoungData(startModel: Boolean) {
        // Empty until showMain() has run, so there is nothing to refresh yet.
        if (fragments.isEmpty()) return
        DiscoverFt.getInstance(null).refresh()
        // IdeaFt refreshes only once its view exists.
        if (IdeaFt.getInstance(null).view != null) IdeaFt.getInstance(null).refresh()
        if (startModel) checkYoung()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewMsg(event: NewMsgEvent) = refreshMsg()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFriendList(event: FriendListEvent) = refreshMsg()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewLover(event: NewLoverEvent) = refreshMsg()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPing(event: PingEvent) = refreshMsg()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGreet(event: GreetSbEvent) {
        TipsUtil.showToast(mContext, "${event.from_userinfor?.nick ?: ""}${if (event.act == "bgreet") "向你打招呼" else "哄了哄你"}")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setPushAlias(event: SetUPushAliasEvent) {
        // Needs the logged-in user: the alias is the uid under type benben, and the umeng token is
        // then reported through PushModel.
        val user = application.userEntry ?: return
        PushAgent.getInstance(mContext).setAlias(user.uid.toString(), "benben") { b, s -> Log.i("PushHelper", "setAlias $b msg:$s") }
        PushModel.setToken("umeng", application.umengToken)
    }

    override fun onDestroy() {
        // The presenter is detached before the activity is torn down.
        presenter.detachView()
        super.onDestroy()
    }
}
