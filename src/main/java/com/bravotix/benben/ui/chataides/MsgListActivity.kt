/*
 * Shows the locally stored conversation list of one aide account, whose id comes in the "uid"
 * extra, and opens ChatActivity for a tapped conversation. The list is reloaded from MainDBManager
 * on every resume and on each NewMsgEvent passed to onNewMsg. filterData keeps only conversations
 * that have a message and writes their summed unread count onto that account's PeopleDBManager
 * record. refreshData then redraws the adapter under a one-second throttle.
 */
package com.bravotix.benben.ui.chataides

import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.bravotix.benben.socket.event.NewMsgEvent
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.greendao.entry.MainInfoBean
import com.bravotix.benben.greendao.utils.MainDBManager
import com.bravotix.benben.greendao.utils.PeopleDBManager
import com.bravotix.benben.ui.chat.ChatActivity
import com.bravotix.benben.ui.main.fragment.adapter.MsgAdapter
import com.bravotix.benben.widget.qz.QzTextView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MsgListActivity : BaseActivity() {
    lateinit var adapter: MsgAdapter
    /**
     * Zero is the value for a missing extra, and initView closes the screen when it sees it.
     */
    var uid = 0L
    /**
     * Set when a redraw is deferred; a redraw that runs first clears it, so the pending retry then
     * does nothing.
     */
    var needRefresh = false
    var lastRefreshTime = 0L
    override fun getLayoutId(): Int {
        return R.layout.activity_aides_userlist
    }

    override fun initData() {
    }

    override fun initView() {
        uid = intent.getLongExtra("uid", 0L)
        if (uid == 0L) {
            finish()
            return
        }
        adapter = MsgAdapter(null)
        findViewById<QzTextView>(R.id.ulist_title).text = "消息列表"
        findViewById<RecyclerView>(R.id.ulist_ry).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.ulist_ry).adapter = adapter

    }

    override fun onResume() {
        super.onResume()
        getData(activity, uid)
    }

    private fun getData(activity: AppCompatActivity, uid: Long) {
        val mainUserList = MainDBManager.getInstance(activity)
                .queryMainUserList(uid)

        refreshData(filterData(mainUserList))
    }

    override fun initEvent() {
        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                val mainInfoUser = this@MsgListActivity.adapter.data[position]
                // The row's MainInfoBean is passed as "bean", with "from" set to "aides".
                startActivity(Intent(mContext, ChatActivity::class.java)
                        .putExtra("bean", mainInfoUser)
                        .putExtra("from",  "aides"))
            }
        })

        findViewById<ImageView>(R.id.ulist_close).setOnClickListener {
            finish()
        }

    }

    /**
     * Keeps only rows with a non-empty msg and sums their msgNum: counts 2, 5 and 1, where the
     * second row has no message, give two rows and a total of 3.
     */
    private fun filterData(beans: List<MainInfoBean>): ArrayList<MainInfoBean> {
        var msgNumb = 0
        val list = ArrayList<MainInfoBean>()
        Log.e("aidesMsgList", "--------" + beans.size + "---------");
        if (beans != null && beans.isNotEmpty()) {
            for (bean in beans) {
                val msg = bean.msg
                Log.e("aidesMsgList", "------" + bean.nick + "---------" + msg + "--  " + bean.msgNum);
                if (!TextUtils.isEmpty(msg)) {
                    msgNumb += bean.msgNum
                    list.add(bean)
                }
            }
        }
        Log.e("aidesMsgList", "--------msgNumb:" + msgNumb + "-------" + uid + "--");
        // The total is saved on the aide's user record on every reload, even when the redraw
        // itself is deferred.
        var user = PeopleDBManager.getInstance(this).queryPoepleUser(uid)
        user?.msgNum = msgNumb
        PeopleDBManager.getInstance(this).updateUser(user)
        return list
    }

    /**
     * 通知更新会话列表
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewMsg(event: NewMsgEvent) {
        // ThreadMode.MAIN delivers the event on the main thread, so the database reload and
        // adapter update run there.
        getData(activity, uid)
    }

    fun refreshData(mainUserList: List<MainInfoBean>) {
        // The list is redrawn at most once per second. A call within 1000 ms of the last redraw is
        // retried after 1500 ms, and the retry reloads and redraws only while needRefresh is still
        // set. For example, a redraw at t=0 and a call at t=400 give a redraw at t=1900.
        if(System.currentTimeMillis() - lastRefreshTime > 1000){
            adapter.setNewData(mainUserList)
            needRefresh = false
            lastRefreshTime = System.currentTimeMillis()
        }else{
            needRefresh = true

            // The retry reads the database again instead of reusing mainUserList, so it shows rows
            // saved after the deferred call.
            findViewById<RecyclerView>(R.id.ulist_ry).postDelayed({
                if(needRefresh){
                    getData(activity, uid)
                }
            }, 1500);

        }
    }
}
