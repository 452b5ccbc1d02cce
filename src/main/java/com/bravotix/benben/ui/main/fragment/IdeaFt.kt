/*
 * Shows a pull-to-refresh list of idea groups and lets the user open the authors of ideas and
 * publish new ones. refreshData replaces the adapter with type 110 rows from GET_THINK_LIST plus
 * one type 111 row. getOtherData then appends a type 112 row and type 113 rows from
 * GET_THINK_OTHER_LIST. Tapping a user builds a flat user list into the static UserListPage.data
 * and opens OtherSpaceActivity at that user's index. A result from PubIdeaActivity puts the new
 * entry into a matching, new or first row and records that row in pubSuccessNotifyP for the banner
 * tap. In young mode the list is kept empty and no network calls are made.
 */
package com.bravotix.benben.ui.main.fragment

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.base.BaseFragment
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.MultEntry
import com.bravotix.benben.entry.ThinkEntry
import com.bravotix.benben.entry.ThinkWrapsEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.model.API
import com.bravotix.benben.model.callback.DialogCallback
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.main.MainActivity
import com.bravotix.benben.ui.main.OtherSpaceActivity
import com.bravotix.benben.ui.main.PubIdeaActivity
import com.bravotix.benben.ui.main.UserListPage
import com.bravotix.benben.ui.main.dialog.AddHeadDialog
import com.bravotix.benben.ui.main.fragment.adapter.IdeaAdapter2
import com.bravotix.benben.ui.setting.PersionalDataActivity
import com.bravotix.benben.ui.setting.SetinfoActivity
import com.bravotix.benben.utils.FileUtils
import com.bravotix.benben.utils.GlideEngine
import com.bravotix.benben.utils.RxPsermissionsUtils
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.utils.StorageUtil
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.qz.QzTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import java.io.File

/**
 * The code casts the host activity to MainActivity and BaseActivity, so it must be hosted by an
 * activity of that kind.
 */
class IdeaFt : BaseFragment() {
    /**
     * True while the success banner's hide animation runs, so a second hide request is ignored.
     */
    var startHide = false

    /**
     * Young mode, read from StorageUtil in initView and refresh. When set, every load returns
     * early and the list shows emptyView.
     */
    var youngModel = false
    /**
     * Request code passed to PictureSelector and matched in onActivityResult.
     */
    val REQUEST_TAKE_PHOTO = 111
    /**
     * When false, the next pull finishes at once without reloading. The refresh listener sets it
     * back to true, so only one pull is skipped.
     */
    var refresh = true

    lateinit var adapter: IdeaAdapter2
    lateinit var footView: View
    lateinit var emptyView: View

    /**
     * Shown instead of PubIdeaActivity when the user has no head image yet.
     */
    lateinit var emptyheadDlg: AddHeadDialog

    /**
     * False while a publish-button animation runs, so showPub and hintPub never start an animation
     * over one that is still running.
     */
    var animEnd = true
    /**
     * Whether the publish button is in its wide state. It changes only when an animation ends, not
     * when one is cancelled.
     */
    var pubShow = true
    /**
     * Adapter index of the row that received the last published entry, or -1 if there is none. The
     * banner tap reads it and then resets it to -1.
     */
    var pubSuccessNotifyP = -1

    companion object {
        /**
         * Lazily created single instance. The getter builds it on first read, so the ft!! calls
         * below cannot see null.
         */
        private var ft: IdeaFt? = null
            get() {
                if (field == null) {
                    field = IdeaFt()
                }
                return field
            }

        /**
         * Returns the shared instance. A non-null bundle replaces its arguments, and a null bundle
         * leaves the earlier arguments in place.
         */
        fun getInstance(bundle: Bundle?): IdeaFt {
            if (bundle != null) {
                ft!!.arguments = bundle
            }
            return ft!!
        }

    }

    override fun initView() {
        // Reads the stored flag with a default of false. The as Boolean cast requires the stored
        // value to be a Boolean.
        youngModel = StorageUtil.getParam(mContext, "youngModel", false) as Boolean
        // The version is sent as parameter "v" with the list request. An empty result falls back
        // to a fixed default.
        version = FileUtils.getVersion(mContext)
        if (version.isEmpty()) {
            version = "1.2.5"
        }
        // The adapter starts with no data. setData later fills it.
        adapter = IdeaAdapter2(requireActivity(), null)
        footView = layoutInflater.inflate(R.layout.layout_msgft_foot, null, false)
        emptyView = LayoutInflater.from(mContext).inflate(R.layout.layout_idea_empty, null, false)

        requireView().findViewById<RecyclerView>(R.id.ft_idea_ry).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.ft_idea_ry).layoutManager = LinearLayoutManager(mContext)

