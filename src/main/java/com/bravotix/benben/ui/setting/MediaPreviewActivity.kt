/*
 * Shows a list of media entries either one page at a time in a ViewPager or as a four-column grid.
 * Entries are removed from `data` first, and then notifyDataChanged refreshes both views.
 * prevModel records which view is on screen and decides what the popup's delete button does. Each
 * time a page becomes current, setKissInfo fetches that entry's kiss list and fills up to three
 * avatars and a caption. Deletions go to the server as comma-joined ids; on success the cached
 * user is replaced and RefreshInfoEvent is posted. initEvent reads simpleAdapter, which initData
 * creates, so initData must run first.
 */
package com.bravotix.benben.ui.setting

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.czt.mp3recorder.Mp3RecorderUtil
import com.luck.picture.lib.decoration.GridSpacingItemDecoration
import com.luck.picture.lib.tools.ScreenUtils
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.KissListEntry
import com.bravotix.benben.entry.MediaEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.event.RefreshInfoEvent
import com.bravotix.benben.model.API
import com.bravotix.benben.model.SetInfoModel
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.main.ExoPlayerActivity
import com.bravotix.benben.ui.setting.adapter.MediaSimpleFragmentAdapter
import com.bravotix.benben.ui.setting.adapter.MultMediaAdapter
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.popupw.BasePopupWindow
import com.bravotix.benben.widget.qz.QzTextView
import kotlinx.android.synthetic.main.activity_media_preview.*
import org.greenrobot.eventbus.EventBus

/**
 * 相册
 */
class MediaPreviewActivity : BaseActivity() {

    var MODEL_SIMPLE = 0 // 单张预览模式
        private set
    val MODEL_MULT = 1 // 多图网格模式
    /**
     * Tracks which view is visible. The switch button sets MODEL_MULT and a grid tap in show mode
     * sets MODEL_SIMPLE. The popup's delete action and notifyDataChanged read it to choose their
     * behaviour.
     */
    var prevModel = MODEL_SIMPLE
    /**
     * Both the pager adapter and the grid adapter are built from this list. Deletions remove
     * entries here and then call notifyDataChanged so both views redraw.
     */
    var data = ArrayList<MediaEntry>()
    /**
     * The grid's model switches between MODEL_SHOW_MEDIA (tap opens a page) and MODEL_SHOW_SELECT
     * (tap toggles membership in selMedia).
     */
    lateinit var multAdapter: MultMediaAdapter
    lateinit var simpleAdapter: MediaSimpleFragmentAdapter

    var isMineMedia: Boolean = false // 是否是我的照片
    /**
     * Built once in initPopupWindow. Its delete label is rewritten for the current mode every time
     * it is shown.
     */
    lateinit var optionWindow: BasePopupWindow
    lateinit var optionView: View


    override fun getLayoutId(): Int {
        return R.layout.activity_media_preview
    }

