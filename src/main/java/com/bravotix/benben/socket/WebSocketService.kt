/*
 * Handles each text frame the socket delivers. It posts the raw frame on EventBus, then parses it
 * as JSON and routes it twice, but only when a stored token and phone exist. swithAction handles
 * system acts: the login handshake, friend lists and online state, greetings, logout from another
 * device and incoming calls. createMessage handles frames of type "message": it stores a
 * ChatEntry, updates the conversation row and per-person unread counts, sends a read receipt back
 * and raises notifications and the launcher badge. State is shared through the "userEntry"
 * preferences, QzApplication flags and the greenDAO managers; a JSONException in swithAction skips
 * createMessage for that frame.
 */
package com.bravotix.benben.socket

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.bravotix.benben.socket.event.CommonResponse
import com.bravotix.benben.socket.event.FriendListEvent
import com.bravotix.benben.socket.event.NewMsgEvent
import com.bravotix.benben.socket.event.OtherLoginEvnet
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mabeijianxi.jianxiexpression.core.ExpressionTransformEngine
import com.bravotix.benben.QzApplication
import com.bravotix.benben.entry.StartTimeEntry
import com.bravotix.benben.event.GreetSbEvent
import com.bravotix.benben.event.NewLoverEvent
import com.bravotix.benben.greendao.entry.ChatEntry
import com.bravotix.benben.greendao.entry.ChatQsEntry
import com.bravotix.benben.greendao.entry.MainInfoBean
import com.bravotix.benben.greendao.entry.PeopleEntry
import com.bravotix.benben.greendao.utils.ChatDBManager
import com.bravotix.benben.greendao.utils.MainDBManager
import com.bravotix.benben.greendao.utils.PeopleDBManager
import com.bravotix.benben.model.API
import com.bravotix.benben.ui.chat.ChatAVActivity
import com.bravotix.benben.utils.CommentUtils
import com.bravotix.benben.utils.NotifycationUtils
import com.bravotix.benben.utils.ShortcutBadgerUtils
import com.bravotix.benben.utils.xml.XmlUtils
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * Only supplies the connect address and the frame handler; sending goes through sendText, which
 * both handlers use to answer on the same connection.
 */
class WebSocketService : AbsBaseWebSocketService() {

    /**
     * Falls back to a fixed address when API.SOCKET is null; being an internal var, code in the
     * module can replace it before getConnectUrl is read.
     */
    internal var connectUrl = API.SOCKET ?: "wss://socket.example"

    override fun getConnectUrl(): String {
        return connectUrl
    }

