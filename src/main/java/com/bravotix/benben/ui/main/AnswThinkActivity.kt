/*
 * Shows another user's current think, the status text they have posted, and lets the viewer reply
 * to it with one text message. initData reads the UserEntry from the "entry" extra and fills the
 * title and icon. The send button runs answThink, which stores the reply as a chat entry and posts
 * it as a JSON string on EventBus. It then creates or updates that user's conversation row. The
 * button then hides the keyboard and plays showChat, which closes the screen a few seconds after
 * its animation ends; the second panel opens ChatActivity instead.
 */
package com.bravotix.benben.ui.main

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bravotix.benben.socket.event.NewMsgEvent
import com.bravotix.benben.QzApplication
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.event.SocketMsgEvent
import com.bravotix.benben.greendao.entry.ChatEntry
import com.bravotix.benben.greendao.entry.MainInfoBean
import com.bravotix.benben.greendao.utils.ChatDBManager
import com.bravotix.benben.greendao.utils.MainDBManager
import com.bravotix.benben.model.API
import com.bravotix.benben.model.ChatModel
import com.bravotix.benben.ui.chat.ChatActivity
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.widget.qz.QzEdittext
import com.bravotix.benben.widget.qz.QzTextView
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class AnswThinkActivity : BaseActivity(){
    /**
     * Stays null until initData reads the intent; the click handlers and answThink dereference it
     * with !!, and initData finishes the activity when the extra is missing.
     */
    var user : UserEntry ?= null

    override fun initView() {
        findViewById<FrameLayout>(R.id.answ_think_bg).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.answ_think_send).setOnClickListener {
            // The text is trimmed, so input made only of spaces sends nothing, even though the
            // text watcher already shows the active send icon for it.
            val txt = findViewById<QzEdittext>(R.id.answ_think_edit).text.toString().trim()
            if (txt.isEmpty()){
                return@setOnClickListener
            }
            // The reply is stored and posted before the keyboard is hidden and the closing
            // animation starts.
            answThink(txt)
            ScreenUtil.hideSoftKeyboard(activity)
            showChat()
        }
        val chatTxtBg = findViewById<FrameLayout>(R.id.answ_think_func2)
        chatTxtBg.setOnClickListener {
            val intent = Intent(mContext,ChatActivity::class.java)
            // The same UserEntry is handed on under the "user" key, unlike the "entry" key this
            // screen reads.
            intent.putExtra("user",user!!)
            startActivity(intent)
        }
    }

    private fun answThink(txt : String) {
        //随机msgId
        val uuid = QzApplication.get().msgUUID
        val uid = QzApplication.get().userEntry!!.uid
        val face = QzApplication.get().userEntry!!.face
        QzApplication.get().msgUUID = "0"
        getMsgId(activity)
        val entry = ChatEntry()
        entry.setLayout("")
        entry.setFace(face);
        entry.setCreated(System.currentTimeMillis().toString() + "");
        entry.setFrom(uid.toLong());
        if (!TextUtils.equals(uuid,"0")){
            entry.setMsgId(uuid);
        }else{
            entry.setMsgId(System.currentTimeMillis().toString() + "");//随机id
        }
        entry.setChatId(user!!.uid.toLong()); //谁和我的聊天id
        entry.setTo(user!!.uid.toLong()); //发送给谁
        entry.setUserId(uid.toLong()); //聊天记录的拥有者
        entry.setMsgRead(true);
        // Picks the think being answered: a non-empty currentThink wins, otherwise a non-empty
        // think.think, otherwise "". For example, currentThink "" and think.think "tired" give
        // "tired".
        var thinkTxt = ""
        if (user!!.currentThink != null && user!!.currentThink!!.length > 0) {
            thinkTxt = user!!.currentThink!!
        } else if (user!!.think != null) {
            if (user!!.think!!.think!!.length > 0){
                thinkTxt = user!!.think!!.think!!;
            }
        }
        // With a uid of 0 nothing is stored, posted or listed, although the stored message id has
        // already been reset and a new one requested.
        if (uid != 0){
            entry.setType("btxt");
            entry.setContent(txt);
            entry.setThinkTxt(thinkTxt);
            entry.setThinkUserFace(API.PIC_PREFIX + user!!.face);
            entry.setThinkUserNick(user!!.nick);
            // The insert result is only logged; the socket message is built whatever it returns.
            val inserted = ChatDBManager.getInstance(activity).insertUser(entry);
            Log.i("answThink", "-----------------${inserted}");

            // The socket payload carries the stored entry's id. Its timestamps are taken
            // again inside getSendMsg, so they differ slightly from entry.created.
            val msg = getSendMsg("btxt",entry.msgId,uid,user!!.uid,txt,thinkTxt,API.PIC_PREFIX + user!!.face,user!!.nick!!);
            // The JSON string goes to SocketMsgEvent subscribers, carrying the same msgId as the
            // stored entry.
            EventBus.getDefault().post(SocketMsgEvent(msg));

            val dbManager = MainDBManager.getInstance(mContext);
            // Conversation rows are looked up by the other user's uid as a string; a missing row
            // is built from the profile fields, an existing one only gets its message, think
            // fields and times refreshed.
            val mainInfoBean = dbManager.queryMainUser(user!!.uid.toString() + "");
            if (mainInfoBean == null) {
                var info = MainInfoBean();
                info.setUid(user!!.uid.toLong());
                info.setSex(user!!.sex);
                info.setNick(user!!.nick);
                info.setBirth(user!!.birth);
                info.setHeight(user!!.height);
                info.setXz(user!!.constellation);
                info.setFace(user!!.face);
                // Rows created from a think reply are marked "temporal".
                info.setType("temporal");
                info.setCreated(System.currentTimeMillis());
                info.setUserId(application.userEntry!!.uid.toLong());
                info.setMsg(txt);
                info.setThinkTxt(thinkTxt);
                info.setThinkUserFace(API.PIC_PREFIX + user!!.face);
                info.setThinkUserNick(user!!.nick);
                info.setHasThink(true);
                info.setMsg(txt);
                info.setNewMsgTime(System.currentTimeMillis());
                MainDBManager.getInstance(mContext).insertUser(info);
            } else {
                mainInfoBean.setMsg(txt);
                mainInfoBean.setThinkTxt(thinkTxt);
                mainInfoBean.setThinkUserFace(API.PIC_PREFIX + user!!.face);
                mainInfoBean.setThinkUserNick(user!!.nick);
                mainInfoBean.setHasThink(true);
                mainInfoBean.setCreated(System.currentTimeMillis());
                mainInfoBean.setMsg(txt);
                mainInfoBean.setNewMsgTime(System.currentTimeMillis());
                MainDBManager.getInstance(mContext).updateUser(mainInfoBean);
            }
            // Posted only after the conversation row is written, so subscribers see the new
            // message.
            EventBus.getDefault().post(NewMsgEvent());
        }
    }

    /**
     * Builds the private message: type, act, range, from, to and id at the top level, then a data
     * object with created and expire both set to now, empty layout and extra, and the content
     * wrapped in txt tags, so "hi" becomes "<txt>hi</txt>". The think object is placed at the top
     * level, beside data rather than inside it.
     */
    private fun getSendMsg(act: String, msgId: String, from: Int, to: Int, content: String, thinkTxt: String, thinkFac: String, thinkNick: String): String {
        var msg = JSONObject()
        msg.put("type", "message");
        msg.put("act", act);
        msg.put("created", System.currentTimeMillis());
        msg.put("range", "private");
        msg.put("from", from);
        msg.put("to", to);
        msg.put("id", msgId);
        val data = JSONObject();
        data.put("created", System.currentTimeMillis());
        data.put("expire", System.currentTimeMillis());
        data.put("layout", "");
        data.put("extra", "");
        val think = JSONObject();
        think.put("txt", thinkTxt);
        think.put("user_face", thinkFac);
        think.put("nick", thinkNick);
        msg.put("think", think);
        data.put("content", "<txt>" + content + "</txt>");
        msg.put("data", data);
        Log.i("answpre", "data: ${msg}");
        return msg.toString();
    }

    /**
     * Returns nothing; answThink takes its next id from QzApplication.msgUUID, not from this call.
     */
    private fun getMsgId(activity: AppCompatActivity): Unit {
        ChatModel().getId(activity)
    }

    /**
     * Plays two slides one after the other: panel one moves down by 110dp over 500 ms, then panel
     * two rises from an 80dp offset to 0 over 1000 ms. The screen closes 3000 ms after the second
     * slide ends, about 4.5 seconds after sending, and the chat panel can be tapped during that
     * time.
     */
    private fun showChat() {
        val topAnim = ObjectAnimator.ofFloat(findViewById<FrameLayout>(R.id.answ_think_func1),"translationY",0f,ScreenUtil.dip2px(mContext,110).toFloat())
        topAnim.setDuration(500);

        val bottomAnim = ObjectAnimator.ofFloat(findViewById<FrameLayout>(R.id.answ_think_func2),"translationY",ScreenUtil.dip2px(mContext,80).toFloat(),0f)
        bottomAnim.setDuration(1000);

        bottomAnim.addListener(object : Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // The delayed finish is posted through the background view; the safe call skips it
                // if the view is not found.
                findViewById<FrameLayout>(R.id.answ_think_bg)?.postDelayed(object : Runnable {
                    override fun run() {
                        finish()
                    }
                }, 3000)

            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })

        val animSet = AnimatorSet()
        animSet.playSequentially(topAnim,bottomAnim)
        animSet.start()
    }

    override fun initData() {
        // The user must arrive as a Serializable under "entry"; without it the screen closes
        // before any view is filled.
        user = intent.getSerializableExtra("entry") as UserEntry?
        if (user == null){
            finish()
            return
        }
        // Uses the same precedence as answThink, so the title shown matches the think text sent
        // with the reply; the icon is looked up in application.thinkBlackIcons by that same text.
        if (user!!.currentThink != null && user!!.currentThink!!.length > 0) {
            findViewById<QzTextView>(R.id.answ_think_title).setText(user!!.currentThink!!);
            Glide.with(mContext).load(application.thinkBlackIcons.get(user!!.currentThink)).into(findViewById<ImageView>(R.id.answ_think_img))
        } else if (user!!.think != null) {
            if (user!!.think!!.think!!.length > 0){
                findViewById<QzTextView>(R.id.answ_think_title).setText(user!!.think!!.think!!);
                Glide.with(mContext).load(application.thinkBlackIcons.get(user!!.think!!.think)).into(findViewById<ImageView>(R.id.answ_think_img))
            }
        }

    }

    /**
     * Only switches the send icon between its active and inactive images by text length; it never
     * blocks sending.
     */
    val textWacher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s != null && s.length > 0) {
                findViewById<ImageView>(R.id.answ_think_send).setImageResource(R.mipmap.answ_think_send)
            } else {
                findViewById<ImageView>(R.id.answ_think_send).setImageResource(R.mipmap.answ_think_unsend)
            }
        }
    }

    override fun initEvent() {
        findViewById<QzEdittext>(R.id.answ_think_edit).addTextChangedListener(textWacher)
    }

    /**
     * Every exit path, including the background tap and the delayed close after sending, runs
     * through this and gets the custom exit transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.finish_anim_enter, R.anim.finish_anim_exit)
    }

    override fun onDestroy() {
        // Detaches the watcher that initEvent added before the activity is torn down.
        findViewById<QzEdittext>(R.id.answ_think_edit).removeTextChangedListener(textWacher)
        super.onDestroy()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_answ_think
    }
}
