/*
 * Lists blocked users one page at a time and lets each one be unblocked. initView builds the
 * adapter and may request the first page. initEvent needs that adapter and wires up the back
 * action, paging and the cancel button on each row. Pages are fetched by row offset through
 * getBlackList. Unblocking goes through delBlack, which broadcasts a PingEvent when the server
 * reports success.
 */
package com.bravotix.benben.ui.setting

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravotix.benben.widget.topbar.SimpBarListener
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.model.API
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.setting.adapter.BlackListAdapter
import com.bravotix.benben.widget.topbar.Topbar
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.event.PingEvent
import org.greenrobot.eventbus.EventBus

class BlackListActivity : BaseActivity() {
  lateinit var blackAdapter:BlackListAdapter
  var from:String?=""
    override fun getLayoutId(): Int {
        return R.layout.activity_blacklist
    }

    override fun initData() {

    }

    override fun initView() {
        findViewById<RecyclerView>(R.id.blist_ry).layoutManager=LinearLayoutManager(mContext)
        from=intent.getStringExtra("from")
        // The adapter is always created, as initEvent uses it. The first page is requested only
        // when no "from" extra is given.
        blackAdapter= BlackListAdapter(null)
        findViewById<RecyclerView>(R.id.blist_ry).adapter=blackAdapter
        blackAdapter.bindToRecyclerView(findViewById<RecyclerView>(R.id.blist_ry))
        if(from.isNullOrEmpty()){
            getBlackList(0)
        }
    }

    override fun initEvent() {
        findViewById<Topbar>(R.id.blist_bar).setTbListener(object : SimpBarListener(){
            override fun onReturn() {
                finish()
            }
        })
        // The next offset is the number of rows already shown, so with 40 rows loaded the request
        // sends b=40. With no rows, paging is ended instead, so a screen opened with a "from"
        // extra stays empty.
        blackAdapter.setOnLoadMoreListener({
            if(blackAdapter.data.isEmpty()){
                blackAdapter.loadMoreEnd(true)
            }else{
                getBlackList(blackAdapter.data.size)
            }

        },findViewById(R.id.blist_ry))
        blackAdapter.setOnItemChildClickListener { adapter, view, position ->
            if(view.id==R.id.ap_blackl_cancle){
                var entry=blackAdapter.data[position]
                entry.uid.let {
                    delBlack(activity,it.toString(),object :JsonCallback<BaseEntry<*>>(){
                        override fun onSuccess(response: Response<BaseEntry<*>>?) {
                            if(response!!.isSuccessful){
                                // The server message is shown whatever the outcome, but a
                                // PingEvent is posted for other listeners only when stat is "ok".
                                TipsUtil.showToast(mContext,response.body().msg.toString())
                                if(response.body().stat=="ok"){
                                    EventBus.getDefault().post(PingEvent())
                                }
                            }
                        }
                    })
                }

                // The row is removed locally as soon as the request is sent, whatever the callback
                // later reports.
                blackAdapter.remove(position)
            }
        }
    }
    /**
     * b is the row offset. 0 replaces the list and any other value appends. A null or empty result
     * ends paging, and a failed request ends the loading so the page can be asked again.
     */
    private fun getBlackList(b:Int){
        OkGo.post<BaseEntry<UserEntry>>(API.GET_BLACK_LIST)
            .tag(this)
            .params("b",b)
            .execute(object :JsonCallback<BaseEntry<UserEntry>>(){
                override fun onSuccess(response: Response<BaseEntry<UserEntry>>?) {
                    if(response!!.isSuccessful){
                        var list=response.body().black
                        if(list.isNullOrEmpty()){
                            blackAdapter.loadMoreEnd(true)
                        }else{
                            // Offset 0 is a fresh first load, so it replaces the data. Any other
                            // offset, for example b=20, appends after the rows already shown.
                            if(b==0){
                                blackAdapter.setNewData(list)
                            }else{
                                blackAdapter.addData(list)
                            }
                            // Completing the load lets the footer fire the next page request when
                            // the list is scrolled to its end again.
                            blackAdapter.loadMoreComplete()
                        }

                    }
                }

                override fun onError(response: Response<BaseEntry<UserEntry>>?) {
                    super.onError(response)
                    // A failed page leaves the footer ready for another try.
                    blackAdapter.loadMoreComplete()
                }
            })
    }
    /**
     * Posts the user id as parameter u. The caller supplies the request tag and handles the result
     * in its own callback, as the row click handler does.
     */
    fun delBlack(tag:Any,uid:String,callback:JsonCallback<BaseEntry<*>>){
        OkGo.post<BaseEntry<*>>(API.DEL_BLACK)
            .tag(tag)
            .params("u",uid)
            .execute(callback)
    }
}
