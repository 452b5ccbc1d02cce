/*
 * Binds chat entries to rows in a list, choosing one of nine layouts by item type: text or
 * picture, audio and video messages from either side, question requests, answers, and hint rows.
 * convert sets the multi-select icon and, for the six message layouts, the timestamp header and
 * avatar. It then hands off to setData, which picks the per-type binder. The binders read
 * ChatEntry fields, send upload, download, resend and compression work to the host's
 * OnChactApListerner, and report taps through the function-typed callback properties at the
 * bottom. The mutable properties multModel, multSelectList, showEdit, the avatar paths and
 * needAnimPosition are shared by every bind, so a host changes them and then refreshes rows to
 * make them take effect.
 */
package com.bravotix.benben.ui.chat

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.luck.picture.lib.tools.MediaUtils
import com.bravotix.benben.QzApplication
import com.bravotix.benben.R
import com.bravotix.benben.entry.ChatMultiEntry
import com.bravotix.benben.greendao.entry.ChatEntry
import com.bravotix.benben.greendao.utils.ChatDBManager
import com.bravotix.benben.model.API
import com.bravotix.benben.utils.BitmapUtils
import com.bravotix.benben.utils.DateUtils
import com.bravotix.benben.utils.PrevUtils
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.utils.textdraw.TextDrawUtils
import com.bravotix.benben.widget.ChatQsView
import com.bravotix.benben.widget.image.CircleImageDrawable
import com.bravotix.benben.widget.image.CircleImageView
import com.bravotix.benben.widget.ninegridImage.ImageInfo
import com.bravotix.benben.widget.qz.QzTextView
import com.xiao.nicevideoplayer.NiceVideoPlayer
import com.xiao.nicevideoplayer.TxVideoPlayerController
import java.util.ArrayList
import java.util.HashMap

/**
 * Inside the member functions, mContext is not this constructor parameter, which Kotlin only
 * exposes to init blocks and property initializers; there the name resolves to a member inherited
 * from the base adapter.
 */
