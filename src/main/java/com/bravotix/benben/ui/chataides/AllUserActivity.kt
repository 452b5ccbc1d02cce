/*
 * Lists users page by page in one of two modes chosen by the "extra" intent value, "all" or "vip",
 * and opens SelChatUserActivity for a tapped user. The first page is requested from initData, and
 * later pages come from the adapter's load-more callback, which passes the current row count as
 * the offset. A nickname search replaces the list and switches the mode to "search". Each
 * request's success handler chooses between replacing and appending rows and tells the adapter
 * whether paging continues.
 */
package com.bravotix.benben.ui.chataides

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.bravotix.benben.widget.topbar.TopBarListener
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.lzy.okgo.request.PostRequest
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.model.API
import com.bravotix.benben.model.callback.DialogCallback
import com.bravotix.benben.ui.chataides.adapter.UserAdapter
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.widget.qz.QzEdittext
import com.bravotix.benben.widget.topbar.Topbar

class AllUserActivity : BaseActivity() {
    /**
     * initEvent and the request callbacks read this, so initView must have run before them.
     */
    lateinit var adapter: UserAdapter
    /**
     * Current mode: "all", "vip" or "search". Any other value, including null, makes initData and
     * load-more request nothing.
     */
    var extra: String? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_alluser
    }

    override fun initData() {
        extra = intent.getStringExtra("extra")
        if (extra == "all") {
            getAllUser(0)
        } else if ("vip" == extra) {
            // Hiding the right text in VIP mode removes the button that would open yet another VIP
            // list.
            findViewById<Topbar>(R.id.alluser_bar).setTitle("付费用户")
            findViewById<Topbar>(R.id.alluser_bar).showRightTxt(false)
            getVipUser(0)
        }
    }

    override fun initView() {
        adapter = UserAdapter(null)
        findViewById<RecyclerView>(R.id.alluser_ry).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.alluser_ry).adapter = adapter
        adapter.setEnableLoadMore(true)
    }

    override fun initEvent() {
        adapter.setOnLoadMoreListener({
            // The offset is the number of rows already shown: with 20 users loaded, the next
            // request sends b=20.
            val begin = adapter.data.size
            if (extra == "all") {
                getAllUser(begin)
            } else if ("vip" == extra) {
                getVipUser(begin)
            }
        }, findViewById(R.id.alluser_ry))

        //点击跳转
        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                // The tapped UserEntry is passed to SelChatUserActivity as the "toUser" extra.
                startActivity(Intent(mContext, SelChatUserActivity::class.java).putExtra("toUser", this@AllUserActivity.adapter.data[position]))
            }
        })

        findViewById<Topbar>(R.id.alluser_bar).setTbListener(object : TopBarListener {
            override fun onReturn() {
                finish()
            }

            override fun onTxtClick() {
                // Opens a new instance of this screen in VIP mode, stacked on top of the current
                // one.
                startActivity(Intent(mContext, AllUserActivity::class.java).putExtra("extra", "vip"))
            }

        })

        findViewById<QzEdittext>(R.id.alluser_search).setOnIconClickListener(object : QzEdittext.OnIconClickListener {
            override fun onIconClickListener(editText: QzEdittext, drawableRight: Int) {
                // An empty search box is ignored; otherwise the search runs and the soft keyboard
                // is hidden.
                if (editText.text.toString().length > 0) {
                    searchUser(editText.text.toString())
                    ScreenUtil.hideSoftKeyboard(activity);
                }
            }
        })
    }

    private fun searchUser(nick: String) {
        OkGo.post<BaseEntry<UserEntry>>(API.SEARCH_USER).params("n", nick).execute(object : DialogCallback<BaseEntry<UserEntry>>() {
            override fun onSuccess(response: Response<BaseEntry<UserEntry>>) {
                if (response.isSuccessful) {
                    if (response.body().list != null) {
                        val list = response.body().list
                        // A null or empty result leaves the current list and mode as they were.
                        if (!list!!.isEmpty()) {
                            adapter.setNewData(response.body().list)
                            // In "search" mode the load-more callback matches neither branch, and
                            // loadMoreEnd stops further paging.
                            extra = "search"
                            adapter.loadMoreEnd(false)
                        }
                    }
                }
            }
        })
    }

    private fun getAllUser(begin: Int) {
        val request: PostRequest<BaseEntry<UserEntry>> = OkGo.post<BaseEntry<UserEntry>>(API.GET_ALL_USER).params("b", begin)
        request.execute(object : DialogCallback<BaseEntry<UserEntry>>(activity) {
            override fun onSuccess(response: Response<BaseEntry<UserEntry>>) {
                if (response.isSuccessful) {
                    if (response.body().list != null) {
                        val list = response.body().list
                        if (!list!!.isEmpty()) {
                            // Offset 0 means a first page, which replaces the rows; any other
                            // offset appends to them.
                            if (begin == 0){
                                adapter.setNewData(response.body().list)
                            }else{
                                adapter.addData(response.body().list!!);
                            }

                            adapter.loadMoreComplete()
                        } else {
                            // A null or empty page ends paging for this list.
                            adapter.loadMoreEnd(false)
                        }

                    }else{
                        adapter.loadMoreEnd(false)
                    }
                    // Each success sets the mode back to the one this loader serves.
                    extra = "all"
                }
            }
        })
    }

    private fun getVipUser(begin: Int) {
        val request: PostRequest<BaseEntry<UserEntry>> = OkGo.post<BaseEntry<UserEntry>>(API.GET_VIP_USER).params("b", begin)
        request.execute(object : DialogCallback<BaseEntry<UserEntry>>(activity) {
            override fun onSuccess(response: Response<BaseEntry<UserEntry>>) {
                if (response.isSuccessful) {
                    if (response.body().list != null) {
                        val list = response.body().list
                        if (!list!!.isEmpty()) {
                            if (begin == 0){
                                adapter.setNewData(response.body().list)
                            }else{
                                adapter.addData(response.body().list!!);
                            }
                            adapter.loadMoreComplete()
                        } else {
                            adapter.loadMoreEnd(false)
                        }
                    }else{
                        adapter.loadMoreEnd(false)
                    }
                    extra = "vip"
                }
            }
        })
    }
}