    /**
     * textResponse must be non-null, because the !! on the next line throws before anything else
     * runs.
     */
    override fun dispathResponse(textResponse: String?) {
        Log.e(TAG, "dispathResponse: " + textResponse!!)
        // Posted before the credential checks, so CommonResponse subscribers see every frame, even
        // those dropped below for missing login data.
        EventBus.getDefault().post(CommonResponse(textResponse))
        val sharedPreferences = this.getSharedPreferences("userEntry", Context.MODE_PRIVATE)
        // getString with "" as default means a missing key reads as empty, which the isEmpty
        // checks below treat the same as a blank value.
        val token = sharedPreferences.getString("token", "")
        val phone = sharedPreferences.getString("phone", "")
        val face = sharedPreferences.getString("face", "")
        // Without a token or phone nothing is parsed, so no handshake reply, storage or
        // notification happens for this frame.
        if (TextUtils.isEmpty(token)) {
            return
        }
        if (TextUtils.isEmpty(phone)) {
            return
        }
        // A missing uid gives 0, and that value is used as the owner id in the login and
        // friend-list writes.
        val userId = sharedPreferences.getInt("uid", 0)
        try {
            val result = JSONObject(textResponse)
            // getString throws when "act" or "type" is absent, so such frames end in the catch
            // below and reach neither handler.
            val act = result.getString("act")
            val msgType = result.getString("type")
            // swithAction runs first; if it throws, createMessage is skipped for the same frame.
            swithAction(act, result, phone, token, userId)
            createMessage(msgType, result, userId, face!!, act)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Turns a "message" frame into a stored ChatEntry and, unless the act is a greeting or reply
     * kind, upserts the sender's conversation row, sends a "bread" receipt, bumps unread counts
     * and shows a notification. A frame with no data, or the dyoung act, returns early.
     */
    @Throws(JSONException::class)
    private fun createMessage(msgType: String, result: JSONObject, userId: Int, face: String, act: String) {
        if (TextUtils.equals("message", msgType)) {
            // Read once up front; the later checks compare it with the chat screen's class name to
            // decide unread counts and notifications.
            val runningActivityName = CommentUtils.getRunningActivityName(this)
            if (!result.has("data")) { //没有data时只记录已读回执,不发送
                val object_bread = JSONObject()
                object_bread.put("type", "message")
                object_bread.put("act", "bread")
                object_bread.put("created", System.currentTimeMillis())
                object_bread.put("range", "private")
                object_bread.put("from", result.getString("from"))
                object_bread.put("to", result.getLong("to"))
                object_bread.put("id", result.getString("id"))
                Log.e(TAG, "bread: $object_bread")
                return
            }
            val data = result.getJSONObject("data")
            if (TextUtils.equals(act, "dyoung")) { //青少年模式,限制使用时长
                val startTimeEntry = StartTimeEntry()
                startTimeEntry.bantime = data.getBoolean("bantime")
                startTimeEntry.todaytime = data.getInt("todaytime")
                EventBus.getDefault().post(startTimeEntry)
                return
            }
            // from_userinfor is required for every act past this point; when it is missing,
            // getJSONObject throws and nothing is stored.
            val fromuserinfor = result.getJSONObject("from_userinfor")
            val entry = ChatEntry()
            // For bquestion the sender id arrives as a string, so it is parsed: "from":"123" gives
            // 123L. Other acts read it directly as a long.
            val fromId =
                    if (TextUtils.equals(act, "bquestion")) {
                        java.lang.Long.parseLong(result.getString("from"))
                    } else {
                        result.getLong("from")
                    }
            entry.msgId = result.getString("id")
            // chatId and from both hold the sender, while userId holds the recipient ("to"); the
            // later queries use userId as the owner key.
            entry.chatId = fromId
            entry.from = fromId
            entry.setTo(result.getLong("to"))
            entry.type = act
            entry.userId = result.getLong("to")
            entry.face = fromuserinfor.getString("face")
            entry.nick = fromuserinfor.getString("nick")
            entry.sex = fromuserinfor.getString("sex")
            // birth, height, education and label are optional here and stay unset when absent.
            if (fromuserinfor.has("birth")) {
                entry.birth = fromuserinfor.getString("birth")
            }
            if (fromuserinfor.has("height")) {
                entry.height = fromuserinfor.getString("height")
            }
            if (fromuserinfor.has("education")) {
                entry.edu = fromuserinfor.getString("education")
            }
            if (fromuserinfor.has("label")) {
                entry.label = fromuserinfor.getString("label")
            }
            // The local id is the wall-clock time in milliseconds, not the server's "id", which
            // goes into msgId.
            entry.id = System.currentTimeMillis()
            // For bquestion, created is read as a number and turned into text; other acts take it
            // as a string as sent.
            if (TextUtils.equals(act, "bquestion")) {
                entry.created = result.getLong("created").toString()
            } else {
                entry.created = result.getString("created")
            }
            // Each think sub-field is copied only when present, so a partial think object leaves
            // the rest unset.
            if (result.has("think")) {
                val think = result.getJSONObject("think")
                if (think.has("txt"))
                entry.thinkTxt = think.getString("txt")
                if (think.has("user_face"))
                entry.thinkUserFace = think.getString("user_face")
                if (think.has("nick"))
                entry.thinkUserNick = think.getString("nick")
            }
            // Stays true for every act except bgreet, bbutter, bcomfort, breplytxt and
            // breplyaudio; those skip all storage, receipts and notifications below.
            var needstore = true
            if (data != null) {
                var content = ""
                // banswer and bquestion carry no data.content, so content stays "" for them.
                if (!TextUtils.equals("banswer", act) && !TextUtils.equals("bquestion", act)) {
                    content = data.getString("content")
                }
                if (TextUtils.equals(act, "btxt") || TextUtils.equals(act, "bhint")) {
                    // If the XML does not parse, txt is null and the entry is still stored without
                    // content or extra.
                    val txt = XmlUtils.getTxtByXmlStr(content)
                    if (txt != null) {
                        entry.content = txt.txt
                        if (data.has("extra")) {
                            entry.extra = data.getString("extra")
                        }
                    }
                } else if (TextUtils.equals(act, "bpic")) { //图片
                    val pic = XmlUtils.getPicByXmlStr(content)
                    if (pic != null) {
                        val pic_path = pic.src
                        // extra packs size as height&&width; a 480x640 picture gives "480&&640".
                        entry.extra= (pic.height.toString() + "&&" + pic.width)
                        // A src already containing PIC_PREFIX_AI is kept whole; any other path
                        // gets API.PIC_PREFIX in front, so "a.jpg" becomes PIC_PREFIX + "a.jpg".
                        if (pic_path.contains(API.PIC_PREFIX_AI)) {
                            entry.content = pic_path
                        } else {
                            entry.content = API.PIC_PREFIX + pic_path
                        }
                    }
                } else if (TextUtils.equals(act, "baudio")) { //语音
                    val sound = XmlUtils.getSoundByXmlStr(content)
                    if (sound != null) {
                        entry.content = API.PIC_PREFIX + sound.src
                        // Every occurrence of "dura" is stripped from the duration string, leaving
                        // only the part around it.
                        entry.extra= (sound.dura.replace("dura".toRegex(), ""))
                    }
                } else if (TextUtils.equals(act, "bvideo")) { //视频
                    val movie = XmlUtils.getMovieByXmlstr(content)
                    if (movie != null) {
                        // The check looks at the whole XML content, not movie.src. When it
                        // matches, src and poster are kept as given; otherwise PIC_PREFIX is put
                        // in front of both. extra is poster&&dura.
                        if (content.contains(API.PIC_PREFIX_AI)) {
                            entry.content = movie.src
                            entry.extra= (movie.poster + "&&" + movie.dura)
                        } else {
                            entry.content = API.PIC_PREFIX + movie.src
                            entry.extra= (API.PIC_PREFIX + movie.poster + "&&" + movie.dura)
                        }
                    }
                } else if (TextUtils.equals(act, "bquestion")) { //互动问答
                    // For bquestion the question list sits at the top level of the frame; for
                    // banswer it is under data.
                    val jsonArray =  result.getJSONArray("qlist")
                    // The anonymous TypeToken keeps the generic List<ChatQsEntry> type, so Gson
                    // builds ChatQsEntry objects instead of plain maps.
                    val listType = object : TypeToken<List<ChatQsEntry>>() {

                    }.type
                    entry.qslist = Gson().fromJson(jsonArray.toString(), listType)
                } else if (TextUtils.equals(act, "banswer")) {
                    val jsonArray =  data.getJSONArray("qlist")
                    val listType = object : TypeToken<List<ChatQsEntry>>() {

                    }.type
                    entry.qslist = Gson().fromJson(jsonArray.toString(), listType)
                } else if (TextUtils.equals(act, "bgreet") || TextUtils.equals(act, "bbutter") || TextUtils.equals(act, "bcomfort")|| TextUtils.equals(act, "breplytxt")|| TextUtils.equals(act, "breplyaudio")) {
                    needstore = false
                }
            }
            Log.e(TAG, "needstore--------------$needstore ")
            if (needstore) {
                Log.e(TAG, "needstore--------------1 ")
                // The boolean result gates all unread counting, preview and notification steps
                // further down.
                val insert = ChatDBManager.getInstance(this).insertUser(entry)
                // When recipient details are present, the PeopleEntry keyed by the recipient id is
                // created or refreshed, and its newMsgTime is set from created.
                if (result.has("to_userinfor")) {
                    val toinfor = result.getJSONObject("to_userinfor")
                    val entryUser = PeopleDBManager.getInstance(this).queryPoepleUser(entry.userId)
                    if (entryUser == null) {
                        val peopleEntry = PeopleEntry()
                        peopleEntry.peopleid = entry.userId
                        peopleEntry.face = toinfor.getString("face")
                        peopleEntry.nick = toinfor.getString("nick")
                        peopleEntry.newMsgTime = result.getLong("created")
                        PeopleDBManager.getInstance(this).insertUser(peopleEntry)
                    } else {
                        entryUser.peopleid = entry.userId
                        entryUser.face = toinfor.getString("face")
                        entryUser.nick = toinfor.getString("nick")
                        entryUser.newMsgTime = result.getLong("created")
                        PeopleDBManager.getInstance(this).updateUser(entryUser)
                    }
                }
                // The conversation row is looked up by recipient id plus the sender id as text.
                var mainEntry = MainDBManager.getInstance(this).queryMainUser(entry.userId, result.getString("from"))
                // A new row is typed "temporal". Think fields default to "", and hasThink is set
                // only when the frame carries think.
                if (mainEntry == null) {
                    mainEntry = MainInfoBean()
                    if (result.has("think")) {
                        val think = result.getJSONObject("think")
                        if (think.has("txt") )
                        mainEntry.thinkTxt = (think.getString("txt"))
                        else
                            mainEntry.setThinkTxt("")
                        if (think.has("user_face") )
                        mainEntry.thinkUserFace = (think.getString("user_face"))
                        else
                            mainEntry.setThinkUserFace("")
                        if (think.has("nick"))
                        mainEntry.thinkUserNick = (think.getString("nick"))
                        else
                            mainEntry.setThinkUserNick("")
                        mainEntry.hasThink = true
                    } else {
                        mainEntry.thinkUserNick = ""
                        mainEntry.thinkUserFace = "" 
                        mainEntry.thinkTxt = ""
                    }
                    mainEntry.sex = fromuserinfor.getString("sex")
                    // Unlike the ChatEntry copy above, birth and height are read without has()
                    // checks, so a sender profile lacking either throws here before the row is
                    // inserted.
                    mainEntry.uid = fromuserinfor.getLong("uid")
                    mainEntry.nick = fromuserinfor.getString("nick")
                    mainEntry.birth = fromuserinfor.getString("birth")
                    mainEntry.height = fromuserinfor.getString("height")
                    // When both keys are present, "edu" is read last and wins over "education".
                    if (fromuserinfor.has("education"))
                        mainEntry.edu = (fromuserinfor.getString("education"))
                    if (fromuserinfor.has("edu"))
                        mainEntry.edu = (fromuserinfor.getString("edu"))
                    Log.e(TAG, "needstore--------------3 ")
                    mainEntry.face = fromuserinfor.getString("face")
                    mainEntry.type = "temporal"
                    mainEntry.created = System.currentTimeMillis()
                    mainEntry.userId = entry.userId

                    if (result.has("to_userinfor")) {//保存
                        val to_userinfor = result.getJSONObject("to_userinfor")
                        mainEntry.msg_user_face=(to_userinfor.getString("face"))//对话对象头像
                        // The recipient uid is parsed from its string form, so a non-numeric value
                        // throws NumberFormatException, which the JSONException catch does not
                        // handle.
                        mainEntry.setMsg_user_id(java.lang.Long.parseLong(to_userinfor.getString("uid")))
                    }
                    MainDBManager.getInstance(this).insertUser(mainEntry, entry.userId)
                } else {
                    // An existing row has only its think fields refreshed here; its profile fields
                    // are left as they were.
                    if (result.has("think")) {
                        val think = result.getJSONObject("think")
                        if (think.has("txt"))
                            mainEntry.thinkTxt = (think.getString("txt"))
                        else
                            mainEntry.setThinkTxt("")
                        if (think.has("user_face") )
                            mainEntry.thinkUserFace = (think.getString("user_face"))
                        else
                            mainEntry.setThinkUserFace("")
                        if (think.has("nick"))
                            mainEntry.thinkUserNick = (think.getString("nick"))
                        else
                            mainEntry.setThinkUserNick("")
                        mainEntry.hasThink = true
                    } else {
                        mainEntry.thinkUserNick = ""
                        mainEntry.thinkUserFace = ""
                        mainEntry.thinkTxt = ""
                    }
                    MainDBManager.getInstance(this).updateUser(mainEntry)
                }
                Log.e(TAG, "needstore--------------5 ")
                // A receipt is sent for each stored message, addressed with the numeric sender id
                // and echoing the server message id.
                val object_bread = JSONObject()
                object_bread.put("type", "message")
                object_bread.put("act", "bread")
                object_bread.put("created", System.currentTimeMillis())
                object_bread.put("range", "private")
                object_bread.put("from", fromId)
                object_bread.put("to", result.getLong("to"))
                object_bread.put("id", result.getString("id"))
                Log.e(TAG, "bread: $object_bread")
                sendText(object_bread.toString())

                // Queried again so the row created or updated above is the one counted.
                var entryUser = PeopleDBManager.getInstance(this).queryPoepleUser(entry.userId)
                if (entryUser != null) {
                    if (insert) {
                        // The count grows unless the chat screen is in front and its chatUid is
                        // this sender; newMsgTime is refreshed in both cases.
                        if (!TextUtils.equals(runningActivityName, "com.bravotix.benben.ui.chat.ChatActivity") || QzApplication.get().chatUid != result.getLong("from")) {
                            entryUser.msgNum = entryUser.msgNum + 1
                        }
                        entryUser.newMsgTime = result.getLong("created")
                        PeopleDBManager.getInstance(this).updateUser(entryUser)
                    }
                }
                var isSelfMsg = false
                // If userEntry or its uid is null, the comparison is false and isSelfMsg stays
                // false.
                if (entry.userId == QzApplication.get().userEntry?.uid?.toLong()) { //消息发给自己
                    isSelfMsg = true
                }
                Log.e(TAG, "needstore--------------6")

                // Re-read after the insert or update above so that preview and unread changes
                // apply to the stored row.
                mainEntry = MainDBManager.getInstance(this).queryMainUser(entry.userId, result.getString("from"))
                if (mainEntry != null) {
                    if (insert) {
                        mainEntry.extractMark = true
                        // The preview is the parsed text. A frame with think replaces the preview
                        // with a fixed phrase, but the notification still shows the message text.
                        if (TextUtils.equals(act, "btxt") or TextUtils.equals(act, "bhint")) {
                            Log.e(TAG, "needstore--------------61111")
                            val txt = XmlUtils.getTxtByXmlStr(data.getString("content"))
                            if (txt != null) {
                                var content_txt = txt.txt
                                mainEntry.msg = content_txt
                                if (result.has("think")) {
                                    mainEntry.msg = "回应了你的想法"
                                }

                                if (!TextUtils.equals(runningActivityName, "com.bravotix.benben.ui.chat.ChatActivity") || QzApplication.get().chatUid != fromId) {
                                    // Expression markup is turned into plain text only for the
                                    // notification; mainEntry.msg keeps the raw text.
                                    content_txt = ExpressionTransformEngine.transformExoressionToTxt(content_txt)
                                    NotifycationUtils.getInstance(this).addChatMsgNotify(content_txt, mainEntry, isSelfMsg)
                                }
                            }
                        } else if (TextUtils.equals(act, "bpic")) { //图片
                            mainEntry.msg = "[图片]"
                            if (!TextUtils.equals(runningActivityName, "com.bravotix.benben.ui.chat.ChatActivity") || QzApplication.get().chatUid != fromId) {
                                NotifycationUtils.getInstance(this).addChatMsgNotify("[图片]", mainEntry, isSelfMsg)
                            }
                        } else if (TextUtils.equals(act, "baudio")) { //语音
                            mainEntry.msg = "[语音]"
                            if (!TextUtils.equals(runningActivityName, "com.bravotix.benben.ui.chat.ChatActivity") || QzApplication.get().chatUid != fromId) {
                                NotifycationUtils.getInstance(this).addChatMsgNotify("[语音]", mainEntry, isSelfMsg)
                            }
                        } else if (TextUtils.equals(act, "bvideo")) { //视频
                            mainEntry.msg = "[视频]"
                            if (!TextUtils.equals(runningActivityName, "com.bravotix.benben.ui.chat.ChatActivity") || QzApplication.get().chatUid != fromId) {
                                NotifycationUtils.getInstance(this).addChatMsgNotify("[视频]", mainEntry, isSelfMsg)
                            }
                        } else if (TextUtils.equals(act, "bquestion") ||TextUtils.equals(act, "banswer") ) {
                            mainEntry.msg = "[互动问答]"
                            if (!TextUtils.equals(runningActivityName, "com.bravotix.benben.ui.chat.ChatActivity") || QzApplication.get().chatUid != fromId) {
                                NotifycationUtils.getInstance(this).addChatMsgNotify("[互动问答]", mainEntry, isSelfMsg)
                            }
                        }else {
                            // Acts without their own branch show the raw data.content both as the
                            // preview and in the notification.
                            mainEntry.msg = data.getString("content")
                            if (!TextUtils.equals(runningActivityName, "com.bravotix.benben.ui.chat.ChatActivity") || QzApplication.get().chatUid != fromId) {
                                NotifycationUtils.getInstance(this).addChatMsgNotify(data.getString("content"), mainEntry, isSelfMsg)
                            }
                        }
                        // The unread count is reset while the user is viewing this sender's chat;
                        // otherwise it grows by one.
                        if (TextUtils.equals(runningActivityName, "com.bravotix.benben.ui.chat.ChatActivity") && QzApplication.get().chatUid == fromId) { //正在聊天中,未读消息设置为0
                            mainEntry.msgNum = 0
                        } else {//未读消息加1
                            mainEntry.msgNum = mainEntry.msgNum + 1
                        }
                        // For bquestion, created is numeric, but getString returns its text form,
                        // so the parse still succeeds.
                        mainEntry.newMsgTime = java.lang.Long.parseLong(result.getString("created"))
                        mainEntry.msgType = act
                        MainDBManager.getInstance(this).updateUser(mainEntry)
                        // Posted after updateUser, so subscribers reading the conversation rows
                        // see the new preview and count.
                        EventBus.getDefault().post(NewMsgEvent())
                        // The badge is one above QzApplication.newMsgNumb and is capped at 99: a
                        // value of 5 shows 6, and 120 shows 99.
                        var newMsgNumb = QzApplication.get().newMsgNumb
                        newMsgNumb++
                        ShortcutBadgerUtils.applyCount(applicationContext, if (newMsgNumb > 99) 99 else newMsgNumb)
                    }
                }
                Log.e(TAG, "needstore--------------7 ")
            }
        }
    }

    /**
     * Handles frames by act whatever their type. It answers login prompts with a blogin request,
     * stores friend data and online flags, and forwards greetings and forced logout as events. For
     * incoming calls it opens the call screen. Unknown acts fall through untouched.
     */
    @Throws(JSONException::class)
    private fun swithAction(act: String?, result: JSONObject, phone: String?, token: String?, userId: Int) {
        when (act) {
            "loginerror" -> {
                QzApplication.get().isWebLogin = false
                val data = result.getJSONObject("data")
                val message = data.getString("message")
                Log.e(TAG, "onCommonResponse: $message")
                val object_loginrequest = JSONObject()
                object_loginrequest.put("type", "system")
                object_loginrequest.put("created", System.currentTimeMillis())
                object_loginrequest.put("act", "blogin")
                object_loginrequest.put("data", JSONObject().put("mobile", phone).put("token", token))
                sendText(object_loginrequest.toString())
            }
            "loginrequest" -> {
                QzApplication.get().isWebLogin = false
                // When the app considers itself logged in, the request also reports how many chat
                // rows exist for this user, which is 0 when the query returns null or an empty
                // list.
                if (QzApplication.get().isLogin) {
                    val record = ChatDBManager.getInstance(this).queryUserAllData(userId.toLong())
                    //socket 请求登录
                    val object_loginrequest = JSONObject()
                    object_loginrequest.put("type", "system")
                    object_loginrequest.put("created", System.currentTimeMillis())
                    object_loginrequest.put("act", "blogin")
                    val jsonObject = JSONObject().put("mobile", phone).put("token", token)
                    jsonObject.put("record", if (record != null && !record.isEmpty()) record.size else 0)
                    object_loginrequest.put("data", jsonObject)
                    sendText(object_loginrequest.toString())
                } else {
                    // Identical to the loginerror reply: no record count is sent.
                    QzApplication.get().isWebLogin = false
                    val data = result.getJSONObject("data")
                    val message = data.getString("message")
                    Log.e(TAG, "onCommonResponse: $message")
                    val object_loginrequest = JSONObject()
                    object_loginrequest.put("type", "system")
                    object_loginrequest.put("created", System.currentTimeMillis())
                    object_loginrequest.put("act", "blogin")
                    object_loginrequest.put("data", JSONObject().put("mobile", phone).put("token", token))
                    sendText(object_loginrequest.toString())
                }
            }
            "loginok" -> { //登录成功,保存返回的用户列表
                QzApplication.get().isWebLogin = true
                // Every field read below is required. If an item lacks one, the exception stops
                // the loop, and items already processed stay inserted.
                val aclList = result.getJSONArray("data")
                if (aclList.length() > 0) {
                    val size = aclList.length()
                    for (i in 0 until size) {
                        val item = aclList.getJSONObject(i)
                        val userinfor = item.getJSONObject("userinfor")
                        val online = item.getString("online")
                        val uid = userinfor.getInt("uid")
                        val sex = userinfor.getString("sex")
                        val nick = userinfor.getString("nick")
                        val birth = userinfor.getString("birth")
                        val height = userinfor.getString("height")
                        val edu = userinfor.getString("edu")
                        val xz = userinfor.getString("xz")
                        val userface = userinfor.getString("face")
                        val label = userinfor.getString("label")
                        //插入数据库
                        val entry = MainInfoBean()
                        entry.uid = uid.toLong()
                        entry.sex = sex
                        entry.nick = nick
                        entry.birth = birth
                        entry.height = height
                        entry.edu = edu
                        entry.xz = xz
                        entry.online = online
                        entry.face = userface
                        entry.label = label
                        // The row type is the act itself, "loginok", which is also what
                        // FriendListEvent carries.
                        entry.type = act
                        entry.created = System.currentTimeMillis()
                        entry.userId = userId.toLong()
                        MainDBManager.getInstance(this).insertUser(entry) //插入用户数据
                        // One event is posted for each user inserted, not one per frame.
                        EventBus.getDefault().post(FriendListEvent(entry.type))
                    }
                }
            }
            "bloverlist" -> { //好友状态上线下线
                var aclList = result.getJSONArray("data")
                // originList starts as the uids of every stored friend. Each uid in this frame is
                // removed from it, and any uid still left afterwards is marked offline.
                val mainInfoBeans = MainDBManager.getInstance(this).queryFriendUserList()
                val originList = ArrayList<String>()
                for (infoBean in mainInfoBeans) {
                    originList.add(infoBean.uid.toString())
                }
                if (aclList.length() > 0) {
                    val size = aclList.length()
                    for (i in 0 until size) {
                        val item = aclList.getJSONObject(i)
                        val userinfor = item.getJSONObject("userinfor")
                        val online = item.getString("online")
                        val uid = userinfor.getInt("uid")
                        val sex = userinfor.getString("sex")
                        val nick = userinfor.getString("nick")
                        val birth = userinfor.getString("birth")
                        val height = userinfor.getString("height")
                        //插入数据库
                        val entry = MainInfoBean()
                        entry.uid = uid.toLong()
                        entry.sex = sex
                        entry.nick = nick
                        entry.birth = birth
                        entry.height = height
                        entry.online = online
                        entry.face = userinfor.getString("face")
                        if (userinfor.has("label")){
                            entry.label = userinfor.getString("label")
                        }
                        entry.type = act
                        entry.created = System.currentTimeMillis()
                        entry.userId = userId.toLong()
                        MainDBManager.getInstance(this).insertUser(entry) //插入用户数据
                        EventBus.getDefault().post(FriendListEvent(entry.type))
                        // With stored uids {1,2,3} and a frame listing 2 and 3, only "1" remains
                        // and is set to online "0" below.
                        if (originList.contains(entry.uid.toString())) {
                            originList.remove(entry.uid.toString())
                        }
                    }
                }
                for (i in originList.indices) {
                    val uid = originList[i]
                    val mainUser = MainDBManager.getInstance(this).queryMainUser(uid)
                    if (mainUser != null) {
                        mainUser.online = "0"
                        MainDBManager.getInstance(this).updateUser(mainUser)
                    }
                }
                // Posted once, after both the inserts and the offline updates.
                EventBus.getDefault().post(NewLoverEvent())
            }
            "bgreet", "bbutter", "bcomfort" -> { //打招呼，哄哄他
                // The whole frame is mapped onto GreetSbEvent. These acts also reach
                // createMessage, where needstore false keeps them out of the database.
                val event = Gson().fromJson(result.toString(), GreetSbEvent::class.java)
                EventBus.getDefault().post(event)
            }
            "otherlogin" -> { //其他地方登录
                QzApplication.get().isWebLogin = false
                // Only the flag and event are handled here; any reaction to the forced logout is
                // left to OtherLoginEvnet subscribers.
                EventBus.getDefault().post(OtherLoginEvnet())
                QzApplication.get().isWebLogin = false
            }
            "bcall" -> { //收到音视频通话请求
                // Each field is required; a missing one throws before the call screen is started.
                val media = result.getString("media")
                result.getString("created")
                val from = result.getInt("from")
                val to = result.getLong("to")
                val id = result.getString("id")
                // When the call screen is already in front, the request is not shown a second
                // time.
                if (!TextUtils.equals(CommentUtils.getRunningActivityName(this), "com.bravotix.benben.ui.chat.ChatAVActivity")) {
                    val intent = Intent(this, ChatAVActivity::class.java)
                    intent.putExtra("from", from.toString() + "")
                            .putExtra("to", to.toString() + "")
                            .putExtra("start", media)
                            .putExtra("invoke", "received")
                            .putExtra("id", id)
                    // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK;
                    // Android rejects the start without it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    this.startActivity(intent)
                }
            }
        }
    }

    companion object {
        private val TAG = "WebSocketService"
    }
}