class ChatAdapter(mContext: Context, data: List<ChatMultiEntry<ChatEntry>>) :
    BaseMultiItemQuickAdapter<ChatMultiEntry<ChatEntry>, BaseViewHolder>(data) {
    /**
     * Kept as a property because the constructor parameter is not visible in methods; used for
     * Glide loads, ChatDBManager and the audio controller.
     */
    var context: Context = mContext
    /**
     * When true, every bound row shows the selection icon, checked or unchecked according to
     * multSelectList.
     */
    var multModel = false

    /**
     * When true, taps on picture bubbles and video covers go to mediaClickListener instead of
     * opening the full-screen preview.
     */
    var showEdit = false
    /**
     * Non-empty paths here take precedence over each entry's own face for the avatar: this one for
     * mine rows (110 to 112), otherheadPic for the rest; both are appended to API.PIC_PREFIX.
     */
    var mineheadPic = ""
    var otherheadPic = ""
    /**
     * Data index, not counting headers, whose next bind plays the add animation. convert resets it
     * to -1 after every bind, so if another row is bound first the value is cleared without
     * animating.
     */
    var needAnimPosition = -1
    /**
     * Holds adapter positions as strings, header offset included, because convert compares them
     * with helper.adapterPosition.toString(); for example "3".
     */
    var multSelectList: ArrayList<String> = ArrayList()

    /**
     * Picture bubble bounds in pixels, filled in init from the screen size.
     */
    private var maxWidth = 0
    private var minWidth = 0
    private var maxHeight = 0

    init {
        // item types: 110/114 text, 111/115 audio, 112/116 video (mine/other), 113 question, 117 answer, 118 hint
        addItemType(110, R.layout.adapter_chat_mine)
        addItemType(114, R.layout.adapter_chat_other)
        addItemType(111, R.layout.adapter_chat_mine_audio)
        addItemType(115, R.layout.adapter_chat_other_audio)
        addItemType(112, R.layout.adapter_chat_mine_video)
        addItemType(116, R.layout.adapter_chat_other_video)
        addItemType(113, R.layout.adapter_chat_question)
        addItemType(117, R.layout.adapter_chat_answer)
        addItemType(118, R.layout.adapter_chat_hint)

        // Integer division runs before the multiply. A 1080 px wide screen gives 1080/12*5 = 450
        // and 1080/24*7 = 315, and a 1920 px tall screen gives a maxHeight of 640; at 1000 px
        // wide, maxWidth is 83*5 = 415.
        maxWidth = ScreenUtil.getDisplayWidthPixels(mContext) / 12 * 5
        minWidth = ScreenUtil.getDisplayWidthPixels(mContext) / 24 * 7
        maxHeight = ScreenUtil.getDisplayHeightPixels(mContext) / 3
    }


    override fun convert(helper: BaseViewHolder, item: ChatMultiEntry<ChatEntry>) {
        // Registered on every bind so that taps on the select icon reach the host's item-child
        // click handler.
        helper.addOnClickListener(R.id.adapter_chat_multselect)
        if (multModel) {
            helper.getView<ImageView>(R.id.adapter_chat_multselect).visibility = View.VISIBLE
            // The checked icon is chosen only when this row's position string is in the list;
            // otherwise it is reset to unchecked, which matters because views are reused.
            if (multSelectList.contains(helper.adapterPosition.toString())) {
                helper.getView<ImageView>(R.id.adapter_chat_multselect)
                    .setImageResource(R.mipmap.login_rule_read)
            }else{
                helper.getView<ImageView>(R.id.adapter_chat_multselect)
                    .setImageResource(R.mipmap.login_rule_unread)
            }

        } else {
            helper.getView<ImageView>(R.id.adapter_chat_multselect).visibility = View.GONE
        }
        // Only the six message layouts get the header and avatar here; the question and answer
        // binders set their own timestamp, and setHint does the same.
        if (item.itemType != 113 && item.itemType != 117 && item.itemType != 118) {
            val view = helper.getView<TextView>(R.id.chat_hint_tv)
            // created is parsed to Long before the emptiness test below, so a non-null created
            // must be numeric; the !! on isShowCreated also needs bean to be non-null.
            val created = item.bean?.created
            val createdTime = created?.toLong()
            var isShowCreated: Boolean = item.bean?.isShowCreated!!
            // The header shows only when the entry asks for it and created is neither empty nor
            // "0".
            if (isShowCreated && !TextUtils.isEmpty(created) && !TextUtils.equals(
                    created,
                    "0"
                )
            ) {

                // Order decides the label: today shows only the time, the same week shows the
                // weekday and time, and only after those fail is the yesterday check made. So a
                // yesterday in the same week shows the weekday form; anything older uses timet.
                if (DateUtils.isToday(created)) {
                    view?.text = DateUtils.timeMinute(created)
                } else if (DateUtils.isSameWeek(created)) {
                    view?.text = DateUtils.getWeek(createdTime) + " " + DateUtils.timeMinute(
                        created
                    )
                } else {
                    if (DateUtils.IsYesterday(createdTime!!))
                        view?.text = "昨天 " + DateUtils.timeMinute(created)
                    else
                        view?.text = DateUtils.timet(created)
                }
                view?.visibility = View.VISIBLE
            } else {
                view?.visibility = View.GONE
            }

            // The entry's own face is the fallback when the adapter-wide avatar path for that side
            // is empty.
            val face = item.bean.face
            val headView = helper.getView<ImageView>(R.id.adapter_chat_head)
            // Types 110, 111 and 112 are the mine layouts; every other type reaching this block is
            // treated as the other side.
            if (item.itemType == 110 || item.itemType == 111 || item.itemType == 112) {
                // When both the adapter path and face are empty, no request is made and the view
                // is left as it is.
                if (mineheadPic.length > 0) {
                    Glide.with(context).load(API.PIC_PREFIX + mineheadPic).into(headView)
                } else if (!TextUtils.isEmpty(face)) {
                    Glide.with(context).load(API.PIC_PREFIX + face).into(headView)
                }
            } else {
                if (otherheadPic.length > 0) {
                    Log.i("chatadap", "----opic:" + otherheadPic)
                    Glide.with(context).load(API.PIC_PREFIX + otherheadPic).into(headView)
                } else if (!TextUtils.isEmpty(face)) {
                    Glide.with(context).load(API.PIC_PREFIX + face).into(headView)
                }

            }
            // Avatar taps go to the host's item-child click handler, the same as the select icon.
            helper.addOnClickListener(R.id.adapter_chat_head)
        }
        // Per-type content is bound after the shared header, avatar and selection state.
        setData(helper, item)
        // needAnimPosition counts data items while adapterPosition includes headers. With one
        // header, a value of 5 matches adapterPosition 6.
        if (needAnimPosition == helper.adapterPosition - headerLayoutCount) {
            val animation: Animation = AnimationUtils.loadAnimation(mContext, R.anim.chat_item_add_anim)
            helper.itemView.animation = animation
        }
        // Cleared unconditionally, so each value set by the host gets at most one bind.
        needAnimPosition = -1
    }


    /**
     * Each branch registers the long-click target of its layout before binding. Text and picture
     * rows register theirs inside setTxtData, and hint rows register none.
     */
    private fun setData(helper: BaseViewHolder, item: ChatMultiEntry<ChatEntry>) {
        when (item.itemType) {
            110, 114 -> {
                setTxtData(helper, item)
            }

            111, 115 -> {
                helper.addOnLongClickListener(R.id.center)
                setAudioData(helper, item)
            }

            112, 116 -> {
                helper.addOnLongClickListener(R.id.ap_chat_album)
                setVideoData(helper, item)
            }
            113 -> {
                helper.addOnLongClickListener(R.id.center)
                setQuestionData(helper, item)
            }
            117 -> {
                helper.addOnLongClickListener(R.id.center)
                setAnswer(helper, item)
            }
            118 -> setHint(helper, item)
        }
    }

    /**
     * Uses the same timestamp rules as convert, then shows the entry content as the hint text.
     */
    private fun setHint(helper: BaseViewHolder, item: ChatMultiEntry<ChatEntry>) {
        val view = helper.getView<TextView>(R.id.chat_hint_tv)
        val created = item.bean?.created
        val createdTime = created?.toLong()
        var isShowCreated: Boolean = item.bean?.isShowCreated!!
        if (isShowCreated && !TextUtils.isEmpty(created) && !TextUtils.equals(
                created,
                "0"
            )
        ) {

            if (DateUtils.isToday(created)) {
                view?.text = DateUtils.timeMinute(created)
            } else if (DateUtils.isSameWeek(created)) {
                view?.text = DateUtils.getWeek(createdTime) + " " + DateUtils.timeMinute(
                    created
                )
            } else {
                if (DateUtils.IsYesterday(createdTime!!))
                    view?.text = "昨天 " + DateUtils.timeMinute(created)
                else
                    view?.text = DateUtils.timet(created)
            }
            view?.visibility = View.VISIBLE
        } else {
            view?.visibility = View.GONE
        }
        helper.setText(R.id.adapter_chat_hint,item.bean.content)
    }

    /**
     * Binds both "btxt" text and "bpic" picture entries into the text layouts. For any other type
     * value neither branch at the end runs, and the content views keep their previous visibility.
     */
    private fun setTxtData(helper: BaseViewHolder, item: ChatMultiEntry<ChatEntry>) {
        val msgStat = item.bean.msgStat
        val contentImg = helper.getView<ImageView>(R.id.adapter_chat_cImg)
        val ununitedView =
            helper.getView<ImageView>(R.id.adapter_chat_ununited)
        val client_Center =
            helper.getView<RelativeLayout>(R.id.center)
        val content = item.bean.content
        val extra = item.bean.extra
        val type = item.bean.type

        // The think block is shown only when thinkTxt is non-empty, and otherwise it is hidden, so
        // reused views do not keep an old block.
        val thinkUserNick= item.bean.thinkUserNick
        val thinkUserFace= item.bean.thinkUserFace
        val thinkTxt= item.bean.thinkTxt
        if(thinkTxt!=null&& thinkTxt.length>0){
            var thinkContent=""
            if(thinkUserNick!=null&&thinkUserNick.length>0){
                // Joined with a full-width colon, for example nick "A" and text "hi" become
                // "A：hi".
                thinkContent="$thinkUserNick：$thinkTxt"
            }else{
                thinkContent="$thinkTxt"
            }
            helper.itemView.findViewById<FrameLayout>(R.id.adapter_chat_think_gp).visibility=View.VISIBLE
            helper.itemView.findViewById<QzTextView>(R.id.adapter_chat_think_txt).text=thinkContent
            if(thinkUserFace!=null&&thinkUserFace.length>0){
                // thinkUserFace is loaded as given, without API.PIC_PREFIX. When the image is
                // ready it is turned into a circular drawable and drawn into the think text
                // through TextDrawUtils.
                Glide.with(mContext).load(thinkUserFace).listener(object :RequestListener<Drawable>{
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide carry on with its default failure handling
                        // for the target.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        if (resource != null) {
                            //将Drawable转成Bitmap
                            val icon = BitmapUtils.drawableToBitamp(resource)
                            //转换成圆形
                            val bitmapDrawable = CircleImageDrawable(icon)
                            //设置text文字中图片
                            TextDrawUtils.setDrawableText(
                                mContext,
                                helper.itemView.findViewById<QzTextView>(R.id.adapter_chat_think_txt),
                                thinkContent, bitmapDrawable
                            )
                        }
                        // Returning false lets Glide also set the loaded drawable into
                        // ap_chat_lhead after the text has been updated.
                        return false
                    }

                }).into(helper.itemView.findViewById<CircleImageView>(R.id.ap_chat_lhead))

            }
        }else{
            helper.itemView.findViewById<FrameLayout>(R.id.adapter_chat_think_gp).visibility=View.GONE
        }
        Log.i("chatadap", "---" + helper.adapterPosition + "----" + content)
        // Hidden first so a reused view does not keep the marker when msgStat is none of 0, 1 or
        // 2.
        ununitedView.visibility = View.GONE
        // msgStat 0 hides the marker, 1 shows it, and 2 asks the host to show upload progress with
        // no progress TextView; type must be non-null for that call.
        when (msgStat) {
            0 -> {
                ununitedView.visibility = View.GONE
            }
            1 -> {
                ununitedView.visibility = View.VISIBLE

            }
            2 -> {
                listerner?.showUpFileProgress(item.bean.type!!, null, item.bean, helper.adapterPosition)
            }
        }
        // Tapping the marker sends pictures back through showUpFileProgress. Any other type calls
        // onReSend, and a true result marks the entry sent (msgStat 0), saves it through
        // ChatDBManager and hides the marker.
        ununitedView.setOnClickListener {
            if (listerner != null) {
                if (item.bean.type!! == "pic") {
                    listerner?.showUpFileProgress(item.bean.type!!, null, item.bean, helper.adapterPosition)
                } else {
                    var reSent: Boolean? = listerner?.onReSend(item.bean)
                    if (reSent!!) {
                        item.bean.msgStat = 0
                        ChatDBManager.getInstance(context).updateUser(item.bean)
                        ununitedView.visibility = View.GONE
                    }
                }
            }
        }
        // Text entries hide the picture view and show the text bubble.
        if (type == "btxt") {
            contentImg.visibility = View.GONE
            client_Center.visibility = View.VISIBLE

            // A non-empty extra without "</txt>" takes this branch. It triggers a download only if
            // it contains API.PIC_PREFIX, and in either case the content text is not set here.
            if (extra != null && extra.length > 0 && !extra.contains("</txt>")) {
                if (extra.contains(API.PIC_PREFIX)) {
                    if (listerner != null) {
                        listerner?.onFileDownload(extra, item.bean)
                    }
                }
            } else {
                if (!TextUtils.isEmpty(content)) {
                    helper.setText(R.id.adapter_chat_content, content)
                    // Long-press on the text is reported to the host only when there is text to
                    // show.
                    helper.addOnLongClickListener(R.id.adapter_chat_content)
                }
            }
        } else if (type == "bpic") {
            Log.i("contentImg", " gpic")
            val picSize = item.bean.extra
            val mark = item.bean.created

            contentImg.visibility = View.VISIBLE
            client_Center.visibility = View.GONE

            Log.i("contentImg", " gpic-- $content")
            // Taps open the preview of all pictures unless showEdit is on, in which case the
            // position and view go to mediaClickListener.
            contentImg.setOnClickListener { v ->
                Log.i("contentImg", " click--")
                if (!showEdit) {
                    setImageClick(v, content, mark)
                } else {
                    if (mediaClickListener != null) {
                        mediaClickListener?.let { it(helper.adapterPosition, v) }
                    }
                }

            }
            // content must be non-null for pictures. Remote URLs with either prefix are also
            // handed to onFileDownload, while the bubble below still loads content directly.
            if (content!!.contains(API.PIC_PREFIX) || content.contains(API.PIC_PREFIX_AI)) {
                if (listerner != null) {
                    listerner?.onFileDownload(content, item.bean)
                }
            }
            // A "H&&W" extra (stored height first) sizes the bubble. Without one, or with any other part count, it stays a
            // minWidth square; a non-numeric part makes parseInt throw. Example at 1080 px wide
            // (minWidth 315, maxWidth 450): a 400x400 picture falls between the bounds and gets
            // 315x315.
            var w=minWidth
            var h=minWidth
            if (!TextUtils.isEmpty(picSize)) {
                // dropLastWhile removes trailing empty parts, so "300&&" yields one part and the
                // bubble stays square.
                val split = picSize?.split("&&".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                if (split != null && split.size == 2) {
                    var picHeight = Integer.parseInt(split[0])
                    var picWidth = Integer.parseInt(split[1])
                    // isLongImg is called with width first, then height.
                    var isLong = MediaUtils.isLongImg(picWidth, picHeight)
                    // Wider than maxWidth: long images get the full maxWidth by maxHeight box,
                    // portrait ones get minWidth with a scaled height, and landscape ones get
                    // maxWidth. Example with maxWidth 450: a picture 1000 wide and 500 tall gets
                    // 450x225; one 900 wide and 1200 tall with minWidth 315 gets 315x420.
                    if (picWidth > maxWidth) {
                        if(isLong){
                            w=maxWidth
                            h=maxHeight
                        }else{
                            if (picHeight > picWidth) {
                                w = minWidth
                                h = (picHeight * (minWidth / picWidth.toDouble())).toInt()
                            } else{
                                w = maxWidth
                                h = (picHeight * (maxWidth / picWidth.toDouble())).toInt()
                            }
                        }

                    } else if (picWidth < minWidth) {
                        w = minWidth
                        if(isLong){
                            h = maxHeight
                        }else{
                            // This works out to picHeight * minWidth / picWidth. Example: 600x200
                            // with minWidth 315 gives 945, which the cap below cuts to maxHeight.
                            // A picWidth of 0 gives infinity, toInt turns that into
                            // Int.MAX_VALUE, and the cap brings it to maxHeight.
                            var imgRatio = (picHeight / (picWidth / minWidth.toDouble()))
                            h = imgRatio.toInt()
                        }
                    }else{
                        w = minWidth
                        h = minWidth
                    }
                    // The cap applies to every branch, so no bubble is taller than a third of the
                    // screen.
                    if (h > maxHeight) {
                        h = maxHeight
                    }
                }
            }
            // override asks Glide to decode at w by h pixels.
            val options1 = RequestOptions().override(w, h)
            // Any content containing ".gif" anywhere goes to the GIF branch, and so does empty
            // content, because the first test fails.
            if (!TextUtils.isEmpty(content) && !content.contains(".gif")) {
                //普通图片
                Glide.with(context).asBitmap().load(content)
                    .apply(options1)
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Bitmap>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }

                        override fun onResourceReady(
                            resource: Bitmap?,
                            model: Any?,
                            target: Target<Bitmap>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // After a successful load the host gets the image view and row
                            // position; returning false lets Glide still set the bitmap into
                            // contentImg.
                            if (imgLoadEndListener != null) {
                                imgLoadEndListener!!.invoke(contentImg, helper.adapterPosition)
                            }
                            return false
                        }
                    })
                    .into(contentImg)
            } else {
                Glide.with(context).asGif().load(content)
                    .apply(options1)
                    .listener(object : RequestListener<GifDrawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<GifDrawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }

                        override fun onResourceReady(
                            resource: GifDrawable?,
                            model: Any?,
                            target: Target<GifDrawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Same as the bitmap case: notify the host, then let Glide set the
                            // GIF.
                            if (imgLoadEndListener != null) {
                                imgLoadEndListener!!.invoke(contentImg, helper.adapterPosition)
                            }
                            return false
                        }
                    })
                    .into(contentImg)
            }
            // Long-press on the picture is reported to the host.
            helper.addOnLongClickListener(R.id.adapter_chat_cImg)

        }
    }

    /**
     * Builds the preview list from every "bpic" entry in data, in list order, with the same URL as
     * both thumbnail and full image. position is the index among pictures of the last entry
     * matching by URL or by created mark; with no match it stays 0. Example: tapping the second of
     * three pictures gives position 1.
     */
    private fun setImageClick(v: View, currentContent: String?, create: String) {
        val list: MutableList<ImageInfo> = mutableListOf()
        var index = 0
        var position = 0
        for (m in data) {
            if (m.bean.type == "bpic") {
                val url = m.bean.content
                val mark = m.bean.created
                if (currentContent == url || mark == create)
                    position = index
                val imageInfo = ImageInfo()
                imageInfo.bigImageUrl = url
                imageInfo.thumbnailUrl = url
                list.add(imageInfo)
                index++
            }
        }
        Log.i(
            "chatadapter",
            "--------------index:" + index + "--------position:" + position + "--------------data size:" + list.size
        )
        // Opens the preview at the computed index over all the pictures in the chat.
        PrevUtils.onImageItemClick(mContext, v, position, list)
    }

    /**
     * 音频数据处理
     */
    @SuppressLint("CheckResult")
    private fun setAudioData(helper: BaseViewHolder, item: ChatMultiEntry<ChatEntry>) {
        // Audio is played through the NiceVideoPlayer in the layout, set up with content as its
        // source.
        val msgStat = item.bean.msgStat
        val ununitedView =
            helper.getView<ImageView>(R.id.adapter_chat_ununited)
        val mTime = helper.getView<TextView>(R.id.ap_chat_atime)
        val client_Center = helper.getView<FrameLayout>(R.id.center)
        val video_player = helper.getView<NiceVideoPlayer>(R.id.ap_chat_player)
        val content = item.bean.content
        val extra = item.bean.extra

        if (!TextUtils.isEmpty(content)) {
            // The !! is reached only after the emptiness check; remote audio with the picture
            // prefix is also handed to onFileDownload.
            if (content!!.contains(API.PIC_PREFIX)) {
                if (listerner != null) {
                    listerner?.onFileDownload(content, item.bean)
                }
            }
            // setUp runs on every bind, so a reused view is always pointed at this row's audio.
            video_player.setUp(content, null)

        }
        if (!TextUtils.isEmpty(extra)) {
            // extra holds the duration and is shown with a double-quote suffix; for example "12"
            // becomes "12''".
            mTime.text = "$extra''"
        }
        ununitedView.visibility = View.GONE
        // msgStat 0 shows the duration and hides the marker, 1 swaps them, and 2 shows the
        // duration and asks for upload progress only when a listener is set.
        when (msgStat) {
            0 -> {
                ununitedView.visibility = View.GONE
                mTime.visibility = View.VISIBLE
            }
            1 -> {
                mTime.visibility = View.GONE
                ununitedView.visibility = View.VISIBLE
            }
            2 -> {
                if (listerner != null) {
                    mTime.visibility = View.VISIBLE
                    listerner?.showUpFileProgress(item.bean.type!!, null, item.bean, helper.adapterPosition)
                }
            }
        }
        // Unlike pictures, audio retries always go through onReSend; a true result marks the entry
        // sent and saves it.
        ununitedView.setOnClickListener {
            if (listerner != null) {
                var reSent: Boolean? = listerner?.onReSend(item.bean)
                if (reSent!!) {
                    item.bean.msgStat = 0
                    ChatDBManager.getInstance(context).updateUser(item.bean)
                    ununitedView.visibility = View.GONE
                }
            }
        }
        // Toggles on whether the animated play icon is running. Running stops the icon and
        // releases the player, otherwise both are started. The cast needs ap_chat_aimg_play to
        // hold an AnimationDrawable.
        client_Center.setOnClickListener {
            val audio_play = helper.getView<ImageView>(R.id.ap_chat_aimg_play)
            val audioAnimation = audio_play.drawable as AnimationDrawable
            if (audioAnimation.isRunning) {
                helper.setVisible(R.id.ap_chat_aimg_play, false)
                helper.setVisible(R.id.ap_chat_aimg, true)
                audioAnimation.stop()
                video_player.release()
            } else {
                helper.setVisible(R.id.ap_chat_aimg_play, true)
                helper.setVisible(R.id.ap_chat_aimg, false)
                audioAnimation.start()
                video_player.start()
            }
        }
        // A new controller is attached on every bind; when playback ends it restores the static
        // icon and releases the player.
        val controller = TxVideoPlayerController(context)
        helper.getView<NiceVideoPlayer>(R.id.ap_chat_player).setController(controller)
        controller.setOnCompleteListener {
            helper.setVisible(R.id.ap_chat_aimg_play, false)
            helper.setVisible(R.id.ap_chat_aimg, true)
            video_player.release()
        }

    }

    /**
     * 视频数据处理
     */
    private fun setVideoData(helper: BaseViewHolder, item: ChatMultiEntry<ChatEntry>) {
        // extra is expected as cover&&seconds; the cover is loaded into ap_chat_album and also
        // opens the video.
        val msgStat = item.bean.msgStat
        val ununitedView =
            helper.getView<ImageView>(R.id.adapter_chat_ununited)
        val progressBar =
            helper.getView<ProgressBar>(R.id.ap_chat_pBar)
        val center = helper.getView<FrameLayout>(R.id.center)
        val video_time = helper.getView<TextView>(R.id.ap_chat_videotime)
        val headImg = helper.getView<ImageView>(R.id.ap_chat_album)
        val progress = helper.getView<TextView>(R.id.ap_chat_progress)
        val content = item.bean.content
        val extra = item.bean.extra
        // The cover is always decoded at minWidth by maxHeight, whatever its real size.
        var width = minWidth
        var height = maxHeight
        if (!TextUtils.isEmpty(extra)) {
            /**
             * 封面地址&&视频时长
             */
            val split = extra!!.split("&&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // The size check matters because an extra of "&&" splits into two empty parts that
            // dropLastWhile removes, leaving zero.
            if (split != null && split.size != 0) {
                val options1 = RequestOptions().override(width, height)
                val videoImg = split[0]
                Glide.with(context).asBitmap().load(videoImg).apply(options1)
                    .into(headImg)

                // Cover taps are ignored while msgStat is 3; otherwise they open the video preview
                // or, with showEdit on, go to mediaClickListener.
                headImg.setOnClickListener { v ->
                    if (msgStat != 3) {
                        if (!showEdit) {
                            PrevUtils.onVideoItemClick(context, v, content, videoImg)
                        } else {
                            if (mediaClickListener != null) {
                                mediaClickListener?.let {
                                    it(
                                        helper.adapterPosition,
                                        v
                                    )
                                }
                            }
                        }
                    }
                }

                if (split.size == 2) {
                    val strTime = split[1]
                    if (!TextUtils.isEmpty(strTime)) {
                        // The seconds part is parsed with parseInt, so a non-numeric value throws.
                        video_time.text = DateUtils.videoTime(Integer.parseInt(strTime))
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(content)) {
            // Remote videos with either prefix are handed to onFileDownload for a local copy.
            if (content!!.contains(API.PIC_PREFIX) || content!!.contains(API.PIC_PREFIX_AI)) {
                if (listerner != null) {
                    listerner?.onFileDownload(content, item.bean)
                }
            }
        }
        ununitedView.visibility = View.GONE
        // msgStat 2 passes the progress TextView to showUpFileProgress. msgStat 3 reads content as
        // input&&output paths and starts compressAndShowBar with the progress bar, only when both
        // parts are present.
        when (msgStat) {
            0 -> {
                ununitedView.visibility = View.GONE
            }
            1 -> {
                ununitedView.visibility = View.VISIBLE

            }
            2 -> {
                if (listerner != null) {
                    listerner?.showUpFileProgress(item.bean.type!!, progress, item.bean, helper.adapterPosition)
                }
            }
            3 -> {
                if (listerner != null) {
                    val split =
                        content!!.split("&&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (split != null && split.size == 2) {
                        listerner?.compressAndShowBar(progressBar, split[0], split[1], item.bean, helper.adapterPosition)
                    }
                }
            }
        }
        // Marker taps on video rows always go to showUpFileProgress with the progress view, not to
        // onReSend.
        ununitedView.setOnClickListener {
            if (listerner != null) {
                listerner?.showUpFileProgress(item.bean.type!!, progress, item.bean, helper.adapterPosition)
            }
        }
    }

    /**
     * 了解请求数据处理
     */
    @SuppressLint("CheckResult", "ClickableViewAccessibility")
    private fun setQuestionData(helper: BaseViewHolder, item: ChatMultiEntry<ChatEntry>) {
        // The title first counts every question in qslist; it is replaced below if any question
        // already has an answer.
        val ti = helper.getView<TextView>(R.id.adapter_chat_title)
        ti.text = "${item.bean.nick}向你发来了${item.bean.qslist.size}个了解请求"

        val head = helper.getView<CircleImageView>(R.id.adapter_chat_head)
        val qlist = helper.getView<LinearLayout>(R.id.adapter_chat_qlist)
        val reply = helper.itemView.findViewById<QzTextView>(R.id.adapter_chat_reply)
        val refuse = helper.itemView.findViewById<QzTextView>(R.id.adapter_chat_refuse)
        val hasAnswer = helper.itemView.findViewById<QzTextView>(R.id.adapter_chat_hasanswer)
        // Visibility is reset on every bind because a reused view may come from an answered
        // request.
        reply.visibility = View.VISIBLE
        refuse.visibility = View.VISIBLE
        hasAnswer.visibility = View.GONE
        Glide.with(mContext).load(API.PIC_PREFIX + item.bean.face).into(head)
        val qlists = item.bean.qslist
        // Question views are rebuilt from scratch each bind.
        qlist.removeAllViews()
        var anyAnswered = false
        var hasAnserNum = 0
        for (question in qlists) {
            if (question.answer != null && question.answer.length > 0) {
                hasAnserNum++;
                anyAnswered = true
            }
        }
        // Once any question has an answer the row switches to the answered summary, and the reply
        // and refuse buttons are hidden.
        if (anyAnswered) {
            ti.text = "你回答了${item.bean.nick}的${hasAnserNum}个了解请求"
            reply.visibility = View.GONE
            refuse.visibility = View.GONE
            hasAnswer.visibility = View.VISIBLE
        }
        for (i in 0 until qlists.size) {
            val entry = qlists[i]
            // In answered mode only answered questions are listed, numbered by their original
            // position; answers to the 1st and 3rd questions show as 1 and 3.
            if (anyAnswered) {
                if (entry.answer == null || entry.answer.length <= 0) {
                    continue
                }
                val questionView = ChatQsView(mContext)
                questionView.setAnswerData(i + 1, entry.question, entry.answer)
                qlist.addView(questionView)
            } else {
                val questionView = ChatQsView(mContext)
                // select is -1 for no choice, the index within answerlist for a listed choice, or
                // -2 when the choice equals customAnswer. The custom test runs last, so it wins
                // even if the same text is also in answerlist.
                var select = -1
                if (entry.selectAnswer != null) {
                    if (entry.answerlist.contains(entry.selectAnswer)) {
                        select = entry.answerlist.indexOf(entry.selectAnswer)
                    }
                }
                if (entry.selectAnswer != null) {
                    if (entry.customAnswer != null) {
                        if (entry.selectAnswer == entry.customAnswer) {
                            select = -2
                        }
                    }
                }
                questionView.setData(entry.answerlist, entry.customAnswer, entry.question, helper.adapterPosition, i, select)
                // Custom answers are forwarded to the host with the question index, row position
                // and answer index. A listed choice is stored on the entry in memory only and is
                // saved when the user replies.
                questionView.onItemClickListener = { index, adapterPosition, answerIndex, isCustom ->
                    if (isCustom) {
                        if (onCustomAnswerClickListener != null) {
                            onCustomAnswerClickListener?.let { it(index, adapterPosition, answerIndex) }
                        }
                    } else {
                        entry.selectAnswer = entry.answerlist[answerIndex]
                    }
                }
                qlist.addView(questionView)
            }
        }
        // Collects every non-empty selection into a question-to-answer map and copies it into
        // answer. Questions with the same text collapse to the last one in the map, and an empty
        // map shows a toast and changes nothing.
        reply.setOnClickListener {
            val map = HashMap<String, String>()
            for (i in 0 until qlists.size) {
                val entry = qlists[i]
                if (entry.selectAnswer != null && entry.selectAnswer.length > 0) {

                    map.put(entry.question, entry.selectAnswer)
                    entry.answer = entry.selectAnswer
                }
            }
            if (map.size == 0) {
                TipsUtil.showToast(mContext, "请至少回答一项问题")
                return@setOnClickListener
            }
            // Rebinding with answers now set redraws the row in answered mode, before the entry is
            // saved and the map is sent to the host.
            notifyItemChanged(helper.adapterPosition)
            ChatDBManager.getInstance(mContext).updateUser(item.bean)
            if (onReplyQsClickListener != null) {
                onReplyQsClickListener?.let { it(map) }
            }
        }
        // Refusal sends the host a message built from the current user's nick, which must be
        // non-null. It then deletes the entry from the database and removes it from the list by
        // data index, header count subtracted.
        refuse.setOnClickListener {
            if (onRefusQsClickListener != null) {
                onRefusQsClickListener?.let { it("\"${QzApplication.get().userEntry!!.nick}\"拒绝了你的了解请求") }
            }
            ChatDBManager.getInstance(mContext).deleteUser(item.bean)
            remove(helper.adapterPosition - headerLayoutCount)
        }
        // Same timestamp rules as convert; question rows are excluded there and handled here.
        var center_time = helper.getView<TextView>(R.id.chat_hint_tv)
        val created = item.bean?.created
        val createdTime = created?.toLong()
        var isShowCreated: Boolean = item.bean?.isShowCreated!!
        if (isShowCreated && !TextUtils.isEmpty(created) && !TextUtils.equals(
                created,
                "0"
            )
        ) {

            if (DateUtils.isToday(created)) {
                center_time?.text = DateUtils.timeMinute(created)
            } else if (DateUtils.isSameWeek(created)) {
                center_time?.text = DateUtils.getWeek(createdTime) + " " + DateUtils.timeMinute(
                    created
                )
            } else {
                if (DateUtils.IsYesterday(createdTime!!))
                    center_time?.text = "昨天 " + DateUtils.timeMinute(created)
                else
                    center_time?.text = DateUtils.timet(created)
            }
            center_time?.visibility = View.VISIBLE
        } else {
            center_time?.visibility = View.GONE
        }


    }

    /**
     * 回复请求数据处理
     */
    @SuppressLint("CheckResult", "ClickableViewAccessibility")
    private fun setAnswer(helper: BaseViewHolder, item: ChatMultiEntry<ChatEntry>) {
        // The title counts every question, while the list below shows only those with a non-empty
        // answer, numbered by original position.
        val ti = helper.getView<TextView>(R.id.adapter_chat_title)
        ti.text = "${item.bean.nick}回答了你的${item.bean.qslist.size}个了解请求"
        val head = helper.getView<CircleImageView>(R.id.adapter_chat_head)
        val qlist = helper.getView<LinearLayout>(R.id.adapter_chat_qlist)
        Glide.with(mContext).load(API.PIC_PREFIX + item.bean.face).into(head)
        val qlists = item.bean.qslist
        qlist.removeAllViews()
        for (i in 0 until qlists.size) {
            val entry = qlists[i]
            if (entry.answer == null || entry.answer.length <= 0) {
                continue
            }
            val questionView = ChatQsView(mContext)
            questionView.setAnswerData(i + 1, entry.question, entry.answer)
            qlist.addView(questionView)
        }
        // Same timestamp rules as convert.
        var center_time = helper.getView<TextView>(R.id.chat_hint_tv)
        val created = item.bean?.created
        val createdTime = created?.toLong()
        var isShowCreated: Boolean = item.bean?.isShowCreated!!
        if (isShowCreated && !TextUtils.isEmpty(created) && !TextUtils.equals(
                created,
                "0"
            )
        ) {

            if (DateUtils.isToday(created)) {
                center_time?.text = DateUtils.timeMinute(created)
            } else if (DateUtils.isSameWeek(created)) {
                center_time?.text = DateUtils.getWeek(createdTime) + " " + DateUtils.timeMinute(
                    created
                )
            } else {
                if (DateUtils.IsYesterday(createdTime!!))
                    center_time?.text = "昨天 " + DateUtils.timeMinute(created)
                else
                    center_time?.text = DateUtils.timet(created)
            }
            center_time?.visibility = View.VISIBLE
        } else {
            center_time?.visibility = View.GONE
        }

    }

    /**
     * Host bridge for upload progress, compression, resend and download; every call site checks it
     * for null first, so an unset listener just skips that work.
     */
    var listerner: OnChactApListerner? = null
    /**
     * Receives the adapter position and the tapped view for picture and video taps while showEdit
     * is on.
     */
    var mediaClickListener: ((position: Int, view: View) -> Unit)? = null
    /**
     * Called when a custom answer is tapped in a question row, with the question's index, the
     * row's adapter position and the answer index.
     */
    var onCustomAnswerClickListener: ((itemPosition: Int, adapterPosition: Int, answerIndex: Int) -> Unit)? =
        null
    /**
     * Receives the question-to-answer map after a successful reply.
     */
    var onReplyQsClickListener: ((list: HashMap<String, String>) -> Unit)? = null
    /**
     * Receives the refusal text before the question row is deleted.
     */
    var onRefusQsClickListener: ((msg: String) -> Unit)? = null
    /**
     * Called after a picture bubble finishes loading, with the image view and the row's adapter
     * position.
     */
    var imgLoadEndListener: ((view: View, position: Int) -> Unit)? = null


    /**
     * showUpFileProgress is called for msgStat 2 and for marker taps, with a progress TextView
     * only for video rows. compressAndShowBar is used only for video rows with msgStat 3. onReSend
     * must return true for the entry to be marked sent and saved, and onFileDownload receives
     * remote URLs that contain the picture prefixes.
     */
    interface OnChactApListerner {
        fun showUpFileProgress(
            type: String, pTv: TextView?, bean: ChatEntry, position: Int
        )

        fun compressAndShowBar(
            v: View, inputP: String, outputP: String, bean: ChatEntry, position: Int
        )

        fun onReSend(bean: ChatEntry): Boolean

        fun onFileDownload(content: String, bean: ChatEntry)
    }


}
