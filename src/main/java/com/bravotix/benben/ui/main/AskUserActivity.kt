/*
 * Lets the signed-in user pick questions from a server-supplied list and send them as requests to
 * one other user passed in the intent. initData reads the target uid and user, closes the screen
 * if either is missing, then loads the questions into the adapter. The confirm button joins the
 * selected question ids and posts them. When the reply's stat is "ok", creatChat writes a local
 * hint message and creates or refreshes that user's row in the main list table, and then the
 * screen closes. Each hint uses up the message id prefetched on the application object and
 * requests a new one.
 */
package com.bravotix.benben.ui.main

import android.text.TextUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravotix.benben.widget.topbar.SimpBarListener
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.bravotix.benben.QzApplication
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.QuestionEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.greendao.entry.ChatEntry
import com.bravotix.benben.greendao.entry.MainInfoBean
import com.bravotix.benben.greendao.utils.ChatDBManager
import com.bravotix.benben.greendao.utils.MainDBManager
import com.bravotix.benben.model.API
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.main.adapter.AskUserAdapter
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.qz.QzTextView
import com.bravotix.benben.widget.topbar.Topbar
import org.json.JSONException
import org.json.JSONObject

class AskUserActivity : BaseActivity() {


    /**
     * Created in initView, which must run before getData or the confirm button touch it; it holds
     * the loaded questions and the positions the user selected.
     */
    lateinit var adapter: AskUserAdapter
    /**
     * A value of 0 means the extra was absent, and initData then closes the screen.
     */
    var uid: Int = 0
    var user: UserEntry? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_ask_user
    }

    override fun initView() {

        adapter = AskUserAdapter(null)
        findViewById<RecyclerView>(R.id.ask_user_ry).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.ask_user_ry).adapter = adapter

    }

    override fun initData() {
        uid = intent.getIntExtra("uid", 0)
        // A missing extra gives null, which the check below handles; an extra of another type
        // would throw on this cast.
        user = intent.getSerializableExtra("user") as UserEntry?
        if (uid == 0 || user == null) {
            finish()
            return
        }
        getData()
    }

    private fun getData() {
        // Only a successful response fills the list; on failure the list stays empty and the
        // confirm button reports that nothing is selected.
        OkGo.post<BaseEntry<QuestionEntry>>(API.GET_QUESTION).tag(this)
            .execute(object : JsonCallback<BaseEntry<QuestionEntry>>() {
                override fun onSuccess(response: Response<BaseEntry<QuestionEntry>>) {
                    if (response.isSuccessful) {
                        val question = response.body().question
                        adapter.setNewData(question)
                    }
                }
            })
    }

    override fun initEvent() {
        findViewById<Topbar>(R.id.ask_user_bar).setTbListener(object : SimpBarListener() {
            override fun onReturn() {
                finish()
            }
        })
        findViewById<QzTextView>(R.id.ask_user_sure).setOnClickListener {
            val seledtPostion = adapter.seledtPostion
            if (seledtPostion.isEmpty()) {
                TipsUtil.showToast(mContext, "请先选择至少一个问题")
                return@setOnClickListener
            }
            var ids = ""
            // Builds a comma-separated id list in selection order with no trailing comma, e.g.
            // positions [2, 0] whose ids are 7 and 3 give "7,3".
            seledtPostion.forEachIndexed { index, position ->
                val id = adapter.data[position].id
                ids = if (index != seledtPostion.size - 1) {
                    ids + id + ","
                } else {
                    ids + id
                }
            }
            // The hint text is built here while the nickname is at hand, but it is stored only if
            // the request succeeds.
            askUser(ids,"你向\""+user!!.nick+"\"发出了"+seledtPostion.size+"个了解请求")
        }

    }


    private fun askUser(ids: String,hint: String) {
        OkGo.post<BaseEntry<*>>(API.ASK_OTHER)
            .params("u", uid)
            .params("ids", ids)
            .execute(object : JsonCallback<BaseEntry<*>>() {
                override fun onSuccess(response: Response<BaseEntry<*>>) {
                    if (response.isSuccessful) {
                        // The server message is shown for every successful HTTP response, whatever
                        // its stat.
                        TipsUtil.showToast(mContext, response.body().msg!!)
                        // Any other stat leaves the screen open so the user can change the
                        // selection and send again.
                        if (response.body().stat == "ok") {
                            creatChat(hint)
                            finish()
                        }

                    }
                }
            })
    }

    private fun creatChat(hint :String) {
        // Use the prefetched message id if there is one, and fetch a fresh one for the next message
        var msgUUID: String = QzApplication.get().msgUUID
        // "0" marks that no id is prefetched; clearing it stops the same id being reused, and
        // getMsgId refills it asynchronously for the next message.
        QzApplication.get().msgUUID = "0"
        getMsgId()
        val chatEntry = ChatEntry()
        chatEntry.type = "bhint"
        chatEntry.layout = ""
        chatEntry.face = application.userEntry!!.face
        chatEntry.created = System.currentTimeMillis().toString()
        chatEntry.content = hint
        chatEntry.extra = ""
        chatEntry.from = application.userEntry!!.uid.toLong()
        // With no prefetched id, the current time in milliseconds becomes the message id.
        if (!TextUtils.equals(msgUUID, "0")) {
            chatEntry.msgId = msgUUID
        } else {
            chatEntry.msgId = System.currentTimeMillis().toString() + ""
        }
        // chatId and to both hold the partner's uid, so the conversation is keyed by the other
        // user.
        chatEntry.chatId = user!!.uid.toLong()
        chatEntry.to = user!!.uid.toLong()
        chatEntry.userId = application.userEntry!!.uid.toLong()
        chatEntry.msgRead = true
        chatEntry.msgStat = 1
        // The main list row is touched only when the chat insert reports success.
        val isInsert = ChatDBManager.getInstance(activity).insertUser(chatEntry)
        if (isInsert) {
            // A missing row is first inserted from the user's profile, then gets the latest time
            // and hint written by the update below.
            var mainInfoBean = MainDBManager.getInstance(mContext).queryMainUser(uid.toString())
            if (mainInfoBean == null) {
                mainInfoBean = createMainInfoBean(user!!)
                MainDBManager.getInstance(mContext).insertUser(mainInfoBean)
            }
            mainInfoBean.created = System.currentTimeMillis()
            mainInfoBean.newMsgTime = System.currentTimeMillis()
            mainInfoBean.msg = hint
            mainInfoBean.msgType = "bhint"
            MainDBManager.getInstance(activity).updateUser(mainInfoBean)
        }
    }

    /**
     * Copies the partner's profile into a new list row marked "temporal"; the owner uid comes from
     * the signed-in user and throws if no user is set.
     */
    fun createMainInfoBean(userEntry: UserEntry): MainInfoBean {
        val mainInfoBean = MainInfoBean()
        mainInfoBean.uid = userEntry.uid.toLong()
        mainInfoBean.sex = userEntry.sex
        mainInfoBean.nick = userEntry.nick
        mainInfoBean.birth = userEntry.birth
        mainInfoBean.height = userEntry.height
        mainInfoBean.edu = userEntry.education
        mainInfoBean.xz = userEntry.constellation
        mainInfoBean.face = userEntry.face
        mainInfoBean.type = "temporal"
        mainInfoBean.created = System.currentTimeMillis()
        mainInfoBean.userId = QzApplication.get().userEntry?.uid?.toLong()!!
        return mainInfoBean
    }

    /**
     * Stores the new id only when the reply's stat is "ok"; malformed JSON is printed and ignored,
     * which leaves "0" so the next hint falls back to a timestamp id.
     */
    private fun getMsgId() {
        OkGo.post<String>(API.GET_ID).tag(this)
            .execute(object : StringCallback() {
                override fun onSuccess(response: Response<String>) {
                    if (response.isSuccessful) {
                        try {
                            val jsonObject = JSONObject(response.body())
                            val stat = jsonObject.getString("stat")
                            if (TextUtils.equals(stat, "ok")) {
                                QzApplication.get().msgUUID = jsonObject.getString("id")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                }

                override fun onError(response: Response<String>) {
                    super.onError(response)
                }
            })
    }


    /**
     * Every close, including the early exit in initData, plays the same exit animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.finish_anim_enter, R.anim.finish_anim_exit)
    }
}
