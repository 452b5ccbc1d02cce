package com.bravotix.benben.ui.chataides

import android.content.Intent
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import com.bravotix.benben.socket.event.NewMsgEvent
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.greendao.entry.PeopleEntry
import com.bravotix.benben.greendao.utils.PeopleDBManager
import com.bravotix.benben.ui.chataides.adapter.PeopleAdapter
import kotlinx.android.synthetic.main.activity_aides_userlist.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserListActivity : BaseActivity() {
    lateinit var adapter: PeopleAdapter
    override fun getLayoutId(): Int {
        return R.layout.activity_aides_userlist
    }

    override fun initView() {
        adapter = PeopleAdapter(null)
        ulist_ry.layoutManager = LinearLayoutManager(mContext)
        ulist_ry.adapter = adapter
        // The clicked entry's peopleid is passed as "uid"; inside apply, this is that id.
        adapter.setOnItemClickListener { _, _, position ->
            adapter.data.get(position).peopleid.apply {
                startActivity(Intent(mContext, MsgListActivity::class.java).putExtra("uid", this))
            }
        }
    }

    override fun initData() {

    }

    /**
     * Reloading on every resume shows changes made in screens opened from this list.
     */
    override fun onResume() {
        super.onResume()
        refreshPeopleList()
    }

    override fun initEvent() {
        ulist_close.setOnClickListener { finish() }
    }

    fun refreshPeopleList() {
        refreshData(PeopleDBManager.getInstance(activity).queryAllPoepleUser())
    }

    var needRefresh = false
    var lastRefreshTime = 0L

    // Refreshes at most once per second; a call inside that window is retried after a delay.
    fun refreshData(data: List<PeopleEntry>?) {
        // Example: with the last refresh at t=0, a call at t=400 ms sets needRefresh and retries
        // at t=1900, which passes the 1000 ms check. The retry reads the table again, so it shows
        // the newest list; the first retry to apply clears needRefresh, so later ones skip.
        if (System.currentTimeMillis() - lastRefreshTime > 1000) {
            Log.i("mainA", "refreshData----- data size: ${data?.size}")
            adapter.setNewData(data)
            needRefresh = false
            lastRefreshTime = System.currentTimeMillis()
        } else {
            Log.i("mainA", "refreshData----- needRefresh ${System.currentTimeMillis() - lastRefreshTime}")
            needRefresh = true
            ulist_ry.postDelayed({
                if (needRefresh) {
                    refreshPeopleList()
                }
            }, 1500)
        }
    }

    /**
     * Runs on the main thread because refreshData touches the adapter and the view. Each new
     * message reloads the whole table, subject to the throttle.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewMsg(event: NewMsgEvent) {
        refreshPeopleList()
    }
}
