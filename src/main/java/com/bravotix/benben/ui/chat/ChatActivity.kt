/*
 * One-to-one chat screen. The adapter's ChatMultiEntry<ChatEntry> rows are filled by the presenter
 * through refreshItem and addItem, by onNewMsg, and by pull-to-refresh, which pages older history
 * straight from ChatDBManager. Outgoing frames, including resends, pass through sendSocketMessage
 * using the IWebSocket obtained by binding WebSocketService. Media rows trigger uploads,
 * compression and downloads through adapter callbacks, and busy keeps each of these from starting
 * twice. Long press opens multi-select, whose chosen rows are deleted from the database and the
 * list together.
 */
package com.bravotix.benben.ui.chat

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.PictureSelector
import com.mabeijianxi.jianxiexpression.ExpressionGridFragment
import com.bravotix.benben.QzApplication
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.contract.ChatContract
import com.bravotix.benben.entry.AiEntry
import com.bravotix.benben.entry.ChatMultiEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.greendao.entry.ChatEntry
import com.bravotix.benben.greendao.entry.MainInfoBean
import com.bravotix.benben.greendao.utils.ChatDBManager
import com.bravotix.benben.presenter.ChatPresenter
import com.bravotix.benben.socket.AbsBaseWebSocketService
import com.bravotix.benben.socket.IWebSocket
import com.bravotix.benben.socket.WebSocketService
import com.bravotix.benben.socket.event.NewMsgEvent
import com.bravotix.benben.ui.main.ExoPlayerActivity
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.utils.mp3.RecorderListener
import com.bravotix.benben.widget.keyboard.EmojiEmoticonsKeyBoard
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 一对一聊天
 */
