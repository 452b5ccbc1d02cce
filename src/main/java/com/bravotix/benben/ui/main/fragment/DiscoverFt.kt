/*
 * Lists recommended users, or users from the current filter, in a three-column grid with
 * pull-to-refresh and load-more paging. Every request sends the current item count as its offset:
 * offset 0 replaces the list and any other offset appends to it. Two mode flags decide which
 * source each gesture uses. A SetFilterEvent switches both flags to filter mode, and each
 * completed refresh turns the refresh flag back. When the stored youngModel flag is set, no
 * request is made and only the shared empty view is shown.
 */
package com.bravotix.benben.ui.main.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseFragment
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.event.SetFilterEvent
import com.bravotix.benben.model.API
import com.bravotix.benben.model.FilterModel
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.filter.FilterActivity
import com.bravotix.benben.ui.main.OtherSpaceActivity
import com.bravotix.benben.ui.main.UserListPage
import com.bravotix.benben.ui.main.fragment.adapter.DiscoverAdapter
import com.bravotix.benben.utils.GlideEngine
import com.bravotix.benben.utils.StorageUtil
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.refresh.MRefreshHeader

import kotlinx.android.synthetic.main.ft_discover.*
import kotlinx.android.synthetic.main.layout_filter_empty.view.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DiscoverFt : BaseFragment() {
    companion object {
        /**
         * The getter creates the fragment on first read, so every caller of getInstance gets the
         * same object.
         */
        private var ft: DiscoverFt? = null
            get() {
                if (field == null) {
                    field = DiscoverFt()
                }
                return field
            }

        /**
         * A non-null bundle replaces the arguments of the shared instance. A null bundle leaves
         * the earlier arguments as they are.
         */
        fun getInstance(bundle: Bundle?): DiscoverFt {
            if(null!=bundle){
                ft!!.arguments = bundle
            }
            return ft!!
        }
    }

    /**
     * Created in initView. initData and initEvent use it, so initView has to run first.
     */
    lateinit var adapter: DiscoverAdapter
    lateinit var emptyView: View
    private var refreshModel: Int = 0//0->刷新获取最新推荐数据   1->获取最新的筛选后的数据
    private var loadMoreModel: Int = 0//0->获取最新推荐数据   1->获取最新的筛选后的数据
    /**
     * Read from StorageUtil in initView and again in refresh(). A change to the stored value has
     * no effect until one of them runs.
     */
    private var youngModel: Boolean = false


    override fun getLayoutId(): Int {

        return R.layout.ft_discover

    }


    override fun initView() {

        youngModel = StorageUtil.getParam(mContext, "youngModel", false) as Boolean
        adapter = DiscoverAdapter(null)

        // The grid has 3 columns, and the spacing decoration is built for the same 3 columns.
        ft_discover_ry.layoutManager = GridLayoutManager(mContext, 3)
        ft_discover_ry.addItemDecoration(
                GridSpacingItemDecoration(
                        3,
                        0,
                        mContext!!.resources.getDimension(R.dimen.qb_px_10).toInt()
                )
        )
        ft_discover_ry.adapter = adapter
        adapter.bindToRecyclerView(ft_discover_ry)
        ft_discover_refresh.setEnableAutoLoadMore(true )
        ft_discover_refresh.finishRefresh()


        // A single empty view is inflated once. It is reused for young mode and for empty first
        // pages, and its reset button opens the filter screen.
        emptyView =
                LayoutInflater.from(mContext).inflate(R.layout.layout_filter_empty, null, false)

    }


    override fun initData() {
        getDiscoverData(0)
    }

    override fun initEvent() {
        emptyView.empty_filter_reset.setOnClickListener {
            this.startActivity(
                    Intent(mContext, FilterActivity::class.java)
            )
        }
        GlideEngine.ScrollSuspend(mContext, ft_discover_ry  )

        // Offset example: with 30 items already shown, this requests begin 30. loadMoreModel
        // decides whether that page comes from the recommendation or the filter source.
        ft_discover_refresh.setOnLoadMoreListener {
            if (loadMoreModel == 0) {
                this.getDiscoverData(adapter.data.size)
            } else {
                this.getFilterData(adapter.data.size)
            }
        }
        // refreshModel is set back to 0 after every refresh, so a filter event changes only the
        // next refresh. Later pulls reload recommendations, and they also put load-more back on
        // recommendations.
        ft_discover_refresh.setOnRefreshListener {
            if (refreshModel == 0) {
                this.getDiscoverData(0)
                loadMoreModel = 0
            } else {
                this.getFilterData(0)
            }
            (ft_discover_refresh.refreshHeader as MRefreshHeader).setShowTxt("数据已更新")
            refreshModel = 0

        }

        adapter.setOnItemClickListener { adapter, view, position ->
            UserListPage.data = ArrayList(this@DiscoverFt.adapter.data)
            this.startActivity(
                    Intent(mContext, OtherSpaceActivity::class.java)
                            .putExtra("p", position)

            )
            activity?.overridePendingTransition(R.anim.start_anim_enter, R.anim.start_anim_exit)

        }


    }

    /**
     * Re-reads the young-mode flag first, so the refresh triggered next already respects it.
     * autoRefresh runs the refresh listener set in initEvent.
     */
    fun refresh() {
        youngModel = StorageUtil.getParam(mContext, "youngModel", false) as Boolean
        ft_discover_refresh.autoRefresh()
        ft_discover_ry.scrollToPosition(0)
    }

    private fun getDiscoverData(begin: Int) {
        // Young mode shows no data at all: it clears the list, shows the empty view and ends the
        // refresh without calling the server.
        if (youngModel) {
            // Only attaches the empty view if none is set, so it is not re-attached on every call.
            if (adapter.emptyViewCount == 0) {
                adapter.emptyView = emptyView
            }
            adapter.setNewData(null)
            ft_discover_refresh.finishRefresh()

        } else {
            // The offset goes to the server as parameter "b".
            OkGo.post<BaseEntry<UserEntry>>(API.GET_RECOMUSER)
                .params("b", begin)
                .execute(object : JsonCallback<BaseEntry<UserEntry>>() {
                    override fun onSuccess(response: Response<BaseEntry<UserEntry>>?) {
                        if (response!!.isSuccessful) {
                            val list = response.body().list
                            // First page: the empty view is attached before setNewData, so an
                            // empty or null list shows it instead of a blank grid.
                            if (begin == 0) {
                                if (null == list || list.isEmpty()) {
                                    adapter.emptyView = emptyView
                                }
                                adapter.setNewData(list)
                                ft_discover_refresh.finishRefresh()
                            } else {
                                if (null == list || list.isEmpty()) {
                                    ft_discover_refresh.finishLoadMoreWithNoMoreData()
                                } else {
                                    // When addDataM reports false, the footer switches to
                                    // no-more-data even though the list was not empty.
                                    if (adapter.addDataM(list)) {
                                        ft_discover_refresh.finishLoadMore()
                                    } else {
                                        ft_discover_refresh.finishLoadMoreWithNoMoreData()
                                    }
                                }
                            }
                        } else {
                            // A failed first page ends the refresh, a failed later page the load-more.
                            if (begin == 0) ft_discover_refresh.finishRefresh() else ft_discover_refresh.finishLoadMore()
                        }

                    }

                    // Errors close the indicator that matches the request, as the failure branch
                    // does, and also show a toast.
                    override fun onError(response: Response<BaseEntry<UserEntry>>?) {
                        super.onError(response)
                        if (begin == 0) ft_discover_refresh.finishRefresh() else ft_discover_refresh.finishLoadMore()
                        TipsUtil.showToast(mContext, "error")
                    }
                })
        }
    }


    /**
     * Runs on the main thread because it changes views. Setting both flags makes the refresh
     * started here, and the load-mores after it, use the filter source.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setFilterD(event: SetFilterEvent) {
        (ft_discover_refresh.refreshHeader as MRefreshHeader).setShowTxt("已更新筛选数据")
        refreshModel = 1
        loadMoreModel = 1
        ft_discover_refresh.autoRefresh()
        ft_discover_ry.scrollToPosition(0)
    }

    /**
     * Works like getDiscoverData, but gets its page from FilterModel.getFilterUser. On an empty
     * first page it attaches the empty view only if the adapter has none.
     */
    private fun getFilterData(begin: Int) {
        if (youngModel) {
            if (adapter.emptyViewCount == 0) {
                adapter.emptyView = emptyView
            }
            adapter.setNewData(null)
            ft_discover_refresh.finishRefresh()

        } else {
            FilterModel.getFilterUser(
                mContext!!, begin,
                object : JsonCallback<BaseEntry<UserEntry>>() {
                    override fun onSuccess(response: Response<BaseEntry<UserEntry>>?) {
                        if (response!!.isSuccessful) {
                            val list = response.body().list

                            if (begin == 0) {
                                if (null == list || list.isEmpty()) {
                                    if (adapter.emptyViewCount == 0) {
                                        adapter.emptyView = emptyView
                                    }
                                }
                                adapter.setNewData(list)
                                ft_discover_refresh.finishRefresh()
                            } else {
                                if (null == list || list.isEmpty()) {
                                    ft_discover_refresh.finishLoadMoreWithNoMoreData()
                                } else {

                                    if (adapter.addDataM(list)) {
                                        ft_discover_refresh.finishLoadMore()
                                    } else {
                                        ft_discover_refresh.finishLoadMoreWithNoMoreData()
                                    }
                                }
                            }
                        } else
                            if (begin == 0) ft_discover_refresh.finishRefresh() else ft_discover_refresh.finishLoadMore()


                    }

                    override fun onError(response: Response<BaseEntry<UserEntry>>?) {
                        super.onError(response)
                        if (begin == 0) ft_discover_refresh.finishRefresh() else ft_discover_refresh.finishLoadMore()
                        TipsUtil.showToast(mContext, "error")
                    }
                })
        }
    }
}
