/*
 * Shows the users returned by a filter query in a three-column grid of DiscoverAdapter items.
 * initView builds the adapter, the empty-state view and the grid, and initData requests the users
 * and feeds them into the adapter. If the list comes back empty, the empty view appears, and its
 * reset button reopens the filter screen. Tapping a user copies the adapter's list into
 * UserListPage.data and opens OtherSpaceActivity at that position. Header icons open the heat
 * screen, close this one, or open the filter screen.
 */
package com.bravotix.benben.ui.filter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.model.FilterModel
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.main.HeatActivity
import com.bravotix.benben.ui.main.OtherSpaceActivity
import com.bravotix.benben.ui.main.UserListPage
import com.bravotix.benben.ui.main.fragment.GridSpacingItemDecoration
import com.bravotix.benben.ui.main.fragment.adapter.DiscoverAdapter
import com.bravotix.benben.widget.qz.QzTextView
import com.lzy.okgo.model.Response

class FilterUserActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_filter_user

    override fun initData() {
        // The callback reads the lateinit adapter and emptyView, so initView must have run before
        // the response arrives, or reading them throws.
        FilterModel.getFilterUser(activity, 0, object : JsonCallback<BaseEntry<UserEntry>>() {
            override fun onSuccess(response: Response<BaseEntry<UserEntry>>?) {
                if (response!!.isSuccessful) {
                    val list = response.body().list
                    // A null or empty list installs the empty view before setNewData, so the grid
                    // shows the reset prompt instead of a blank area.
                    if (list == null || list.isEmpty()) {
                        adapter.emptyView = emptyView
                    }
                    adapter.setNewData(list)
                }
            }
        })
    }

    lateinit var emptyView: View
    lateinit var adapter: DiscoverAdapter
    override fun initView() {
        adapter = DiscoverAdapter(null)

        // The view is inflated with no parent so it can be handed to the adapter as its empty view
        // later.
        emptyView = LayoutInflater.from(mContext)
            .inflate(R.layout.layout_filter_empty, null, false)

        findViewById<RecyclerView>(R.id.filter_user_ry).layoutManager =
            GridLayoutManager(mContext, 3)

        // The decoration's column count of 3 matches the GridLayoutManager span, and both spacing
        // values use the same qb_px_10 dimension.
        findViewById<RecyclerView>(R.id.filter_user_ry).addItemDecoration(
            GridSpacingItemDecoration(
                3,
                mContext.resources.getDimension(R.dimen.qb_px_10).toInt(),
                mContext.resources.getDimension(R.dimen.qb_px_10).toInt()
            )
        )
        findViewById<RecyclerView>(R.id.filter_user_ry).adapter = adapter
    }

    override fun initEvent() {
        emptyView.findViewById<QzTextView>(R.id.empty_filter_reset).setOnClickListener {
            // This reopens the filter screen and closes this result list, unlike the filter icon
            // below, which keeps this screen on the back stack.
            startActivity(Intent(mContext, FilterActivity::class.java))
            finish()
        }
        adapter.setOnItemClickListener { adapter, view, position ->
            UserListPage.data = ArrayList(this.adapter.data)
            startActivity(
                Intent(mContext, OtherSpaceActivity::class.java)
                    .putExtra("p", position)
            )
            activity.overridePendingTransition(R.anim.start_anim_enter, R.anim.start_anim_exit)
        }

        findViewById<ImageView>(R.id.filter_user_heat).setOnClickListener {
            startActivity(
                Intent(mContext, HeatActivity::class.java)
            )
        }

        findViewById<ImageView>(R.id.filter_user_close).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.filter_user_filter).setOnClickListener {
            startActivity(
                Intent(mContext, FilterActivity::class.java)
            )
        }
    }
}