        // Only pull-to-refresh is used here. More users are loaded per row through
        // itemLoadMoreListener instead.
        requireView().findViewById<SmartRefreshLayout>(R.id.ft_idea_refresh).setEnableLoadMore(false)
        // Only dlg_add_head_sure is registered as a clickable item on the dialog.
        emptyheadDlg = AddHeadDialog(mContext!!, intArrayOf(R.id.dlg_add_head_sure))
        // Plays the animated GIF resource in the publish button's icon.
        Glide.with(requireActivity()).asGif().load(R.mipmap.benben_gpt).into(requireView().findViewById<ImageView>(R.id.ft_idea_pub_icon))
    }

    override fun initEvent() {

        footView.findViewById<ImageView>(R.id.idea_foot_img).setOnClickListener {
        }

        // Returning false lets the RecyclerView still handle the touch, so scrolling keeps working
        // after the MainActivity call.
        requireView().findViewById<RecyclerView>(R.id.ft_idea_ry).setOnTouchListener { _, _ ->
            (activity as MainActivity).hintIdeadMsgRy()
            false
        }

        requireView().findViewById<RecyclerView>(R.id.ft_idea_ry).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A scroll step of more than 50 px downward narrows the publish button, and more
                // than 50 px upward widens it. Smaller steps change nothing.
                if (dy > 50) {
                    hintPub()
                } else if (dy < -50) {
                    showPub()
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
        // Any click dismisses the dialog. Only the confirm button also opens
        // PersionalDataActivity.
        emptyheadDlg.setOnBaseDialogItemClickListener { dialog, view ->
            if (view.id == R.id.dlg_add_head_sure) {
                startActivity(Intent(mContext, PersionalDataActivity::class.java))
            }
            emptyheadDlg.dismiss()
        }
        // The user has to have a head image before publishing. The result comes back to
        // onActivityResult under REQUEST_PUB_IDEA.
        requireView().findViewById<LinearLayout>(R.id.ft_idea_pub).setOnClickListener {
            (activity as MainActivity).hintIdeadMsgRy()
            val user = application.userEntry
            val face = user!!.face
            // a default avatar path means the user has not set a head image yet
            if (face == null || "face/wwh" in face) {
                emptyheadDlg.show()
            } else {
                startActivityForResult(Intent(mContext, PubIdeaActivity::class.java), REQUEST_PUB_IDEA);
                activity?.overridePendingTransition(R.anim.start_anim_enter, R.anim.start_anim_exit);
            }

        }

        // A pull normally calls refreshData, and refreshData ends the pull itself: on success, or
        // at once in young mode.
        requireView().findViewById<com.scwang.smartrefresh.layout.SmartRefreshLayout>(R.id.ft_idea_refresh).setOnRefreshListener {

            if (refresh) {
                refreshData()
            } else {
                it.finishRefresh()
            }
            refresh = true
        }
        // The adapter passes the tapped row's user list, the row position, the user's index in
        // that list and the row's item type.
        adapter.itemClickListener = { _, list, position, positionUser, type ->
            (activity as MainActivity).hintIdeadMsgRy()
            val user = list[positionUser].userinfor
            val datas: MutableList<MultEntry<ThinkWrapsEntry>> = adapter.getData()
            val datasUserlist = ArrayList<UserEntry>()
            var userPosition = -1
            var found = false
            var start = 0
            // Builds a flat list of the users in every row of the clicked type, in adapter order.
            // start counts the users before the first match and stops once found is set, so
            // userPosition is the match's index in datasUserlist. For example, with groups of 3
            // and 2 users and a match on the second user of the second group, userPosition is 4.
            datas.forEachIndexed { index, bean ->
                if (bean.itemType != type) {

                } else {
                    bean.bean.userlist?.forEach { entry ->
                        val userinfor = entry.userinfor
                        // Users in 110 rows take the group's think as currentThink. Users in other
                        // rows keep their own think, and a null think leaves their currentThink
                        // unchanged.
                        if (type == 110) {
                            userinfor.currentThink = bean.bean.think
                        } else {
                            if (userinfor.think != null) {
                                userinfor.currentThink = userinfor.think!!.think
                            }
                        }
                        datasUserlist.add(userinfor)
                        // A match needs the same user and a currentThink equal to that user's own
                        // think. The matching entry is marked read and no longer new, and its row
                        // is redrawn.
                        if (userinfor == user && userinfor.currentThink == user?.think?.think) {

                            entry?.read = true;
                            entry?.newpub = false;
                            adapter.notifyItemChanged(index);
                            userPosition = start
                            found = true
                        }
                        if (!found) {
                            start++
                        }
                    }
                }
            }

            if (userPosition == -1) {
                // Fallback when nothing matched: if the tap was in row 0, or row 0 is the
                // fixed-title group, row 0 is searched again with currentThink cleared.
                // userPosition then becomes the index inside row 0.
                if (position == 0 || "无厘头想法" == datas[0].bean.think) {
                    datas[0].bean.userlist?.forEachIndexed { index, bean ->
                        val userinfor = bean.userinfor
                        userinfor.currentThink = ""
                        if (userinfor == user) {
                            bean.read = true;
                            bean.newpub = false;
                            adapter.notifyItemChanged(0);
                            userPosition = index
                        }
                    }
                }
            }

            Log.i("IdeaFt", "-------${!datasUserlist.isEmpty()}-------${userPosition < datasUserlist.size}------${userPosition != -1}${userPosition}")
            if (datasUserlist.isEmpty() || userPosition >= datasUserlist.size || userPosition == -1) {
                Log.i("IdeaFt", "------------4")
                UserListPage.data = null
            } else {
                // UserListPage.data is a static field that passes the list to OtherSpaceActivity.
                // The extra "p" selects the user in it. If the index is invalid, the field is
                // cleared and nothing opens.
                UserListPage.data = datasUserlist
                startActivity(Intent(mContext, OtherSpaceActivity::class.java).putExtra("p", userPosition).putExtra("from", "think"))
                activity?.overridePendingTransition(R.anim.start_anim_enter, R.anim.start_anim_exit);
            }
        }
        // Tapping the publish-success banner opens the published entry among the users of rows of
        // the same type. The tap does nothing once pubSuccessNotifyP has been reset.
        requireView().findViewById<FrameLayout>(R.id.ft_idea_notify).setOnClickListener {
            if (pubSuccessNotifyP == -1) return@setOnClickListener
            val datas: MutableList<MultEntry<ThinkWrapsEntry>> = adapter.getData()
            val datasUserlist = ArrayList<UserEntry>()
            var userPosition = 0
            var found = false
            var start = 0
            // userPosition is the offset of the first user of row pubSuccessNotifyP among all users
            // of rows of its type (110 or 113). Publishing inserts the new entry at index 0 of that
            // row, so this points at it. As on an avatar tap, 113 users keep their own think.
            datas.forEachIndexed { index, bean ->
                if (bean.itemType != datas.getOrNull(pubSuccessNotifyP)?.itemType) {

                } else {
                    bean.bean.userlist.forEachIndexed { userIndex, entry ->
                        var userinfor = entry.userinfor
                        userinfor.currentThink = if (bean.itemType == 110) bean.bean.think else userinfor.think?.think

                        datasUserlist.add(userinfor)
                        if (pubSuccessNotifyP == index && userIndex == 0) {
                            userPosition = start
                            found = true;
                        }
                        if (!found) {
                            start++
                        }
                    }
                }
            }

            // On success, userPosition is 0 unless a later row matched. An empty list skips
            // opening, and pubSuccessNotifyP is reset in both cases.
            if (!datasUserlist.isEmpty() && userPosition < datasUserlist.size) {
                UserListPage.data = datasUserlist
                startActivity(Intent(mContext, OtherSpaceActivity::class.java).putExtra("p", userPosition).putExtra("from", "think"))
                activity?.overridePendingTransition(R.anim.start_anim_enter, R.anim.start_anim_exit);
            }
            pubSuccessNotifyP = -1

        }

        // Load-more for a row sends the row's current user count as the start offset. Type 110 and
        // 113 rows use different endpoints, and other types load nothing.
        adapter.itemLoadMoreListener = { _, group, ulist, position, type ->
            if (type == 110) {
                getItemMoreData(group.think, ulist.size, position)
            } else if (type == 113) {
                getItemMoreOtherData(group.think, ulist.size, position)
            }
        }
        // A take-photo tap from the adapter opens SetinfoActivity directly rather than the
        // gallery.
        adapter.takePhotoClickListener = {
            startActivity(Intent(mContext, SetinfoActivity::class.java));
            activity?.overridePendingTransition(R.anim.start_anim_enter, R.anim.start_anim_exit)
        }


    }

    /**
     * First load. It also runs in young mode, where refreshData only shows the empty view.
     */
    override fun initData() {

        refreshData()
    }

    override fun getLayoutId(): Int {
        return R.layout.ft_idea
    }

    /**
     * Asks for storage permission, then opens the gallery for up to 6 images with camera capture
     * and compression. The picks come back under REQUEST_TAKE_PHOTO.
     */
    private fun taokePhoto() {
        var hasPermission = true
        // hasPermission stays true until the permission result arrives. A denial within the 200 ms delay
        // keeps the permission dialog from showing.
        RxPsermissionsUtils.request(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            { _ ->
                requireView().findViewById<RecyclerView>(R.id.ft_idea_ry)?.postDelayed({
                    if (!isDetached && hasPermission) {
                        (activity as BaseActivity).permissionDialog.show()
                    }
                }, 200)

            }).subscribe {
            // The permission dialog is dismissed whether access was granted or not.
            hasPermission = it
            if (it) {
                PictureSelector.create(this).openGallery(PictureMimeType.ofImage())
                    .loadImageEngine(GlideEngine.createGlideEngine()).isCamera(true).compress(true).maxSelectNum(6).maxVideoSelectNum(1).videoMaxSecond(120).isWithVideoImage(false)
                    .forResult(REQUEST_TAKE_PHOTO)
            } else {
                TipsUtil.showToast(activity, "您没有授权该权限，请在设置中打开授权")
            }
            (activity as BaseActivity).permissionDialog.dismiss()
        }
    }


    /**
     * Rereads the young-mode flag, then starts a pull, which runs the refresh listener and
     * refreshData, and scrolls back to the top.
     */
    fun refresh() {
        youngModel = StorageUtil.getParam(mContext, "youngModel", false) as Boolean
        requireView().findViewById<SmartRefreshLayout>(R.id.ft_idea_refresh).autoRefresh()
        requireView().findViewById<RecyclerView>(R.id.ft_idea_ry).scrollToPosition(0)
    }

    /**
     * Widens the publish button from qb_px_80 to qb_px_122 over 300 ms while its label slides in
     * from 60 dp to the right. It runs only when the button is narrow and no animation is running.
     */
    private fun showPub() {

        if (animEnd && pubShow == false) {
            // Each animation frame writes the animated width into the button's layout params and
            // sets them again, which relayouts the button.
            val objectValue = ValueAnimator.ofFloat(requireActivity().resources.getDimension(R.dimen.qb_px_80), requireActivity().resources.getDimension(R.dimen.qb_px_122))
            objectValue.addUpdateListener { valueAnimator ->
                var dis = valueAnimator.getAnimatedValue() as Float
                val layoutParams = requireView().findViewById<LinearLayout>(R.id.ft_idea_pub).layoutParams

                layoutParams.width = dis.toInt()
                requireView().findViewById<LinearLayout>(R.id.ft_idea_pub).setLayoutParams(layoutParams)

            }
            objectValue.duration = 300

            val objectAnimator = ObjectAnimator.ofFloat(requireView().findViewById<QzTextView>(R.id.ft_idea_pub_txt), "translationX", (ScreenUtil.dip2px(mContext, 60) * 1.0f), 0f)
            objectAnimator.duration = 300
            val animatorSet = AnimatorSet()
            animatorSet.playTogether(objectValue, objectAnimator)
            // pubShow becomes true only in onAnimationEnd. A cancelled widen clears the busy flag
            // but keeps the narrow state, so a later upward scroll can try again.
            animatorSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    animEnd = false;
                }

                override fun onAnimationEnd(animation: Animator) {
                    animEnd = true;
                    pubShow = true
                }

                override fun onAnimationCancel(animation: Animator) {
                    animEnd = true;
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            });
            animatorSet.start()

        }
    }

    /**
     * Mirror of showPub: narrows the button from qb_px_122 to qb_px_80 and slides the label 60 dp
     * to the right. It runs only from the wide state when no animation is running.
     */
    private fun hintPub() {
        if (animEnd && pubShow) {
            val objectValue = ValueAnimator.ofFloat(requireActivity().resources.getDimension(R.dimen.qb_px_122), requireActivity().resources.getDimension(R.dimen.qb_px_80))
            objectValue.addUpdateListener { valueAnimator ->
                var dis = valueAnimator.getAnimatedValue() as Float
                val layoutParams = requireView().findViewById<LinearLayout>(R.id.ft_idea_pub).layoutParams

                layoutParams.width = dis.toInt()
                requireView().findViewById<LinearLayout>(R.id.ft_idea_pub).setLayoutParams(layoutParams)

            }
            objectValue.duration = 300

            val objectAnimator = ObjectAnimator.ofFloat(requireView().findViewById<QzTextView>(R.id.ft_idea_pub_txt), "translationX", 0f, (ScreenUtil.dip2px(mContext, 60) * 1.0f))
            objectAnimator.duration = 300
            val animatorSet = AnimatorSet()
            animatorSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    animEnd = false;

                }

                // Marks the button narrow, which lets the next upward scroll of more than 50 px
                // run showPub.
                override fun onAnimationEnd(animation: Animator) {
                    animEnd = true;
                    pubShow = false
                }

                override fun onAnimationCancel(animation: Animator) {
                    animEnd = true;
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
            animatorSet.playTogether(objectValue, objectAnimator)
            animatorSet.start()

        }
    }

    var version: String = ""
    /**
     * Request code for PubIdeaActivity, matched in onActivityResult.
     */
    val REQUEST_PUB_IDEA = 101
    var lastPosition = -1

    /**
     * Reloads the first page of groups, using "b" 0 as the offset. In young mode it clears the
     * list, adds emptyView once and ends the pull.
     */
    private fun refreshData() {
        if (youngModel) {
            adapter.setNewData(null)
            // The emptyViewCount check keeps a repeated young-mode refresh from adding emptyView a
            // second time.
            if (adapter.emptyViewCount == 0) {
                adapter.setEmptyView(emptyView)
            }
            requireView().findViewById<com.scwang.smartrefresh.layout.SmartRefreshLayout>(R.id.ft_idea_refresh).finishRefresh()
            return;
        }
        OkGo.post<BaseEntry<ThinkWrapsEntry>>(API.GET_THINK_LIST).params("b", 0).params("v", version).execute(object : JsonCallback<BaseEntry<ThinkWrapsEntry>>() {
            override fun onSuccess(response: Response<BaseEntry<ThinkWrapsEntry>>?) {
                if (response!!.isSuccessful) {
                    val list = response.body().list
                    // setData replaces the rows, so other-list rows from an earlier load are
                    // dropped before getOtherData appends them again. The second request starts
                    // only after the first one succeeds.
                    setData(list)
                    requireView().findViewById<com.scwang.smartrefresh.layout.SmartRefreshLayout>(R.id.ft_idea_refresh).finishRefresh()
                    getOtherData()
                }
            }
        })
    }

    /**
     * Appends the other-list section after the rows from setData. An empty or null list adds
     * nothing, not even the 112 row.
     */
    private fun getOtherData() {
        if (youngModel) {
            return;
        }
        OkGo.post<BaseEntry<ThinkWrapsEntry>>(API.GET_THINK_OTHER_LIST).tag(this).execute(object : JsonCallback<BaseEntry<ThinkWrapsEntry>>() {
            override fun onSuccess(response: Response<BaseEntry<ThinkWrapsEntry>>?) {
                if (response!!.isSuccessful) {
                    val list = response.body().list
                    if (list != null && !list.isEmpty()) {
                        setOtherData(list)
                    }
                }
            }
        })
    }

    /**
     * The 112 row is added with an empty ThinkWrapsEntry and comes before the 113 rows. With rows
     * A and B the section becomes 112, 113 A, 113 B.
     */
    private fun setOtherData(list: List<ThinkWrapsEntry>) {
        adapter.addData(MultEntry(112, ThinkWrapsEntry()))
        list.forEach {
            adapter.addData(MultEntry(113, it))
        }
    }

    /**
     * Builds one 110 row per group, then one 111 row with an empty ThinkWrapsEntry. A null list
     * leaves just the 111 row.
     */
    private fun setData(list: List<ThinkWrapsEntry>?) {
        val lists = arrayListOf<MultEntry<ThinkWrapsEntry>>()
        if (list != null) {
            for (i in list) {
                lists.add(MultEntry(110, i))
            }
        }
        adapter.setNewData(lists)
        adapter.addData(MultEntry(111, ThinkWrapsEntry()))
    }

    /**
     * Loads more users for a 113 row, sending the think as "t" and the current user count as "b".
     */
    private fun getItemMoreOtherData(think: String, begin: Int, itemPosition: Int) {
        if (youngModel) {
            return
        }

        // more is cleared and the row redrawn before the request. Only the response's more field
        // sets it again, so a failed request leaves it false.
        adapter.getData()[itemPosition]!!.bean.more = false;
        adapter.notifyItemChanged(itemPosition);
        OkGo.post<BaseEntry<ThinkEntry>>(API.GET_THINK_OTHER_MORE).params("t", think).params("b", begin).execute(object : JsonCallback<BaseEntry<ThinkEntry>>() {
            override fun onSuccess(response: Response<BaseEntry<ThinkEntry>>?) {
                if (response!!.isSuccessful) {
                    val list = response.body().list
                    if (response.body().more != null) {
                        adapter.getData()[itemPosition].bean.more = response.body().more;
                    }
                    if (list != null && !list.isEmpty()) {
                        // Drops users already in the row by equals. For example, with b=10 and 5
                        // returned users that are all present, nothing is added and more turns
                        // false, which stops further paging of that row.
                        val newEntries: MutableList<ThinkEntry> = ArrayList()//去重
                        var ulist = adapter.getData()[itemPosition].bean.userlist
                        for (bean in (list)) {
                            if (!ulist.contains(bean)) {
                                newEntries.add(bean)
                            }
                        }
                        if (newEntries.isEmpty()) {
                            adapter.getData()[itemPosition].bean.more = false;
                        }
                        adapter?.getData()?.get(itemPosition)?.bean?.userlist?.addAll(newEntries);
                        adapter.notifyItemChanged(itemPosition);

                    }
                }
            }
        })

    }

    /**
     * Same flow as getItemMoreOtherData for a 110 row, but sends the think as "think" to
     * GET_THINK_MORE.
     */
    private fun getItemMoreData(think: String, begin: Int, itemPosition: Int) {
        if (youngModel) {
            return;
        }
        adapter.getData()[itemPosition].bean.more = false;
        adapter.notifyItemChanged(itemPosition);
        OkGo.post<BaseEntry<ThinkEntry>>(API.GET_THINK_MORE).params("think", think).params("b", begin).execute(object : JsonCallback<BaseEntry<ThinkEntry>>() {
            override fun onSuccess(response: Response<BaseEntry<ThinkEntry>>?) {
                if (response!!.isSuccessful) {
                    val list = response.body().list
                    Log.i("ideaFt", "---------b:${begin}------size:${list?.size}")
                    if (response.body().more != null) {
                        adapter.getData()[itemPosition].bean.more = response.body().more;
                    }
                    if (list != null && !list.isEmpty()) {
                        val newEntries: MutableList<ThinkEntry> = ArrayList()//去重
                        var ulist = adapter.getData()[itemPosition].bean.userlist
                        for (bean in (list)) {
                            if (!ulist.contains(bean)) {
                                newEntries.add(bean)
                            }
                        }
                        if (newEntries.isEmpty()) {
                            adapter.getData()[itemPosition].bean.more = false;
                        }
                        adapter?.getData()?.get(itemPosition)?.bean?.userlist?.addAll(newEntries);
                        adapter.notifyItemChanged(itemPosition);

                    }
                }
            }
        })

    }

    /**
     * Shows idea_title_unfold only when the given row is the first visible item in the list.
     */
    private fun setUnfoldVisiable(itemPosition: Int) {
        if (itemPosition == (requireView().findViewById<RecyclerView>(R.id.ft_idea_ry).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()) {
            requireView().findViewById<QzTextView>(R.id.idea_title_unfold).setVisibility(View.VISIBLE)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Canceled results are ignored for both requests. In young mode the list stays empty, so
        // a published idea is not added to it.
        if (resultCode == Activity.RESULT_OK) {
            // The returned entry is first removed from every 110 and 113 row where it equals an
            // existing entry, so it appears only once after the new copy is inserted.
            if (requestCode == REQUEST_PUB_IDEA) {
                pubSuccessNotifyP = -1;
                var thinkBean = data!!.getSerializableExtra("entry") as ThinkEntry?
                var note = data!!.getStringExtra("note")
                if (thinkBean != null && !youngModel) {
                    var datas = adapter.getData()
                    datas.forEachIndexed { index, row ->
                        if (row.itemType == 110 || row.itemType == 113) {
                            val find = row.bean.userlist.find { thinkBean == it }
                            if (find != null) {
                                row.bean.userlist.remove(find)
                                adapter.notifyItemChanged(index)
                            }
                        }
                    }

                    // Marked unread and new before it is inserted, so the rows show it as a fresh
                    // publication.
                    thinkBean?.read = false;
                    thinkBean?.newpub = true;
                    datas = adapter.getData()
                    // The entry goes to the head of every 110 or 113 row with the same think,
                    // raising firstsum by 1. pubSuccessNotifyP keeps the last matching index. With
                    // 110 A at 0 and 110 B at 1, publishing into B gives 1.
                    datas.forEachIndexed { index, row ->
                        val entry = row.bean
                        if ((row.itemType == 110 || row.itemType == 113) && entry.think == thinkBean.think) {
                            pubSuccessNotifyP = index;
                            row.bean.userlist!!.add(0, thinkBean)
                            entry.firstsum++;
                        }
                    }
                    Log.i("ideaFtresult", "1-----------$pubSuccessNotifyP")
                    // Found an existing group, so only that row is redrawn.
                    if (pubSuccessNotifyP != -1) {//已经存在
                        adapter.notifyItemChanged(pubSuccessNotifyP)
                    } else if (application.thinkBlackIcons.containsKey(thinkBean.think)) {
                        Log.i("ideaFtresult", "2-----------$pubSuccessNotifyP")
                        // A think listed in thinkBlackIcons without a row gets a new 110 group at
                        // the 111 row's index, placed last among the 110 rows. With 110 A, 110 B,
                        // then 111 at 2, the new group goes to 2 and the 111 row moves to 3.
                        datas.forEachIndexed { index, row ->
                            if (row.itemType == 111) {
                                pubSuccessNotifyP = index;
                            }
                        }
                        // A single-user group: firstsum is 1 and both paging flags are off, so no
                        // load-more is offered for it.
                        val entry = ThinkWrapsEntry()
                        val users: MutableList<ThinkEntry> = ArrayList<ThinkEntry>(1)
                        users.add(thinkBean)
                        entry.think = thinkBean.think
                        entry.userlist = users
                        entry.firstsum = 1
                        entry.more = false
                        entry.hasMore = false
                        adapter.getData().add(pubSuccessNotifyP, MultEntry(110, entry));
                        adapter.notifyItemInserted(pubSuccessNotifyP)
                    } else {
                        // Otherwise the entry goes into row 0. If row 0's think is in
                        // thinkBlackIcons, or row 0 is the footer (no groups yet), a new
                        // "无厘头想法" group is inserted above it instead.
                        var firstThink = adapter.getData().get(0).bean.think;
                        pubSuccessNotifyP = 0;
                        if (firstThink == null || application.thinkBlackIcons.containsKey(firstThink)) {
                            val entry = ThinkWrapsEntry()
                            val users: MutableList<ThinkEntry> = ArrayList<ThinkEntry>(1)
                            users.add(thinkBean)
                            entry.think = "无厘头想法"
                            entry.userlist = users
                            entry.firstsum = 1
                            entry.more = false
                            entry.hasMore = false
                            adapter.getData().add(pubSuccessNotifyP, MultEntry(110, entry));
                            adapter.notifyItemInserted(pubSuccessNotifyP)
                            Log.i("ideaFtresult", "3-----------$pubSuccessNotifyP")
                        } else {
                            var bean = adapter.getData().get(pubSuccessNotifyP)
                            bean.bean.userlist.add(0, thinkBean)
                            bean.bean.firstsum++;
                            adapter.notifyItemChanged(pubSuccessNotifyP)
                            Log.i("ideaFtresult", "4-----------$pubSuccessNotifyP---${thinkBean!!.think}---${thinkBean!!.userinfor.think}-----${thinkBean!!.userinfor.currentThink}")

                        }
                    }

                    // The banner is shown only when no note string came back.
                    if (note == null || note.isEmpty()) {
                        showPubSuccessHint()
                    }
                }
            } else if (requestCode == REQUEST_TAKE_PHOTO) {
                // Each picked item uses its androidQToPath if that is set, and its plain path
                // otherwise.
                val selectList = PictureSelector.obtainMultipleResult(data);
                var mediaPath = ArrayList<String>();
                selectList?.forEach { media ->
                    var path = media.androidQToPath
                    if (path == null || path.isEmpty()) {
                        path = media.path
                    }
                    if (media.mimeType.contains("video/")) {
                        return
                    }
                    // Only image paths are uploaded. Other MIME types are logged and skipped.
                    if (media.mimeType.contains("image/")) {
                        mediaPath.add(path)
                    } else {
                        Log.i("selectFile", " file is other  ${media.mimeType}")
                    }
                }
                // Uploads only when the picker returned at least one item.
                if (selectList != null && !selectList.isEmpty()) {
                    uploadMedia(mediaPath)
                }
            }
        }
    }

    /**
     * Slides the banner down from 50 dp above its place over 500 ms, then schedules
     * hidePubSuccessHint 3 seconds after the slide ends.
     */
    private fun showPubSuccessHint() {
        requireView().findViewById<FrameLayout>(R.id.ft_idea_notify).setVisibility(View.VISIBLE);
        val objectAnimator = ObjectAnimator.ofFloat(requireView().findViewById<FrameLayout>(R.id.ft_idea_notify), "translationY", (ScreenUtil.dip2px(mContext, 50) * -1.0f), 0f)
        objectAnimator.setDuration(500);
        objectAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                requireView().findViewById<FrameLayout>(R.id.ft_idea_notify).postDelayed(Runnable {
                    hidePubSuccessHint()
                }, 3000)
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        });
        objectAnimator.start()
    }

    /**
     * Slides the banner back up by 50 dp and hides it with GONE when the slide ends. startHide
     * drops a hide call that comes while one is already running.
     */
    private fun hidePubSuccessHint() {
        if (startHide) {
            return;
        }
        val objectAnimator = ObjectAnimator.ofFloat(requireView().findViewById<FrameLayout>(R.id.ft_idea_notify), "translationY", 0f, (ScreenUtil.dip2px(mContext, 50) * -1.0f))
        objectAnimator.setDuration(500);
        objectAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                startHide = true;
            }

            override fun onAnimationEnd(animation: Animator) {
                requireView().findViewById<FrameLayout>(R.id.ft_idea_notify).setVisibility(View.GONE)
                startHide = false;
            }

            override fun onAnimationCancel(animation: Animator) {
                startHide = false
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        });
        objectAnimator.start()
    }

    /**
     * Sends every path as a separate "file[]" multipart part in a single request, with a progress
     * dialog shown while it runs.
     */
    private fun uploadMedia(media: java.util.ArrayList<String>) {

        var post = OkGo.post<BaseEntry<UserEntry>>(API.ADD_PIC).tag(this)
        for (path in media) {
            var file = File(path)
            post.params("file[]", file)
        }

        post.execute(object : DialogCallback<BaseEntry<UserEntry>>(activity, "正在上传...") {
            override fun onSuccess(response: Response<BaseEntry<UserEntry>>?) {
                if (response!!.isSuccessful) {
                    // The server message is shown whether or not the upload succeeded.
                    TipsUtil.showToast(mContext, response.body().msg!!)
                    // Only stat "ok" stores the returned user in both the login entry and the
                    // application user, then opens SetinfoActivity.
                    if (response.body().stat == "ok") {
                        application.loginEntry?.userinfor = response.body().userinfor
                        application.userEntry = response.body().userinfor
                        startActivity(Intent(mContext, SetinfoActivity::class.java));
                        activity?.overridePendingTransition(R.anim.start_anim_enter, R.anim.start_anim_exit)
                    }
                }
            }
        })
    }

}
