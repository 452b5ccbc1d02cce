/*
 * Call screen driven by intent extras. start chooses video or voice wording, and invoke equal to
 * received marks the callee, who gets an accept button. The caller instead builds a system bcall
 * message and posts it as a SocketMsgEvent.
 */
package com.bravotix.benben.ui.chat

import android.view.View
import android.widget.TextView
import com.bravotix.benben.QzApplication
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.contract.ChatAvContract
import com.bravotix.benben.event.SocketMsgEvent
import com.bravotix.benben.presenter.ChatAvPresenter
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * 语音/视频通话：发起方发送 bcall 呼叫，接收方可接听或挂断
 * (只到 socket 信令为止; 音视频的采集与传输要在真机上, 这里没有)
 */
class ChatAVActivity : BaseActivity(), ChatAvContract.View {
    val presenter = ChatAvPresenter()

    override fun getLayoutId(): Int = R.layout.activity_chat_av

    override fun initView() {
        presenter.attachView(this)
    }

    override fun initData() {
        // Any start value other than video is shown as a voice call.
        val media = if (intent.getStringExtra("start") == "video") "视频" else "语音"
        val received = intent.getStringExtra("invoke") == "received"
        findViewById<TextView>(R.id.chat_av_state).text = if (received) "邀请你${media}通话" else "正在等待对方接听${media}通话…"
        findViewById<View>(R.id.chat_av_accept).visibility = if (received) View.VISIBLE else View.GONE
        if (!received) {
            // The caller takes the app's pending msgUUID as this message's id and resets it to "0"
            // at once, so a later reader finds "0" instead of this id.
            val id = QzApplication.get().msgUUID
            QzApplication.get().msgUUID = "0"
            presenter.getId(this)
            val msg = JSONObject().put("type", "system").put("act", "bcall").put("media", intent.getStringExtra("start"))
                .put("from", intent.getStringExtra("from")).put("to", intent.getStringExtra("to"))
                .put("id", id).put("created", System.currentTimeMillis())
            // Sent only through EventBus. A subscriber such as the socket service's onSocketMsg
            // sends the JSON text, and with no subscriber registered nothing goes out.
            EventBus.getDefault().post(SocketMsgEvent(msg.toString()))
        }
    }

    override fun initEvent() {
        findViewById<View>(R.id.chat_av_hangup).setOnClickListener { finish() }
        // Accepting changes only this screen: the button hides and the state text changes. Hang-up
        // finishes the activity in both roles.
        findViewById<View>(R.id.chat_av_accept).setOnClickListener {
            it.visibility = View.GONE
            findViewById<TextView>(R.id.chat_av_state).text = "通话中"
        }
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }
}
