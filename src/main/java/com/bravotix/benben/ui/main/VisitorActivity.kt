/*
 * Lists users in a RecyclerView in one of two modes, chosen by the "from" extra. With no extra, it
 * loads a paged visitor list by offset through getData and the load-more listener. With "osp", it
 * retitles the bar and loads one unpaged list. Any other value loads nothing. Tapping a row copies
 * every listed user into UserListPage.data and opens OtherSpaceActivity at that row's position.
 */
package com.bravotix.benben.ui.main

import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravotix.benben.widget.topbar.SimpBarListener
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.entry.VisitorEntry
import com.bravotix.benben.model.API
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.main.adapter.VisitorAdapter
import com.bravotix.benben.widget.topbar.Topbar

class VisitorActivity : BaseActivity() {

    lateinit var adapter: VisitorAdapter

    override fun initView() {
        // Starts with no data; the requests fill it.
        adapter = VisitorAdapter(null)
        findViewById<RecyclerView>(R.id.visitor_ry).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.visitor_ry).adapter = adapter
        adapter.bindToRecyclerView(findViewById(R.id.visitor_ry))
    }

    override fun initData() {
        val from = intent.getStringExtra("from")
        if (from == null) {
            getData(0)
        } else if (from == "osp") {
            findViewById<Topbar>(R.id.visitor_bar).setTitle("沾光的人")
            getZhanguangData()
        }
    }


    /**
     * A single request with no offset. Load-more is ended after the reply whether or not rows
     * arrived, so this list has one page only.
     */
    private fun getZhanguangData() {
        OkGo.post<BaseEntry<VisitorEntry>>(API.GET_ZHANGUANG_LIST)
                .tag(activity)
                .execute(object : JsonCallback<BaseEntry<VisitorEntry>>(){
                    override fun onSuccess(response: Response<BaseEntry<VisitorEntry>>) {
                        if (response.isSuccessful){
                            val list=response.body().list
                            if(list==null||list.isEmpty()){
                                adapter.loadMoreEnd(true)
                            }else{
                                adapter.setNewData(list)
                                adapter.loadMoreEnd(true)
                            }
                        }
                    }
                })
    }

    // "b" is the paging offset: the number of entries already loaded
    private fun getData(begin: Int) {
        OkGo.post<BaseEntry<VisitorEntry>>(API.GET_VISITOR)
                .tag(activity)
                .params("b", begin)
                .execute(object : JsonCallback<BaseEntry<VisitorEntry>>() {
                    override fun onSuccess(response: Response<BaseEntry<VisitorEntry>>) {
                        if (response.isSuccessful) {
                            val list = response.body().list
                            // An empty page ends paging, so the last request of a long list
                            // returns nothing.
                            if (list == null || list.isEmpty()) {
                                adapter.loadMoreEnd(true)
                            } else {
                                // Offset 0 replaces the rows. A later offset appends them and
                                // re-enables load-more.
                                if (begin == 0) {
                                    adapter.setNewData(list)
                                } else {
                                    adapter.addData(list)
                                    adapter.loadMoreComplete()
                                }
                            }
                        }
                    }
                })
    }

    override fun initEvent() {
        findViewById<Topbar>(R.id.visitor_bar).setTbListener(object : SimpBarListener() {
            override fun onReturn() {
                finish()
            }
        })
        adapter.setOnItemClickListener { adapter, view, position ->
            val list=ArrayList<UserEntry>()
            for (item in this.adapter.data){
                list.add(item.user)
            }
            // Set before the activity starts, which reads the users from this shared holder.
            UserListPage.data=list
            startActivity(Intent(mContext, OtherSpaceActivity::class.java)
                    .putExtra("p",position))
            activity.overridePendingTransition(R.anim.start_anim_enter, R.anim.start_anim_exit)

        }
        adapter.setOnLoadMoreListener({
            // With no rows yet, it stops instead of fetching, so the first page comes only from
            // initData.
            if (adapter.data.isEmpty()) {
                adapter.loadMoreEnd(true)
            } else {
                // Example: with 20 rows loaded, the next request sends b=20.
                getData(adapter.data.size)
            }
        }, findViewById(R.id.visitor_ry))
    }

    override fun getLayoutId(): Int = R.layout.activity_visitor
}