class ChatActivity : BaseActivity(), ChatContract.View,
    ExpressionGridFragment.ExpressionClickListener,
    ExpressionGridFragment.ExpressionDeleteClickListener,
    ExpressionGridFragment.ExpressionaddRecentListener {

    val presenter = ChatPresenter()
    var adapter: ChatAdapter? = null
    lateinit var delDlg: Dialog
    lateinit var keyboard: EmojiEmoticonsKeyBoard
    lateinit var recyclerView: RecyclerView
    /**
     * Null until the bind completes and again after the service disconnects; sendSocketMessage
     * then reports failure instead of sending.
     */
    private var webSocket: IWebSocket? = null
    /**
     * Keys of work already started: "up"+msgId for uploads, "zip"+msgId for compression and
     * "dl"+url for downloads. add returns false for a present key, so each job starts once. Only a
     * resend of a non-text message removes its "up" key.
     */
    private val busy = HashSet<String>()
    /**
     * Pending custom answer as {question index, adapter position}. While it holds -1, the lookup
     * in onActivityResult finds nothing.
     */
    private var qsPosition = intArrayOf(-1, -1)

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // socketOf gives null for a binder that is not the service's LocalBinder.
            webSocket = AbsBaseWebSocketService.socketOf(service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            webSocket = null
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_chat

    override fun initView() {
        keyboard = findViewById(R.id.chat_keyboard)
        recyclerView = findViewById(R.id.chat_ry)
        adapter = ChatAdapter(this, ArrayList())
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        recyclerView.adapter = adapter
        delDlg = AlertDialog.Builder(mContext).setMessage("删除选中的消息？")
            .setPositiveButton("删除") { _, _ -> deleteSelected() }
            .setNegativeButton("取消") { _, _ -> setMultSelectModel(false) }.create()
        // The AI panel is on unless the openai preference has been stored as false.
        keyboard.setOpenAi(getSharedPreferences("permissionAgreement", MODE_PRIVATE).getBoolean("openai", true))
        // BIND_AUTO_CREATE creates the service if it is not running; the binding is released in
        // onDestroy.
        bindService(Intent(this, WebSocketService::class.java), conn, BIND_AUTO_CREATE)
    }

    override fun initData() {
        // The view is attached before the extras are read, so view callbacks made during
        // presenter.initData reach this activity.
        presenter.attachView(this)
        readExtras(intent)
        presenter.initData(this)
    }

    private fun readExtras(intent: Intent) {
        // Absent extras leave mainInfoBean and userEntry null and from empty.
        presenter.mainInfoBean = intent.getSerializableExtra("bean") as MainInfoBean?
        presenter.userEntry = intent.getSerializableExtra("user") as UserEntry?
        presenter.from = intent.getStringExtra("from") ?: ""
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readExtras(intent)
        // A new Intent switches the conversation: extras are reread and the old rows cleared
        // before the presenter loads the new ones.
        adapter!!.setNewData(ArrayList())
        presenter.onNewIntent(this)
    }

    override fun initEvent() {
        findViewById<View>(R.id.chat_back).setOnClickListener { finish() }
        findViewById<View>(R.id.chat_more).setOnClickListener { showMore() }
        findViewById<View>(R.id.chat_mult_del).setOnClickListener { delDlg.show() }
        findViewById<View>(R.id.chat_mult_cancel).setOnClickListener { setMultSelectModel(false) }
        findViewById<SmartRefreshLayout>(R.id.chat_refresh).setOnRefreshListener {
            // The offset is the number of rows already shown, so with 20 on screen the query
            // returns the 21st to 40th newest. myid!! throws if the presenter has no user id, and
            // the refresh ends even when nothing was found.
            val list = ChatDBManager.getInstance(mContext).queryUserList(presenter.uid, getAdapterDataSize(), presenter.myid!!)
            if (list != null && list.isNotEmpty()) prepend(presenter.getData(mContext, list, false))
            it.finishRefresh()
        }
        keyboard.setOnFuncClickListener(object : EmojiEmoticonsKeyBoard.OnFuncClickListener {
            override fun onSendClick(text: String) {
                // Empty input sends nothing.
                if (text.isNotEmpty()) presenter.sendTxt(this@ChatActivity, text, "", true)
            }

            override fun onAddClick(view: View) {
                // All three pickers report back under REQUEST_MEDIA.
                AlertDialog.Builder(mContext).setItems(arrayOf("相册", "拍照", "录像")) { _, which ->
                    when (which) {
                        0 -> presenter.openGallery(this@ChatActivity, REQUEST_MEDIA)
                        1 -> presenter.takePhoto(this@ChatActivity, REQUEST_MEDIA)
                        else -> presenter.recordVideo(this@ChatActivity, REQUEST_MEDIA)
                    }
                }.show()
            }

            override fun onSendAiMedia(entry: AiEntry) {
                // Only the types pic and video are sent; any other type does nothing.
                if (entry.type == "pic") presenter.addAiImg(mContext, entry.pic) else if (entry.type == "video") presenter.addAiVideo(mContext, entry.pic, entry.video)
            }

            override fun onAiMediaShow(entry: AiEntry) {
                if (entry.type == "pic") {
                    // The preview returns its image under img with REQUEST_AI_IMG.
                    startActivityForResult(Intent(mContext, AiImagePreActivity::class.java).putExtra("img", entry.pic), REQUEST_AI_IMG)
                } else if (entry.type == "video") {
                    startActivity(Intent(mContext, ExoPlayerActivity::class.java).putExtra("data", entry.video))
                }
            }
        })
        keyboard.setAiClickListener { presenter.showAi(this) }
        keyboard.setRecorderListener(object : RecorderListener {
            override fun onRecorderStart() {}
            override fun onShowVoice() {}
            override fun onShoCancle() {}
            override fun onHideVoiceGp() {}
            override fun onRecording(timeVoice: Double) {}
            override fun onStop(url: String, time: Double) {
                // The recorded length is truncated to a whole number, so 3.8 becomes 3.
                val entry = presenter.createChatEntry(url, time.toInt(), presenter.myid!!.toLong(), presenter.uid, presenter.myface ?: "")
                // insertUser returns false for a msgId already stored for this user, so a
                // duplicate is neither shown nor recorded as the last message.
                if (ChatDBManager.getInstance(mContext).insertUser(entry)) {
                    presenter.refreshMainInfoBeanLastMsg(this@ChatActivity, entry)
                    addItem(ChatMultiEntry(111, entry))
                    smoothScrollBottom()
                }
            }
        })
        val ap = adapter!!
        ap.listerner = object : ChatAdapter.OnChactApListerner {
            override fun showUpFileProgress(type: String, pTv: TextView?, bean: ChatEntry, position: Int) {
                // At most one upload starts per message until a resend clears its key.
                if (!busy.add("up" + bean.msgId)) return
                if (type == "bvideo") {
                    // For bvideo, the text before "&&" in extra is uploaded alongside content, so
                    // extra "p.jpg&&x" sends content and p.jpg.
                    val poster = bean.extra.split("&&")[0]
                    presenter.uploadVideoMedia(type, this@ChatActivity, "", arrayListOf(bean.content, poster), pTv, bean, position)
                } else {
                    presenter.uploadPicOrAudioMedia(type, this@ChatActivity, "", arrayListOf(bean.content), pTv, bean, position)
                }
            }

            override fun compressAndShowBar(v: View, inputP: String, outputP: String, bean: ChatEntry, position: Int) {
                if (busy.add("zip" + bean.msgId)) presenter.compressVideo(v, inputP, outputP, bean, position)
            }

            override fun onReSend(bean: ChatEntry): Boolean {
                // Text and hint messages are rebuilt and sent again over the socket; the return
                // value says whether the socket took the frame.
                if (bean.type == "btxt" || bean.type == "bhint") {
                    return sendSocketMessage(presenter.getSendMsg(bean.type, bean.msgId, bean.from.toString(), bean.to.toString(), bean.content, bean.extra ?: ""))
                }
                // Other types are not sent here. Removing the "up" key lets the next
                // showUpFileProgress upload again, and msgStat becomes 2 before the list redraws.
                busy.remove("up" + bean.msgId)
                bean.msgStat = 2
                ap.notifyDataSetChanged()
                return false
            }

            override fun onFileDownload(content: String, bean: ChatEntry) {
                // The file name is the URL's last path segment, so ".../voice/a.mp3" is saved as
                // "a.mp3"; only one download starts per URL.
                if (busy.add("dl" + content)) presenter.downloadFile(mContext, content, content.substringAfterLast('/'), content, bean)
            }
        }
        // ChatQsView reports the adapter position first, then the question index
        ap.onCustomAnswerClickListener = { adapterPosition, qsIndex, _ ->
            qsPosition = intArrayOf(qsIndex, adapterPosition)
            startActivityForResult(Intent(mContext, EmptyKeyboardActivity::class.java), REQUEST_ANSWER)
        }
        ap.onReplyQsClickListener = { presenter.replyQs(this, it) }
        ap.onRefusQsClickListener = { presenter.refuseQs(this, it) }
        ap.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.adapter_chat_head) {
                presenter.toOtherActivity(this, ap.data[position].bean.from)
            } else if (view.id == R.id.adapter_chat_multselect) {
                // Selection keys are adapter positions including header rows, stored as strings,
                // so with one header, data row 3 is key "4". A second tap removes the key.
                val key = (position + ap.headerLayoutCount).toString()
                if (!ap.multSelectList.remove(key)) ap.multSelectList.add(key)
                ap.notifyItemChanged(position + ap.headerLayoutCount)
            }
        }
        ap.setOnItemChildLongClickListener { _, _, position ->
            val selectListener = ChatSelectTextListener(this, position)
            val bean = ap.data[position].bean
            // Copy is offered only for btxt rows, where it is the third item.
            AlertDialog.Builder(mContext).setItems(if (bean.type == "btxt") arrayOf("多选", "删除", "复制") else arrayOf("多选", "删除")) { _, which ->
                when (which) {
                    0 -> selectListener.onMultSelectClick(null)
                    1 -> selectListener.onDelClick()
                    else -> {
                        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("benben", bean.content))
                        TipsUtil.showToast(mContext, "复制成功")
                    }
                }
            }.show()
            // Returning true consumes the long press.
            true
        }
    }

    private fun showMore() {
        // The item order must match the indices in the when below.
        val items = arrayOf("查看资料", "语音通话", "视频通话", "移出最爱", "拉黑", "举报并拉黑")
        AlertDialog.Builder(mContext).setItems(items) { _, which ->
            when (which) {
                0 -> presenter.toOtherActivity(this, presenter.uid)
                1 -> presenter.audioChat(mContext)
                2 -> presenter.videoChat(mContext)
                3 -> presenter.removeLove(this)
                4 -> presenter.addBlack(this)
                else -> presenter.addBlackAndReport(this, "举报")
            }
        }.show()
    }

    private fun deleteSelected() {
        val ap = adapter!!
        // Turns keys back into data indices and drops any outside the list. Rows are deleted from
        // the highest index down so earlier removals do not shift later ones: rows 2 and 5 go as
        // 5, then 2.
        val positions = ap.multSelectList.map { it.toInt() - ap.headerLayoutCount }.filter { it in ap.data.indices }.sortedDescending()
        for (p in positions) {
            ChatDBManager.getInstance(mContext).deleteUser(ap.data[p].bean)
            ap.remove(p)
        }
        setMultSelectModel(false)
    }

    fun setMultSelectModel(mult: Boolean) {
        val ap = adapter!!
        ap.multModel = mult
        // Leaving the mode clears the selection, so the next multi-select starts empty.
        if (!mult) ap.multSelectList.clear()
        ap.notifyDataSetChanged()
        findViewById<View>(R.id.chat_mult_gp).visibility = if (mult) View.VISIBLE else View.GONE
        // The keyboard is hidden while the delete and cancel bar shows.
        keyboard.visibility = if (mult) View.GONE else View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without data are ignored.
        if (resultCode != RESULT_OK || data == null) return
        when (requestCode) {
            REQUEST_MEDIA -> for (media in PictureSelector.obtainMultipleResult(data)) {
                // Prefers androidQToPath when it is set, otherwise the plain path; the MIME type
                // decides between video and image.
                val path = if (!media.androidQToPath.isNullOrEmpty()) media.androidQToPath else media.path
                if (media.mimeType?.startsWith("video") == true) presenter.addVideo(mContext, path) else presenter.addImg(mContext, path)
            }
            // img!! throws if the preview returns OK without an image.
            REQUEST_AI_IMG -> presenter.addAiImg(mContext, data.getStringExtra("img")!!)
            REQUEST_ANSWER -> {
                val answ = data.getStringExtra("answ") ?: return
                // qsPosition[1] includes header rows, so headerLayoutCount is subtracted to index
                // the data. A stale position or question index returns silently.
                val bean = adapter!!.data.getOrNull(qsPosition[1] - adapter!!.headerLayoutCount)?.bean ?: return
                val qs = bean.qslist?.getOrNull(qsPosition[0]) ?: return
                qs.customAnswer = answ
                qs.selectAnswer = answ
                // The text becomes both the custom and the selected answer and is written to the
                // database before the row redraws at its adapter position.
                ChatDBManager.getInstance(mContext).updateUser(bean)
                adapter!!.notifyItemChanged(qsPosition[1])
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewMsg(event: NewMsgEvent) {
        // The presenter receives the rows already shown and returns only rows to append; an empty
        // result leaves the list and scroll as they are.
        val list = presenter.getNewData(mContext, adapter!!.data)
        if (list.isNotEmpty()) {
            adapter!!.addData(list)
            smoothScrollBottom()
        }
    }

    override fun setMyHead(imgUrl: String?) {
        adapter?.mineheadPic = imgUrl ?: ""
    }

    override fun setOtherFace(imgUrl: String?) {
        adapter?.otherheadPic = imgUrl ?: ""
    }

    override fun refreshItem(isNew: Boolean, newMsg: List<ChatMultiEntry<ChatEntry>>) {
        if (isNew) {
            // isNew replaces the whole list and jumps to the bottom; otherwise rows are placed
            // above the ones shown.
            adapter!!.setNewData(newMsg.toMutableList())
            smoothScrollBottom()
        } else {
            prepend(newMsg)
        }
    }

    private fun prepend(list: List<ChatMultiEntry<ChatEntry>>) {
        // Inserting at index 0 shifts every existing position, so the whole list is redrawn.
        adapter!!.data.addAll(0, list)
        adapter!!.notifyDataSetChanged()
    }

    override fun showNewMsg(size: Int) {
        smoothScrollBottom()
    }

    override fun addItem(entity: ChatMultiEntry<ChatEntry>) {
        // needAnimPosition is the index the new row will take, which is the data size before
        // adding.
        adapter!!.needAnimPosition = adapter!!.data.size
        adapter!!.addData(entity)
    }

    override fun sendSocketMessage(sendMsg: String): Boolean {
        val socket = webSocket
        // Returns false when unbound, not connected or given an empty frame. true means the text
        // went to sendText, which only logs if the socket then refuses it.
        if (socket == null || socket.getConnectStatus() != AbsBaseWebSocketService.STATUS_CONNECTED || TextUtils.isEmpty(sendMsg)) return false
        socket.sendText(sendMsg)
        return true
    }

    override fun showPermissionView(state: Int) {
        permissionDialog.show(state)
    }

    override fun dissPermissionView(state: Boolean) {
        permissionDialog.dismiss()
    }

    override fun showAiMsg(currentAiEntry: AiEntry) {
        keyboard.showAi(currentAiEntry)
    }

    /**
     * Returns 0 before the adapter exists.
     */
    override fun getAdapterDataSize(): Int = adapter?.data?.size ?: 0

    override fun smoothScrollBottom() {
        // itemCount includes header and footer rows, so this jumps to the very last one.
        val n = adapter!!.itemCount
        if (n > 0) recyclerView.scrollToPosition(n - 1)
    }

    override fun finishActivity() {
        finish()
    }

    override fun setBarTitle(remark: String) {
        findViewById<TextView>(R.id.chat_title).text = remark
    }

    override fun notifyAdapterItemChanged(position: Int) {
        adapter?.notifyItemChanged(position)
    }

    override fun expressionClick(expression: String?) {
        keyboard.input(keyboard.edit, expression)
    }

    override fun expressionDeleteClick(view: View?) {
        keyboard.delete(keyboard.edit)
    }

    override fun expressionaddRecent(expression: String?) {
        keyboard.expressionaddRecent(expression)
    }

    override fun onPause() {
        super.onPause()
        keyboard.reset()
    }

    override fun onResume() {
        super.onResume()
        // back from an AI picture or video: the hint panel may hide again
        keyboard.setHideAiDelay(0)
    }

    override fun onDestroy() {
        QzApplication.get().chatUid = -1
        unbindService(conn)
        presenter.detachView()
        super.onDestroy()
    }

    companion object {
        /**
         * Distinct codes let onActivityResult tell the media picker, the AI preview and the answer
         * screen apart.
         */
        const val REQUEST_MEDIA = 0x301
        const val REQUEST_AI_IMG = 0x302
        const val REQUEST_ANSWER = 0x303
    }
}