    override fun initView() {
        multAdapter = MultMediaAdapter(null)
        // The decoration's span count of 4 matches the GridLayoutManager's four columns, with 2dp
        // spacing between cells.
        media_prev_ry.setHasFixedSize(true)
        media_prev_ry.addItemDecoration(
                GridSpacingItemDecoration(4, ScreenUtils.dip2px(this, 2f), false)
        )
        media_prev_ry.layoutManager = GridLayoutManager(Mp3RecorderUtil.getContext(), 4)
        (media_prev_ry.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        media_prev_ry.adapter = multAdapter

        initPopupWindow()
    }

    /**
     * The delete button's click reads prevModel at click time, not when the popup is built, so one
     * popup serves both modes.
     */
    private fun initPopupWindow() {
        optionWindow = BasePopupWindow(mContext)
        optionWindow.showAnimMode = 1
        optionView = LayoutInflater.from(mContext).inflate(R.layout.pop_prev_del, null, false)
        optionWindow.setContentView(optionView)
        optionView.findViewById<QzTextView>(R.id.pop_prev_cancel).setOnClickListener {
            optionWindow.dismiss()
        }
        optionView.findViewById<QzTextView>(R.id.pop_prev_del).setOnClickListener {

            if (prevModel == MODEL_SIMPLE) {
                // Single mode deletes the page under view. The request is sent first, but the
                // local removal below runs at once without waiting for the reply. By the time
                // delMedia's callback checks data.size, this entry is already gone.
                val index = media_prev_vp.currentItem
                val mediaEntry = data[index]
                val id = mediaEntry.id
                delMedia(id)
                data.removeAt(index)
                notifyDataChanged()
                // The item that takes the deleted one's place fires no page change, so its kiss
                // list is loaded here.
                if (data.isNotEmpty()) setKissInfo(media_prev_vp.currentItem)

            } else {
                // Grid mode deletes nothing here. It puts the grid into selection mode and slides
                // up the batch bar; the actual deletion happens in media_prev_del's click.
                multAdapter.model = multAdapter.MODEL_SHOW_SELECT
                multAdapter.notifyDataSetChanged()
                showMulDelView()
            }
            optionWindow.dismiss()
        }
    }

    override fun initData() {
        // With no "from" extra the list is the user's own media, copied into a new ArrayList.
        // Removals here therefore leave the cached user's list alone until the server returns a
        // new userinfor. This path needs application.userEntry to be set.
        val from = intent.getStringExtra("from")
        val index = intent.getIntExtra("index", 0)
        if (from == null) {
            isMineMedia = true
            data = ArrayList(application.userEntry!!.pic)
        } else if (from == "other") {
            data = intent.getSerializableExtra("data") as ArrayList<MediaEntry>
            isMineMedia = intent.getBooleanExtra("isMine", false)
            if (!isMineMedia) {
                media_prev_func.visibility = View.GONE
            }
        }
        multAdapter.setNewData(data)

        simpleAdapter = MediaSimpleFragmentAdapter(data, mContext)
        media_prev_vp.adapter = simpleAdapter
        // The intent's index positions both the pager and the grid, so switching views starts at
        // the same entry.
        media_prev_vp.currentItem = index
        media_prev_ry.scrollToPosition(index)
        // With a single entry the switch is hidden and the title is not set. Otherwise index 2 of
        // 5 entries gives the title " 3/5", with a leading space.
        if (data.size == 1) {
            media_prev_switch.visibility = View.GONE
        } else {
            media_prev_title.setText(if (data.size == 1) "" else (" " + (index + 1).toString() + "/" + data.size))
        }
        // The page listener is attached later and a first page fires no change, so the shown
        // item's kiss list is loaded here.
        if (data.isNotEmpty()) setKissInfo(media_prev_vp.currentItem)

    }

    override fun initEvent() {
        media_prev_close.setOnClickListener {
            finish()
        }
        media_prev_kiss_img.setOnClickListener {
        }
        // The grid already holds every entry, so switching only swaps visibility, sets the fixed
        // title and records MODEL_MULT.
        media_prev_switch.setOnClickListener {
            media_prev_ry.visibility = View.VISIBLE
            media_prev_vp.visibility = View.GONE
            media_prev_switch.visibility = View.GONE
            media_prev_title.setText("照片")
            prevModel = MODEL_MULT
        }
        // The popup is placed 100dp left of the display's right edge and 25dp below the button's
        // top on screen. For example, on a 1080px-wide display at density 3 it shows at x = 1080 -
        // 300 = 780.
        media_prev_func.setOnClickListener {
            val location = IntArray(2)
            it.getLocationOnScreen(location)
            if (prevModel == MODEL_SIMPLE) {
                optionView.findViewById<QzTextView>(R.id.pop_prev_del).setText("删除")
            } else {
                optionView.findViewById<QzTextView>(R.id.pop_prev_del).setText("批量删除")
            }
            optionWindow.showAtLocation(it, Gravity.NO_GRAVITY, ScreenUtil.getDisplayWidthPixels(mContext) - ScreenUtil.dip2px(mContext, 100), location[1] + ScreenUtil.dip2px(mContext, 25))
        }
        media_prev_del.setOnClickListener {
            // An empty selection only shows a toast and returns, sending no request.
            val selMedia = multAdapter.selMedia
            if (selMedia.isEmpty()) {
                TipsUtil.showToast(mContext, "请选择删除的文件")
                return@setOnClickListener
            }
            // Each selected entry is removed from data and its id appended with commas between but
            // not after. For example, ids 7, 9 and 12 give "7,9,12", sent as one request.
            var ids = ""
            selMedia.forEachIndexed { index, mediaEntry ->
                data.remove(mediaEntry)
                ids += if (index != selMedia.size - 1) mediaEntry.id + "," else mediaEntry.id
            }
            delMedia(ids)
            notifyDataChanged()
            hideMulDelView()
            // After the batch deletion the grid returns to show mode, so taps open pages again.
            multAdapter.model = multAdapter.MODEL_SHOW_MEDIA
            multAdapter.notifyDataSetChanged()
        }
        media_prev_del_cancel.setOnClickListener {
            multAdapter.model = multAdapter.MODEL_SHOW_MEDIA
            multAdapter.notifyDataSetChanged()
            hideMulDelView()
        }

        // A back press inside the pager closes the screen. Playing a video opens ExoPlayerActivity
        // with the entry's org value under "data".
        simpleAdapter.onBackPressed = object : MediaSimpleFragmentAdapter.MediaSimpleListener {
            override fun onActivityBackPressed() {
                finish()
            }

            override fun onVideoPlay(mediaEntry: MediaEntry) {
                startActivity(Intent(mContext, ExoPlayerActivity::class.java)
                        .putExtra("data", mediaEntry.org))
            }

        }

        // In show mode a tap opens that entry as a page and returns to single view. In select mode
        // it toggles the entry in selMedia and redraws only that cell.
        multAdapter.setOnItemClickListener { _, _, position ->
            if (multAdapter.model == multAdapter.MODEL_SHOW_MEDIA) {
                // This title has no leading space; for example, position 2 of 5 gives "3/5".
                media_prev_title.setText(if (data.size == 1) "" else ((position + 1).toString() + "/" + data.size))
                media_prev_vp.currentItem = position
                media_prev_ry.visibility = View.GONE
                media_prev_vp.visibility = View.VISIBLE
                media_prev_switch.visibility = View.VISIBLE
                prevModel = MODEL_SIMPLE
            } else {
                val mediaEntry = multAdapter.data[position]
                if (multAdapter.selMedia.contains(mediaEntry)) {
                    multAdapter.selMedia.remove(mediaEntry)
                } else {
                    multAdapter.selMedia.add(mediaEntry)
                }
                multAdapter.notifyItemChanged(position)
            }

        }
        // onPageSelected keeps the counter title in step and loads the kiss list for the newly
        // shown entry. The other two callbacks do nothing.
        media_prev_vp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
            override fun onPageSelected(position: Int) {
                media_prev_title.setText(if (data.size == 1) "" else (position + 1).toString() + "/" + data.size)
                setKissInfo(position)
            }
        })
    }

    /**
     * Clears all six avatar slots and the second group before each request. This keeps a previous
     * page's avatars from staying up while waiting, or when the new list is empty.
     */
    private fun hideAllKissView() {
        media_prev_kiss_face1.visibility = View.GONE
        media_prev_kiss_face2.visibility = View.GONE
        media_prev_kiss_face3.visibility = View.GONE
        media_prev_kiss_face4.visibility = View.GONE
        media_prev_kiss_face5.visibility = View.GONE
        media_prev_kiss_face6.visibility = View.GONE
        media_prev_kiss_gp2.visibility = View.GONE
    }

    /**
     * 设置亲吻信息
     * @param index 位置
     */
    private fun setKissInfo(index: Int) {
        hideAllKissView()
        // The request is asynchronous. Avatars appear only when the reply arrives, and only if it
        // carries a non-empty list.
        SetInfoModel.getKissUser(activity, data[index].id, 0, object : JsonCallback<BaseEntry<KissListEntry>>() {
            override fun onSuccess(response: Response<BaseEntry<KissListEntry>>?) {
                if (response!!.isSuccessful) {
                    // A missing infor, a missing kisslist or an empty list returns early, leaving
                    // every avatar hidden.
                    val list = response.body().infor?.kisslist
                    if (list == null || list.isEmpty()) return


                    // Own media uses the second group and slots 4–6; other people's media uses
                    // slots 1–3. Both captions get the same text so whichever layout is showing
                    // has it. For example, five kisses led by nick A read "A等5人…".
                    if (isMineMedia) media_prev_kiss_gp2.visibility = View.VISIBLE
                    media_prev_kiss_txt.setText(list[0].nick + "等" + list.size + "人觉得TA上传的照片很棒并给了一个亲吻")
                    media_prev_kiss_txt2.setText(list[0].nick + "等" + list.size + "人觉得TA上传的照片很棒并给了一个亲吻")

                    // Only the first three entries get an avatar, since later indices match no
                    // branch. They still count toward list.size in the caption.
                    list.forEachIndexed { index, recent ->
                        when (index) {
                            0 -> {
                                if (isMineMedia) {
                                    media_prev_kiss_face4.visibility = View.VISIBLE
                                    // The avatar URL is API.PIC_PREFIX joined with the entry's
                                    // face path.
                                    Glide.with(mContext)
                                            .load(API.PIC_PREFIX + recent.face)
                                            .into(media_prev_kiss_face4)
                                } else {
                                    media_prev_kiss_face1.visibility = View.VISIBLE
                                    Glide.with(mContext)
                                            .load(API.PIC_PREFIX + recent.face)
                                            .into(media_prev_kiss_face1)

                                }
                            }
                            1 -> {
                                if (isMineMedia) {
                                    media_prev_kiss_face5.visibility = View.VISIBLE

                                    Glide.with(mContext)
                                            .load(API.PIC_PREFIX + recent.face)
                                            .into(media_prev_kiss_face5)
                                } else {
                                    media_prev_kiss_face2.visibility = View.VISIBLE
                                    Glide.with(mContext)
                                            .load(API.PIC_PREFIX + recent.face)
                                            .into(media_prev_kiss_face2)
                                }
                            }
                            2 -> {
                                if (isMineMedia) {
                                    media_prev_kiss_face6.visibility = View.VISIBLE

                                    Glide.with(mContext)
                                            .load(API.PIC_PREFIX + recent.face)
                                            .into(media_prev_kiss_face6)
                                } else {
                                    media_prev_kiss_face3.visibility = View.VISIBLE
                                    Glide.with(mContext)
                                            .load(API.PIC_PREFIX + recent.face)
                                            .into(media_prev_kiss_face3)
                                }
                            }
                        }
                    }

                }
            }
        })
    }


    /**
     * 删除媒体
     * @param ids 需要删除的id
     */
    private fun delMedia(ids: String) {
        // ids holds one id from single delete or a comma-joined list from batch delete.
        SetInfoModel.delMedia(activity, ids, object : JsonCallback<BaseEntry<UserEntry>>() {
            override fun onSuccess(response: Response<BaseEntry<UserEntry>>?) {
                if (response!!.isSuccessful) {
                    // The server's msg is shown whatever stat says.
                    TipsUtil.showToast(mContext, response.body().msg!!)
                    // On "ok", the returned userinfor replaces the cached copies in loginEntry and
                    // userEntry, and other screens are told via RefreshInfoEvent. The screen
                    // closes only if local removals have already emptied data.
                    if (response.body().stat == "ok") {
                        application.loginEntry?.userinfor = response.body().userinfor
                        application.userEntry = response.body().userinfor
                        EventBus.getDefault().post(RefreshInfoEvent())
                        if (data.size == 0) {
                            finish()
                        }
                    }
                }
            }
        })
    }


    /**
     * The title is recalculated only in single mode because the grid shows a fixed title. For
     * example, deleting from 5 entries while on page index 1 gives "2/4", and with one entry left
     * the title is cleared.
     */
    private fun notifyDataChanged() {
        simpleAdapter.notifyDataSetChanged()
        multAdapter.notifyDataSetChanged()
        if (prevModel == MODEL_SIMPLE) {
            val index = media_prev_vp.currentItem
            media_prev_title.setText(if (data.size == 1) "" else ((index + 1).toString() + "/" + data.size))
        }
    }

    /**
     * Slides the batch bar from 110dp below its place up to 0 over 300ms. It is made visible at
     * animation start so it can be seen while it moves.
     */
    private fun showMulDelView() {

        val translate = ScreenUtil.dip2px(mContext, 110).toFloat()
        val animator = ObjectAnimator.ofFloat(media_prev_del_gp, "translationY", translate, 0f)
        animator.duration = 300
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {

            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {
                media_prev_del_gp.visibility = View.VISIBLE
            }

        })
        animator.start()
    }

    /**
     * Runs the reverse slide. The bar is set to GONE only when the animation ends, so it stays
     * visible while sliding out.
     */
    private fun hideMulDelView() {

        val translate = ScreenUtil.dip2px(mContext, 110).toFloat()
        val animator = ObjectAnimator.ofFloat(media_prev_del_gp, "translationY", 0f, translate)
        animator.duration = 300
        animator.addListener(object : Animator.AnimatorListener {

            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                media_prev_del_gp.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }
        })
        animator.start()
    }

}
