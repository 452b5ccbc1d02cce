/*
 * Drives one private chat screen: it works out who the local user and the peer are, loads stored
 * messages from the chat database and turns them into typed adapter rows for the view. Outgoing
 * text, pictures, audio, video and question replies become ChatEntry rows. Each of these is
 * mirrored into the conversation summary held in mainInfoBean and saved through MainDBManager, and
 * is sent as a JSON string through the view's socket. Most send paths read the pending id in
 * QzApplication.msgUUID, reset it to "0" and ask the model for another, so a stored id is spent on
 * one message. initData or onNewIntent must run before the send methods, because those methods
 * read the uid, myid, myface and mainInfoBean that initData and onNewIntent set. The
 * permission-gated pickers, calls, blocking and profile navigation are thin hand-offs to the
 * picture selector, to activities and to ChatModel.
 */
package com.bravotix.benben.presenter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bravotix.benben.base.BasePresenter
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.bravotix.benben.QzApplication
import com.bravotix.benben.R
import com.bravotix.benben.base.BasePermissionDialog
import com.bravotix.benben.contract.ChatContract
import com.bravotix.benben.entry.AiEntry
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.ChatMultiEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.greendao.entry.ChatEntry
import com.bravotix.benben.greendao.entry.MainInfoBean
import com.bravotix.benben.greendao.utils.ChatDBManager
import com.bravotix.benben.greendao.utils.MainDBManager
import com.bravotix.benben.greendao.utils.PeopleDBManager
import com.bravotix.benben.model.ChatModel
import com.bravotix.benben.model.SpaceModel
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.chat.ChatAVActivity
import com.bravotix.benben.ui.main.OtherSpaceActivity
import com.bravotix.benben.ui.main.UserListPage
import com.bravotix.benben.utils.BitmapUtils
import com.bravotix.benben.utils.FileSizeUtil
import com.bravotix.benben.utils.FileUtils
import com.bravotix.benben.utils.GlideEngine
import com.bravotix.benben.utils.RxPsermissionsUtils
import com.bravotix.benben.utils.TipsUtil
import com.vincent.videocompressor.VideoCompress
import me.leolin.shortcutbadger.ShortcutBadger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Collections

class ChatPresenter : BasePresenter<ChatContract.View>(), ChatContract.Presenter {

    /**
     * Sender id for this screen, set by initMyInfo. It becomes 0 when neither the application nor
     * the stored preferences hold a user, and sendTxt then sends nothing.
     */
    var myid: Int? = 0
    /**
     * Peer id, 0 until initData or onNewIntent copies it from mainInfoBean or userEntry. Socket
     * sends are skipped while it is 0.
     */
    var uid: Long = 0
    var myface: String? = null
    var face: String? = null
    /**
     * Summary row for this conversation. Most write paths update its msg, msgType, created and
     * newMsgTime and then save it. Several paths dereference it with !!, so it must be non-null
     * before sendTxt, refuseQs, creatHintChat or refreshMainInfoBeanLastMsg run.
     */
    var mainInfoBean: MainInfoBean? = null
    /**
     * Copied from mainInfoBean.type in initData. "temporal" is also the type that
     * createMainInfoBean gives new rows.
     */
    var maininfoType: String = "temporal"
    /**
     * When this equals "aides", initMyInfo and paresResult take the sender id from
     * mainInfoBean.msg_user_id instead of the logged-in application user.
     */
    var from: String? = ""
    var model: ChatModel = ChatModel()
    /**
     * Fallback peer used by initData when no mainInfoBean was supplied. If both are null the
     * screen is finished.
     */
    var userEntry: UserEntry? = null
    /**
     * AI entry held for a single showAi call, which shows it and then clears it.
     */
    var currentAiEntry: AiEntry? = null

    /**
     * Unread count of this conversation, captured from mainInfoBean at open. It is subtracted from
     * the badge total and from the people entry before the row's own count is zeroed.
     */
    var msgNum: Int = 0

    /**
     * Has two entry paths. With a mainInfoBean it restores the conversation, clears its unread
     * count and loads history. Without one it falls back to userEntry: a stored row for that user
     * makes it re-enter once along the first path, otherwise a fresh "temporal" row is inserted.
     * The re-entered call does all the work, including showNewMsg, and the outer call returns
     * right after it.
     */
    override fun initData(mContext: Context) {
        // Runs first so that myid and myface are set before checkIsMine and the database queries
        // below use them.
        initMyInfo(mContext)

        // newMsgNumb in the "userEntry" preferences is the stored unread total that setShortcut
        // reduces.
        val pre = mContext.getSharedPreferences("userEntry", Context.MODE_PRIVATE)
        val newMsgNumb = pre.getInt("newMsgNumb", 0)
        val edit = pre.edit()
        if (mainInfoBean != null) {
            maininfoType = mainInfoBean!!.type
            uid = mainInfoBean!!.uid
            // When the peer id is the logged-in user's own id, this deletes the summary row and
            // finishes the screen. Nothing returns here, so the rest of the method still runs.
            checkIsMine(mContext)
            // Publishes the open chat's peer id on the application object.
            QzApplication.get().chatUid = uid
            face = mainInfoBean!!.face
            mView?.setOtherFace(face)
            val nick = mainInfoBean!!.nick
            val remark = mainInfoBean!!.remark
            msgNum = mainInfoBean!!.msgNum

            // A non-empty remark wins over the nickname for the title. If both are empty the title
            // is left as it was.
            if (!TextUtils.isEmpty(remark)) {
                mView?.setBarTitle(remark)
            } else if (!TextUtils.isEmpty(nick)) {
                mView?.setBarTitle(nick)
            }
            // Badge and stored total are reduced by this chat's unread count before the row's
            // count is cleared on the next line, so this call has to come first.
            setShortcut(mContext, edit, newMsgNumb, msgNum)
            mainInfoBean!!.msgNum = 0
            // When the stored summary is exactly the fixed text checked here, both the summary and
            // its time are blanked.
            if (mainInfoBean!!.msg != null) {
                if (mainInfoBean!!.msg == "已经通过好友验证成为好友") {
                    mainInfoBean!!.msg = ""
                    mainInfoBean!!.newMsgTime = 0
                }
            }
            MainDBManager.getInstance(mContext).queryMainUser(mainInfoBean!!.uid.toString())
            // Saves the zeroed msgNum and any cleared summary.
            MainDBManager.getInstance(mContext).updateUser(mainInfoBean)



            // The people entry keyed by the local id keeps its own unread total. This chat's count
            // is subtracted and floored at 0, so 3 minus 5 is stored as 0.
            val peopleEntry = PeopleDBManager.getInstance(mContext).queryPoepleUser(myid!!.toLong())
            if (peopleEntry != null) {
                peopleEntry.msgNum -= msgNum
                if (peopleEntry.msgNum < 0) {
                    peopleEntry.msgNum = 0
                }
                Log.i("peopleAp", "number: " + peopleEntry.msgNum + " " + peopleEntry.nick + "  ")
                PeopleDBManager.getInstance(mContext).updateUser(peopleEntry)
            } else {
                Log.i("peopleAp", "peopleEntry is empty ")
            }

            // The second argument is the adapter's current row count minus one, so an empty
            // adapter passes -1.
            val list = ChatDBManager.getInstance(mContext).queryUserList(uid, mView?.getAdapterDataSize()!! - 1, myid!!)
            if (list != null && list.isNotEmpty()) {
                // getData marks every returned row as read and, with needRefresh true, rewrites
                // the summary from the last row after it reverses the list.
                mView?.refreshItem(true, getData(mContext, list, true))
            }
            // The AI hint is fetched only on this path, never for a newly created conversation.
            getAiHint(mContext)
        } else {
            // With no summary row and no user to chat with there is nothing to show, so the screen
            // closes.
            if (userEntry == null) {
                mView?.finishActivity()
                return
            }
            val bean = MainDBManager.getInstance(mContext).queryMainUser(userEntry!!.uid.toString())
            // An existing row for this peer becomes mainInfoBean and initData re-enters, this time
            // taking the first branch.
            if (bean != null) {
                mainInfoBean = bean
                initData(mContext)
                return
            }
            uid = userEntry!!.uid.toLong()
            checkIsMine(mContext)
            QzApplication.get().chatUid = uid
            val nick = userEntry!!.nick
            if (!TextUtils.isEmpty(nick)) {
                mView?.setBarTitle(nick)
            }
            // A new conversation gets a row built from the user's profile. The row is then read
            // back from the database, so mainInfoBean holds the stored instance.
            val newBean = createMainInfoBean(uid, userEntry)
            MainDBManager.getInstance(mContext).insertUser(newBean)
            mainInfoBean = MainDBManager.getInstance(mContext).queryMainUser("" + uid)
        }

        // msgNum is only assigned on the first branch, so a newly created conversation never
        // reaches showNewMsg.
        if (msgNum > 0) {
            mView?.showNewMsg(msgNum)
        }

    }

    /**
     * Copies the profile fields of userEntry into a new summary row, each left null when userEntry
     * is null. The row gets type "temporal", the current time and the logged-in application user
     * as owner; that user must exist because of the !!.
     */
    fun createMainInfoBean(uid: Long, userEntry: UserEntry?): MainInfoBean {
        val bean = MainInfoBean()
        bean.uid = uid
        bean.sex = userEntry?.sex
        bean.nick = userEntry?.nick
        bean.birth = userEntry?.birth
        bean.height = userEntry?.height
        bean.edu = userEntry?.education
        bean.xz = userEntry?.constellation
        bean.face = userEntry?.face
        bean.type = "temporal"
        bean.created = System.currentTimeMillis()
        bean.userId = QzApplication.get().userEntry!!.uid.toLong()
        return bean
    }

    /**
     * Returns adapter rows for stored messages of this peer that the adapter does not show yet. It
     * queries with 0 as the second argument, drops every entry equal to a bean already shown,
     * reverses the rest, and marks each remaining row read and saves it. The last row after
     * reversal sets the summary text and time. A type with no view code is still marked read, but
     * produces no row.
     */
    override fun getNewData(mContext: Context, apData: List<ChatMultiEntry<ChatEntry>>): MutableList<ChatMultiEntry<ChatEntry>> {
        val chatEntries =
            ChatDBManager.getInstance(mContext).queryUserList(uid, 0, myid!!)
        val array = ArrayList<ChatEntry>()
        for (i in apData.indices) {
            array.add(apData[i].bean)
        }
        // removeAll uses ChatEntry equality to recognise the rows already on screen.
        chatEntries.removeAll(array)
        val chatMultiEntries = ArrayList<ChatMultiEntry<ChatEntry>>()
        Collections.reverse(chatEntries)
        for (i in chatEntries.indices) {
            val chatEntry = chatEntries[i]
            val from = chatEntry.from
            val to = chatEntry.to
            val msgId = chatEntry.msgId
            val type = chatEntry.type
            val content = chatEntry.content
            // Only the last row after reversal updates the summary. Media and question types get a
            // fixed bracketed label, while text, hints and unlisted types keep their content.
            if (i == chatEntries.size - 1) {
                if (TextUtils.equals(type, "btxt")) {

                    mainInfoBean?.msg = content
                } else if (TextUtils.equals(type, "bhint")) {
                    mainInfoBean!!.msg = content
                } else if (TextUtils.equals(type, "bpic")) {
                    mainInfoBean?.msg = "[图片]"
                } else if (TextUtils.equals(
                        type, "baudio"
                    )
                ) {
                    mainInfoBean?.msg = "[语音]"
                } else if (TextUtils.equals(
                        type, "bvideo"
                    )
                ) {
                    mainInfoBean?.msg = "[视频]"
                } else if (TextUtils.equals(
                        type, "bquestion"
                    )
                ) {
                    mainInfoBean?.msg = "[互动问答]"
                } else if (TextUtils.equals(
                        type, "banswer"
                    )
                ) {
                    mainInfoBean?.msg = "[互动问答]"
                } else {
                    mainInfoBean?.msg = content
                }
                mainInfoBean?.newMsgTime = chatEntry.created.toLong()
                MainDBManager.getInstance(mContext).updateUser(mainInfoBean)
            }
            chatEntry.msgRead = true
            ChatDBManager.getInstance(mContext).updateUser(chatEntry)
            // A row is the peer's when its sender equals uid, and is treated as the local user's
            // in every other case.
            if (from == uid) {
                //他人
                if (TextUtils.equals(type, "btxt") || TextUtils.equals(type, "bpic") || TextUtils.equals(type, "boxanswer")) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            114, chatEntry
                        )
                    )
                } else if (TextUtils.equals(
                        type, "baudio"
                    )
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            115, chatEntry
                        )
                    )
                } else if (TextUtils.equals(
                        type, "bvideo"
                    )
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            116, chatEntry
                        )
                    )
                } else if (TextUtils.equals(
                        type, "bquestion"
                    )
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            113, chatEntry
                        )
                    )
                } else if (TextUtils.equals(
                        type, "banswer"
                    )
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            117, chatEntry
                        )
                    )
                } else if (TextUtils.equals(type, "bhint")) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            118, chatEntry
                        )
                    )
                }
            } else {
                //自己
                if (TextUtils.equals(type, "btxt") || TextUtils.equals(
                        type,
                        "bpic"
                    ) || TextUtils.equals(type, "boxanswer")
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            110, chatEntry
                        )
                    )
                } else if (TextUtils.equals(
                        type, "baudio"
                    )
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            111, chatEntry
                        )
                    )
                } else if (TextUtils.equals(
                        type, "bvideo"
                    )
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            112, chatEntry
                        )
                    )
                } else if (TextUtils.equals(
                        type, "bquestion"
                    )
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            113, chatEntry
                        )
                    )
                } else if (TextUtils.equals(
                        type, "banswer"
                    )
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            117, chatEntry
                        )
                    )
                } else if (TextUtils.equals(type, "bhint")) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            118, chatEntry
                        )
                    )
                }
            }

        }


        return chatMultiEntries

    }

    /**
     * Converts a page of stored messages into adapter rows and decides which rows show a
     * timestamp. Collections.reverse works in place, so the caller's list comes back reversed as
     * well. Every row is marked read and written back. With needRefresh true, the last row after
     * reversal becomes the conversation summary.
     */
    fun getData(
        mContext: Context,
        list: List<ChatEntry>,
        needRefresh: Boolean
    ): MutableList<ChatMultiEntry<ChatEntry>> {
        val chatMultiEntries = ArrayList<ChatMultiEntry<ChatEntry>>()
        Collections.reverse(list)
        // Creation time of the last row that became a timestamp anchor. 0 means no anchor yet.
        var time: Long = 0
        for (i in list.indices) {
            val chatEntry = list[i]
            val type = chatEntry.type
            val content = chatEntry.content
            val from = chatEntry.from
            val to = chatEntry.to
            val created = java.lang.Long.parseLong(chatEntry.created)
            val showCreated = chatEntry.isShowCreated
            // entries within five minutes of the last shown time hide their timestamp
            if (type == "bhint") {
                chatEntry.isShowCreated = true
            } else if (showCreated) {
                if (created - time > 5 * 60 * 1000) {
                    time = created
                } else {
                    chatEntry.isShowCreated = false
                }
            } else {
                if (time != 0L) {
                    if (created - time > 5 * 60 * 1000) {
                        chatEntry.isShowCreated = true
                        time = created
                    } else {
                        chatEntry.isShowCreated = false
                    }
                } else {
                    if (System.currentTimeMillis() - created > 5 * 60 * 1000) {
                        chatEntry.isShowCreated = true
                        time = created
                    } else {
                        chatEntry.isShowCreated = false
                    }
                }
            }

            // With needRefresh false the summary is left alone. Both callers in this class pass
            // true.
            if (i == list.size - 1) {
                if (needRefresh) {
                    if (TextUtils.equals(type, "btxt")) {
                        mainInfoBean!!.msg = content
                    } else if (TextUtils.equals(type, "bhint")) {
                        mainInfoBean!!.msg = content
                    } else if (TextUtils.equals(type, "bpic")) {
                        mainInfoBean!!.msg = "[图片]"
                    } else if (
                        TextUtils.equals(type, "bvideo")
                    ) {
                        mainInfoBean!!.msg = "[视频]"
                    } else if (
                        TextUtils.equals(
                            type,
                            "bquestion"
                        ) || TextUtils.equals(type, "banswer")
                    ) {
                        mainInfoBean!!.msg = "[互动问答]"
                    } else if (
                        TextUtils.equals(type, "baudio")
                    ) {
                        mainInfoBean!!.msg = "[语音]"
                    } else {
                        mainInfoBean!!.msg = content
                    }
                    mainInfoBean!!.newMsgTime = chatEntry.created.toLong()
                    MainDBManager.getInstance(mContext).updateUser(mainInfoBean)
                }
            }
            // Every row is marked read and saved, even a row whose type maps to no view code.
            chatEntry.msgRead = true
            ChatDBManager.getInstance(mContext).updateUser(chatEntry)
            // Uses the same view-code mapping as getNewData: peer rows use 113 to 118 and the
            // local user's rows use 110 to 113, 117 and 118.
            if (from == uid) {
                if (TextUtils.equals(
                        type,
                        "btxt"
                    ) || TextUtils.equals(type, "bpic") || TextUtils.equals(
                        type, "boxanswer"
                    )
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            114, chatEntry
                        )
                    )
                } else if (
                    TextUtils.equals(type, "baudio")
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            115, chatEntry
                        )
                    )
                } else if (
                    TextUtils.equals(type, "bvideo")
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            116, chatEntry
                        )
                    )
                } else if (
                    TextUtils.equals(type, "bquestion")
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            113, chatEntry
                        )
                    )
                } else if (
                    TextUtils.equals(type, "banswer")
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            117, chatEntry
                        )
                    )
                } else if (
                    TextUtils.equals(type, "bhint")
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            118, chatEntry
                        )
                    )
                }

            } else {
                if (TextUtils.equals(
                        type,
                        "btxt"
                    ) || TextUtils.equals(type, "bpic") || TextUtils.equals(
                        type, "boxanswer"
                    )
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            110, chatEntry
                        )
                    )
                } else if (
                    TextUtils.equals(type, "baudio")
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            111, chatEntry
                        )
                    )
                } else if (
                    TextUtils.equals(type, "bvideo")
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            112, chatEntry
                        )
                    )
                } else if (
                    TextUtils.equals(type, "bquestion")
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            113, chatEntry
                        )
                    )
                } else if (
                    TextUtils.equals(type, "banswer")
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            117, chatEntry
                        )
                    )
                } else if (
                    TextUtils.equals(type, "bhint")
                ) {
                    chatMultiEntries.add(
                        ChatMultiEntry(
                            118, chatEntry
                        )
                    )
                }
            }

        }
        return chatMultiEntries
    }

    /**
     * Copies a picked image into the chat folder as a timestamped .jpg and records "height&&width"
     * in extra for getSendMsg. The entry is stored with msgStat 2 and shown at the bottom. This
     * method neither uploads nor sends it.
     */
    override fun addImg(
        mContext: Context,
        filePath: String
    ) {
        var img = FileUtils.getChatFilePath(mContext) + System.currentTimeMillis() + ".jpg"
        // A bounds-only decode reads the image size without loading its pixels.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)
        var h = 0
        var w = 0
        // Scaling happens only when both limits are exceeded. An image 4000 tall by 900 wide is
        // saved at full size.
        if (options.outHeight > 1920 && options.outWidth > 1080) {
            // The smaller ratio keeps the aspect ratio while fitting 1080 by 1920. For an image
            // 3000 wide by 4000 tall the ratios are 0.36 and 0.48, so 0.36 gives 1080 by 1440.
            var scale = 1080 / options.outWidth.toFloat()
            val scaleY = 1920 / options.outHeight.toFloat()
            if (scaleY < scale) {
                scale = scaleY
            }

            val matrix = Matrix()
            matrix.postScale(scale, scale)
            val bitmap = Bitmap.createBitmap(
                BitmapFactory.decodeFile(filePath), 0, 0, options.outWidth,
                options.outHeight, matrix, false
            )
            BitmapUtils.saveSmallBitmap2SDCard(bitmap, img)
            h = (options.outHeight * scale).toInt()
            w = (options.outWidth * scale).toInt()

        } else {
            h = options.outHeight
            w = options.outWidth
            BitmapUtils.saveSmallBitmap2SDCard(BitmapFactory.decodeFile(filePath), img)
        }
        val chatEntry = ChatEntry()
        chatEntry.content = img
        // Height comes first, for example "1440&&1080", which is the order getSendMsg reads back.
        chatEntry.extra = h.toString() + "&&" + w.toString()
        chatEntry.created = System.currentTimeMillis().toString()
        chatEntry.from = myid!!.toLong()
        chatEntry.to = uid
        chatEntry.face = myface
        chatEntry.type = "bpic"
        chatEntry.msgId = "" + System.currentTimeMillis()
        chatEntry.chatId = uid
        chatEntry.msgStat = 2
        chatEntry.userId = myid!!.toLong()
        val insertUser = ChatDBManager.getInstance(mContext).insertUser(chatEntry)
        // Summary and view are updated only when the database insert succeeded.
        if (insertUser) {
            mainInfoBean?.msg = "[图片]"
            mainInfoBean?.created = System.currentTimeMillis()
            mainInfoBean?.newMsgTime = System.currentTimeMillis()
            mainInfoBean?.msgType = "pic"
            MainDBManager.getInstance(mContext).updateUser(mainInfoBean)
            val multiEntry = ChatMultiEntry(110, chatEntry)
            mView?.addItem(multiEntry)
            mView?.smoothScrollBottom()
        }
    }

    /**
     * Loads img as a bitmap with Glide and passes it to AddAiImgTarget, together with img, this
     * presenter and the context.
     */
    override fun addAiImg(mContext: Context, img: String) {
        Glide.with(mContext).asBitmap().load(img).into(AddAiImgTarget(img, this, mContext))
    }

    /**
     * Adds an already hosted video. It reads the video's length, stores and shows a bvideo entry
     * with msgStat 0, then sends the entry at once using the consumed msgUUID. The socket send
     * happens whether or not the insert succeeded.
     */
    override fun addAiVideo(
        mContext: Context,
        pic: String,
        video: String
    ) {
        val mmr = MediaMetadataRetriever()
        // This overload of setDataSource takes a URI string plus request headers, and an empty
        // header map is passed.
        mmr.setDataSource(video, HashMap())
        val duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        mmr.release()
        Log.i("chatActivity", "------$duration")
        var dur: Long = 0
        // Duration metadata is in milliseconds and becomes whole seconds, so "65432" gives 65.
        // Missing or empty metadata leaves 0.
        if (duration != null && duration.isNotEmpty()) {
            dur = duration.toInt().toLong() / 1000
        }
        val chatEntry = ChatEntry()
        chatEntry.content = video
        // extra takes the form "poster&&seconds", which getSendMsg splits for bvideo.
        chatEntry.extra = pic + "&&" + dur
        chatEntry.created = System.currentTimeMillis().toString()
        chatEntry.from = myid!!.toLong()
        chatEntry.to = uid
        chatEntry.face = myface
        chatEntry.type = "bvideo"
        chatEntry.msgId = System.currentTimeMillis().toString()
        chatEntry.chatId = uid
        chatEntry.msgStat = 0
        chatEntry.userId = myid!!.toLong()
        val insertUser = ChatDBManager.getInstance(mContext).insertUser(chatEntry)
        if (insertUser) {
            mainInfoBean?.msg = "[视频]"
            mainInfoBean?.created = System.currentTimeMillis()
            mainInfoBean?.newMsgTime = System.currentTimeMillis()
            mainInfoBean?.msgType = "bvideo"
            MainDBManager.getInstance(mContext).updateUser(mainInfoBean)
            val multiEntry = ChatMultiEntry(112, chatEntry)
            mView?.addItem(multiEntry)
            mView?.smoothScrollBottom()
        }
        // The pending id is read and reset to "0", then getMsgId asks the model for the next one,
        // so this id is not read twice.
        val uuid = QzApplication.get().msgUUID
        QzApplication.get().msgUUID = "0"
        getMsgId(mContext)
        mView?.sendSocketMessage(
            getSendMsg(
                chatEntry.type,
                uuid,
                myid.toString() + "",
                uid.toString() + "",
                video,
                chatEntry.extra
            )
        )
    }

    /**
     * Stores a locally chosen video as a pending entry with msgStat 3. It saves the first frame as
     * a poster .jpg and puts both the source path and a target .mp4 path, which this method does
     * not write, into content. It records "poster&&duration" in extra. Nothing is uploaded or sent
     * here.
     */
    override fun addVideo(
        mContext: Context,
        finalVideoPath: String
    ) {
        // Each name comes from its own currentTimeMillis call, so the .jpg and .mp4 names can
        // differ by a millisecond.
        val imgPath = FileUtils.getChatFilePath(mContext) + System.currentTimeMillis() + ".jpg"
        val videoPath = FileUtils.getChatFilePath(mContext) + System.currentTimeMillis() + ".mp4"
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(finalVideoPath)
        val frameAtTime = mmr.getFrameAtTime()
        BitmapUtils.saveSmallBitmap2SDCard(frameAtTime, imgPath)
        // Duration is stored in milliseconds, exactly as the metadata reports it.
        val duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toInt()
        mmr.release()
        val chatEntry = ChatEntry()
        // content takes the form "source&&target", for example "/dcim/a.mp4&&/chat/17.mp4".
        chatEntry.content = finalVideoPath + "&&" + videoPath
        chatEntry.extra = imgPath + "&&" + duration
        chatEntry.created = System.currentTimeMillis().toString()
        chatEntry.from = myid!!.toLong()
        chatEntry.to = uid
        chatEntry.face = myface
        chatEntry.type = "bvideo"
        chatEntry.msgId = System.currentTimeMillis().toString()
        chatEntry.chatId = uid
        chatEntry.msgStat = 3
        chatEntry.userId = myid!!.toLong()
        val insertUser = ChatDBManager.getInstance(mContext).insertUser(chatEntry)
        if (insertUser) {
            mainInfoBean?.msg = "[视频]"
            mainInfoBean?.created = System.currentTimeMillis()
            mainInfoBean?.newMsgTime = System.currentTimeMillis()
            mainInfoBean?.msgType = "bvideo"
            MainDBManager.getInstance(mContext).updateUser(mainInfoBean)
            val multiEntry = ChatMultiEntry(112, chatEntry)
            mView?.addItem(multiEntry)
            mView?.smoothScrollBottom()
        }
    }

    /**
     * Picks the sending identity. When from is "aides" it uses the summary row's msg_user_id and
     * msg_user_face, or else userEntry. Otherwise it uses the logged-in application user and falls
     * back to the "uid" and "face" preferences, which default to 0 and an empty string. If from is
     * "aides" and both sources are null, myid and myface keep their previous values. The view's
     * own avatar is set in every case.
     */
    private fun initMyInfo(mContext: Context) {
        if (from == "aides") {
            if (mainInfoBean != null) {
                myid = mainInfoBean!!.msg_user_id.toInt()
                myface = mainInfoBean!!.msg_user_face
            } else {
                if (userEntry != null) {
                    myid = userEntry!!.uid
                    myface = userEntry!!.face
                }
            }
        } else {
            if (QzApplication.get().userEntry != null) {
                myid = QzApplication.get().userEntry?.uid
                myface = QzApplication.get().userEntry?.face
            } else {
                val pre =
                    mContext.getSharedPreferences("userEntry", Context.MODE_PRIVATE)
                myid = pre.getInt("uid", 0)
                myface = pre.getString("face", "")
            }
        }
        mView?.setMyHead(myface)
    }

    /**
     * Reloads the screen for a new intent that carries a summary row. It refreshes the peer id,
     * avatar and nickname title, loads history, and zeroes and saves the unread count. Unlike
     * initData it does not touch the badge, the people entry, the remark or the AI hint.
     * initMyInfo runs last, so the history query uses the myid from before it.
     */
    override fun onNewIntent(mContext: Context) {
        if (mainInfoBean != null) {

            uid = mainInfoBean!!.uid
            QzApplication.get().chatUid = uid
            face = mainInfoBean!!.face
            mView?.setOtherFace(face)
            val nick = mainInfoBean!!.nick
            if (!TextUtils.isEmpty(nick)) {
                mView?.setBarTitle(nick)
            }
            val list =
                ChatDBManager.getInstance(mContext).queryUserList(uid, mView?.getAdapterDataSize()!! - 1, myid!!
                )
            mainInfoBean!!.msgNum = 0
            MainDBManager.getInstance(mContext).updateUser(mainInfoBean)
            if (list != null && list.isNotEmpty()) {
                mView?.refreshItem(true, this.getData(mContext, list, true))
            }
        }
        initMyInfo(mContext)
    }

    /**
     * Sends a text message and can also store it. It returns early when myid is 0 and sends over
     * the socket only when uid is set. With storeLocally false it stops after the send. The stored
     * entry takes the consumed msgUUID as its msgId, or a timestamp when that id is "0", and gets
     * msgStat 1 when the socket send did not succeed.
     */
    fun sendTxt(
        activity: Activity,
        content: String,
        extra: String,
        storeLocally: Boolean
    ) {
        if (myid != null && myid == 0) {
            return
        }
        var isSend = false
        val uuid = QzApplication.get().msgUUID
        // The reset and the id refill happen even when nothing is sent below, so every call that
        // passes the myid check spends the pending id.
        QzApplication.get().msgUUID = "0"
        getMsgId(activity)
        if ((myid == null || myid != 0) && uid != 0L) {
            val sendSocketMessage = mView?.sendSocketMessage(
                getSendMsg(
                    "btxt",
                    uuid,
                    myid.toString() + "",
                    uid.toString() + "",
                    content,
                    extra
                )
            )
            // The socket call's Boolean result is the only success signal, and it decides the
            // stored status below.
            isSend = sendSocketMessage!!
        }

        if (!storeLocally) {
            return
        }
        val entry = ChatEntry()
        entry.type = "btxt"
        entry.layout = ""
        entry.face = myface
        entry.created = System.currentTimeMillis().toString()
        entry.content = content
        entry.extra = extra
        entry.from = myid!!.toLong()
        if (!TextUtils.equals(uuid, "0")) {
            entry.msgId = uuid
        } else {
            entry.msgId = "" + System.currentTimeMillis()
        }
        entry.chatId = uid
        entry.to = uid
        entry.userId = myid!!.toLong()
        entry.msgRead = true

        // A successful send leaves msgStat as ChatEntry sets it; only a failed or skipped send is
        // marked 1.
        if (!isSend) {
            entry.msgStat = 1
        }
        val multiEntry = ChatMultiEntry<ChatEntry>(110, entry)
        val insertUser = ChatDBManager.getInstance(activity).insertUser(entry)
        // The row reaches the view only after a successful insert. The summary holds the raw text
        // rather than a label.
        if (insertUser) {
            mainInfoBean!!.created = System.currentTimeMillis()
            mainInfoBean!!.newMsgTime = System.currentTimeMillis()
            mainInfoBean!!.msg = content

            mainInfoBean!!.msgType = "btxt"
            MainDBManager.getInstance(activity).updateUser(mainInfoBean)
            mView?.addItem(multiEntry)
            mView?.smoothScrollBottom()
        }
    }

    /**
     * Makes bean the conversation's last message in the summary. msgType is copied as is, msg gets
     * the content for text and hint types or a fixed label for media and question types, and both
     * timestamps come from bean.created. A type outside the when keeps the previous msg. A null
     * bean changes nothing.
     */
    override fun refreshMainInfoBeanLastMsg(
        activity: AppCompatActivity,
        bean: ChatEntry?
    ) {
        if (bean != null) {
            val type = bean.type
            mainInfoBean!!.msgType = type
            when (type) {
                "btxt" -> mainInfoBean!!.msg = bean.content
                "baudio" -> mainInfoBean!!.msg = "[语音]"
                "bpic" -> mainInfoBean!!.msg = "[图片]"
                "bhint" -> mainInfoBean!!.msg = bean.content
                "bquestion" -> mainInfoBean!!.msg = "[互动问答]"
                "banswer" -> mainInfoBean!!.msg = "[互动问答]"
                "bvideo" -> mainInfoBean!!.msg = "[视频]"
            }
            mainInfoBean!!.created = bean.created.toLong()
            mainInfoBean!!.newMsgTime = bean.created.toLong()
            MainDBManager.getInstance(activity).updateUser(mainInfoBean)
        }
    }

    /**
     * Builds a banswer message from the question-to-answer map, using a freshly consumed id, and
     * sends it. Nothing is stored locally.
     */
    override fun replyQs(
        activity: Activity, map: HashMap<String, String>
    ) {
        val uuid = QzApplication.get().msgUUID
        QzApplication.get().msgUUID = "0"
        getMsgId(activity)
        val answMsg = getAnswMsg(uuid, myid.toString() + "", uid.toString() + "", map)
        mView?.sendSocketMessage(answMsg)
    }

    /**
     * Sends result to the peer as a bhint message, then records a local hint that names the peer's
     * nickname through creatHintChat.
     */
    override fun refuseQs(activity: AppCompatActivity, result: String) {
        val uuid = QzApplication.get().msgUUID
        QzApplication.get().msgUUID = "0"
        getMsgId(activity)
        val sendMsg = getSendMsg("bhint", uuid, myid.toString() + "", uid.toString() + "", result, "")
        mView?.sendSocketMessage(sendMsg)
        // creatHintChat reads msgUUID again after it was reset to "0" above. Unless model.getId
        // has stored a new id in between, the hint row gets a timestamp msgId.
        creatHintChat(activity, "你拒绝了\"${mainInfoBean!!.nick}\"的了解请求")

    }

    /**
     * Stores and shows a local hint row with msgStat 1 and the peer's avatar. The row is added to
     * the view before the insert result is checked, so only the summary update depends on the
     * insert.
     */
    private fun creatHintChat(activity: AppCompatActivity, hint: String) {
        val uuid = QzApplication.get().msgUUID
        QzApplication.get().msgUUID = "0"
        getMsgId(activity)
        val entry = ChatEntry()
        entry.type = "bhint"
        entry.layout = ""
        entry.face = face
        entry.created = System.currentTimeMillis().toString()
        entry.content = hint
        entry.extra = ""
        entry.from = myid!!.toLong()
        if (!TextUtils.equals(uuid, "0")) {
            entry.msgId = uuid
        } else {
            entry.msgId = "" + System.currentTimeMillis()
        }
        entry.chatId = uid
        entry.to = uid
        entry.userId = myid!!.toLong()
        entry.msgRead = true
        entry.msgStat = 1
        val insertUser = ChatDBManager.getInstance(activity).insertUser(entry)
        val multiEntry = ChatMultiEntry<ChatEntry>(
            118, entry
        )
        mView?.addItem(multiEntry)
        if (insertUser) {
            mainInfoBean!!.created = System.currentTimeMillis()
            mainInfoBean!!.newMsgTime = System.currentTimeMillis()
            mainInfoBean!!.msg = hint
            mainInfoBean!!.msgType = "bhint"
            MainDBManager.getInstance(activity).updateUser(mainInfoBean)
        }
    }

    /**
     * Uploads the media paths and leaves status, sending and refresh to UploadVideoMediaCallback.
     * The callback receives the label view, this presenter, the entry and its adapter position.
     */
    fun uploadVideoMedia(
        type: String, activity: Activity, s: String,
        media: ArrayList<String>, pTv: TextView?, bean: ChatEntry, position: Int
    ) {
        model.uploadMedia(activity, "", media, UploadVideoMediaCallback(pTv, this, activity, type, bean, position))
    }

    /**
     * Uploads picture or audio files. An unsuccessful response or a transport error sets msgStat
     * 2, refreshes the row and shows the HTTP code in a toast. A successful response goes on to
     * paresResult.
     */
    fun uploadPicOrAudioMedia(
        type: String, activity: Activity,
        s: String, media: ArrayList<String>, pTv: TextView?, bean: ChatEntry,
        position: Int
    ) {
        model.uploadMedia(activity, "", media, object : StringCallback() {
            override fun onSuccess(response: Response<String>) {
                if (!response.isSuccessful) {
                    bean.msgStat = 2
                    mView?.notifyAdapterItemChanged(position)
                    TipsUtil.showToast(activity, "" + response.code())
                } else {
                    paresResult(activity, type, response.body(), bean, position)
                }
            }

            override fun onError(response: Response<String>) {
                super.onError(response)
                bean.msgStat = 2
                mView?.notifyAdapterItemChanged(position)
                TipsUtil.showToast(activity, "" + response.code())
            }
        })
    }

    /**
     * Turns an upload reply into a socket message. With stat "ok" and one attachment, it sends
     * that file with the local "height&&width" for pictures or the server's extra for other types.
     * With two attachments, it sends a picture plus a voice file, taking the duration from
     * entry.extra. A successful send sets msgStat 0 and adopts the consumed id, while a failed or
     * skipped send sets 1. After any reply, even a JSON error, the entry is marked read, saved and
     * its row refreshed.
     */
    fun paresResult(
        activity: Activity,
        type: String,
        result: String,
        entry: ChatEntry,
        position: Int
    ) {
        try {
            val jsonObject = JSONObject(result)
            val stat = jsonObject.getString("stat")
            if (TextUtils.equals("ok", stat)) {
                val array = jsonObject.getJSONArray("att")
                // The id is consumed only after the upload reply reports ok.
                val uuid = QzApplication.get().msgUUID
                QzApplication.get().msgUUID = "0"
                model.getId(activity)
                if (array != null && array.length() > 0) {
                    if (array.length() == 1) {
                        val jsonObject1 = array.getJSONObject(0)
                        val file = jsonObject1.getString("file")
                        val extra = jsonObject1.getString("extra")
                        // Before sending, myid is refreshed from the logged-in user, or from the
                        // summary row when from is "aides".
                        if (QzApplication.get().userEntry != null) {
                            myid = QzApplication.get().userEntry?.uid
                        }
                        if (from == "aides") {
                            myid = mainInfoBean!!.msg_user_id.toInt()
                        }
                        var isSend = false
                        if ((myid == null || myid != 0) && uid != 0L) {
                            var sendSocketMessage: Boolean? = false
                            if (TextUtils.equals(type, "bpic")) {
                                sendSocketMessage = mView?.sendSocketMessage(
                                    getSendMsg(
                                        type,
                                        uuid,
                                        myid.toString() + "",
                                        uid.toString() + "",
                                        file, entry.extra
                                    )
                                )
                                isSend = sendSocketMessage ?: false
                            } else {
                                sendSocketMessage = mView?.sendSocketMessage(
                                    getSendMsg(
                                        type,
                                        uuid,
                                        myid.toString() + "",
                                        uid.toString() + "",
                                        file, extra
                                    )
                                )
                                isSend = sendSocketMessage ?: false
                            }
                            if (isSend) {
                                entry.msgStat = 0
                                if (!TextUtils.equals(uuid, "0")) {
                                    entry.msgId = uuid
                                }
                            } else {
                                entry.msgStat = 1
                            }
                        } else {
                            //未登录状态，暂存数据库
                            entry.msgStat = 1
                        }
                    }
                    // Not an else branch, but a length of 1 or 2 matches exactly one block. Longer
                    // arrays match neither block and leave msgStat unchanged.
                    if (array.length() == 2) {
                        val jsonObject1 = array.getJSONObject(0)
                        val img = jsonObject1.getString("file")
                        val voiceObject = array.getJSONObject(1)
                        val voice = voiceObject.getString("file")
                        // Assigned unconditionally, so myid is null when no application user is
                        // set. The send check below accepts a null myid.
                        myid = QzApplication.get().userEntry?.uid

                        if (from == "aides") {
                            myid = mainInfoBean!!.msg_user_id.toInt()
                        }
                        var dura = entry.extra
                        // A two-part extra supplies its second part, so "a.jpg&&12" gives "12".
                        // Any other shape sends "0".
                        val parts = dura.split("&&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        dura = if (parts.size == 2) {
                            parts[1]
                        } else {
                            "0"
                        }

                        var isSend = false
                        if ((myid == null || myid != 0) && uid != 0L) {
                            val sendSocketMessage = mView?.sendSocketMessage(
                                getSendMsg(
                                    type,
                                    uuid,
                                    myid.toString() + "",
                                    uid.toString() + "",
                                    img,
                                    "$voice&&$dura"
                                )
                            )
                            isSend = sendSocketMessage ?: false
                            if (isSend) {
                                entry.msgStat = 0
                                if (!TextUtils.equals(uuid, "0")) {
                                    entry.msgId = uuid
                                }
                            } else {
                                entry.msgStat = 1
                            }
                        } else {
                            //未登录状态，暂存数据库
                            entry.msgStat = 1
                        }
                    }

                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Runs after the try block, so the entry is saved and refreshed even when parsing failed.
        entry.msgRead = true
        ChatDBManager.getInstance(activity).updateUser(entry)
        mView?.notifyAdapterItemChanged(position)
    }

    /**
     * Builds the JSON envelope for a banswer message: type "message", range "private", sender,
     * receiver and id. Its data holds a creation time and a qlist array of question and answer
     * pairs. Returns an empty string when JSONObject throws JSONException.
     */
    fun getAnswMsg(id: String, from: String, to: String, map: HashMap<String, String>): String {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("type", "message")
            jsonObject.put("act", "banswer")
            jsonObject.put("created", System.currentTimeMillis())
            jsonObject.put("range", "private")
            jsonObject.put("from", from)
            jsonObject.put("to", to)
            jsonObject.put("id", id)

            val jsonObject1 = JSONObject()
            jsonObject1.put("created", System.currentTimeMillis())
            val jsonArray = JSONArray()
            val keySet = map.keys
            // There is one question/answer object per map key, in HashMap iteration order, which
            // nothing here fixes.
            for (question in keySet) {
                val jsonObject2 = JSONObject()
                jsonObject2.put("question", question)
                jsonObject2.put("answer", map[question])
                jsonArray.put(jsonObject2)
            }
            jsonObject1.put("qlist", jsonArray)
            jsonObject.put("data", jsonObject1)
            return jsonObject.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * Builds the JSON envelope used for every other socket message here and renders the content as
     * markup chosen by act: txt tags for btxt and bhint, and pic, sound or movie tags for media.
     * data.created and data.expire come from two separate clock reads. Any other act leaves the
     * content empty. Returns an empty string on JSONException.
     */
    fun getSendMsg(
        act: String,
        id: String,
        from: String,
        to: String,
        content: String,
        extra: String
    ): String {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("type", "message")
            jsonObject.put("act", act)
            jsonObject.put("created", System.currentTimeMillis())
            jsonObject.put("range", "private")
            jsonObject.put("from", from)
            jsonObject.put("to", to)
            jsonObject.put("id", id)

            val jsonObject1 = JSONObject()
            jsonObject1.put("created", System.currentTimeMillis())
            jsonObject1.put("expire", System.currentTimeMillis())
            jsonObject1.put("layout", "")
            jsonObject1.put("extra", extra)
            val stringBuilder = StringBuilder()
            // Kotlin's infix or on Booleans evaluates both sides, which gives the same result as
            // || here.
            if (TextUtils.equals(act, "btxt") or TextUtils.equals(act, "bhint")) {
                stringBuilder.append("<txt>").append(content).append("</txt>")
            } else if (TextUtils.equals(act, "bpic")) {
                // extra is "height&&width"
                val parts = extra.split("&&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                var height = ""
                var width = ""
                // Anything other than exactly two parts leaves both sizes empty.
                if (parts.size == 2) {
                    height = parts[0]
                    width = parts[1]
                }
                // For extra "1920&&1080" the tag gets width="1080" and height="1920". If the extra
                // format changes, both this block and addImg must change together.
                stringBuilder.append("<pic src=\"").append(content).append("\"").append("width=\"").append(width).append("\"")
                    .append("height=\"").append(height).append(
                    "\"></pic>"
                )
            } else if (TextUtils.equals(act, "baudio")) {
                // Removes every "dura" substring, so "dura12" becomes "12". A plain number such as
                // the one createChatEntry stores passes through unchanged.
                val dura = extra.replace(Regex("dura"), "")
                stringBuilder.append("<sound src=\"").append(content).append("\"").append("dura=\"").append(dura).append("\"")
                    .append(
                        "></sound>"
                    )
            } else if (TextUtils.equals(act, "bvideo")) {
                // extra is "poster&&duration"
                val parts = extra.split("&&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                var poster = ""
                var dura = ""
                if (parts.isNotEmpty()) {
                    poster = parts[0]
                    dura = ""
                    if (parts.size == 2) {
                        dura = parts[1]
                    }
                }
                stringBuilder.append("<movie src=\"").append(content).append("\"").append("dura=\"").append(dura).append("\"")
                    .append(
                        "poster=\""
                    )
                    .append(poster)
                    .append("\"></movie>")
            }
            jsonObject1.put("content", stringBuilder.toString())
            jsonObject.put("data", jsonObject1)
            // Logs the whole message, content included, at error level on every call.
            Log.e("ChatPresenter", "dataString:$jsonObject")
            return jsonObject.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * Passes the download to FileUtils. ChatDownloadCallback receives the entry and the context to
     * deal with the outcome.
     */
    override fun downloadFile(
        mContext: Context, content: String,
        contentName: String, mFileRelativeUrl: String, bean: ChatEntry
    ) {
        FileUtils.downloadFile(
            mContext, content, contentName, mFileRelativeUrl,
            ChatDownloadCallback(
                bean,
                mContext
            )
        )
    }

    /**
     * Either sends a small video as it is or compresses it with the medium preset. In the small
     * case it hides v, points content at the input path and sets msgStat 2, then refreshes the row
     * after 150 ms through v.postDelayed; with a null v the row is not refreshed. In the large
     * case, v, the entry, the output path and the position go to CompressVideoListener.
     */
    override fun compressVideo(
        v: View?, inputP: String, outputP: String, bean: ChatEntry, position: Int
    ) {
        // files under 10 MB are sent without compression
        if (FileSizeUtil.getFileOrFilesSize(
                inputP,
                3
            ) < 10
        ) {
            v?.visibility = View.INVISIBLE
            bean.msgStat = 2
            bean.content = inputP
            v?.postDelayed({
                mView?.notifyAdapterItemChanged(position)
            }, 150)

        } else {
            VideoCompress.compressVideoMedium(inputP, outputP, CompressVideoListener(v, bean, outputP, this, position))
        }

    }

    /**
     * Builds an outgoing baudio entry without storing it. The duration goes into extra as plain
     * text, msgStat is 2, and msgId and created come from separate clock reads.
     */
    override fun createChatEntry(
        filePath: String, dura: Int,
        myid: Long, uid: Long, myface: String
    ): ChatEntry {
        val chatEntry = ChatEntry()
        chatEntry.content = filePath
        chatEntry.extra = dura.toString()
        chatEntry.created = System.currentTimeMillis().toString()
        chatEntry.from = myid
        chatEntry.to = uid
        chatEntry.face = myface
        chatEntry.type = "baudio"
        chatEntry.msgId = System.currentTimeMillis().toString()
        chatEntry.chatId = uid
        chatEntry.msgStat = 2
        chatEntry.userId = myid
        return chatEntry
    }

    /**
     * Asks the model for a new message id. The send paths call it right after resetting msgUUID to
     * "0".
     */
    fun getMsgId(activity: Context) {
        model.getId(activity)
    }

    /**
     * When uid equals the logged-in user's id, deletes the summary row if there is one and
     * finishes the screen. The caller keeps running afterwards.
     */
    fun checkIsMine(mContext: Context) {
        if (uid == QzApplication.get().userEntry!!.uid.toLong()) {
            if (mainInfoBean != null) {
                MainDBManager.getInstance(mContext).deleteUser(mainInfoBean)
            }
            mView?.finishActivity()
        }
    }

    /**
     * Subtracts this chat's unread count from the stored total, floors the result at 0 and writes
     * it back with a synchronous commit. The launcher badge is capped at 99 but the stored value
     * is not: a total of 150 minus 20 shows 99 and stores 130.
     */
    fun setShortcut(
        mContext: Context, edit: SharedPreferences.Editor,
        newMsgNumb: Int, msgNum: Int
    ) {
        var remaining = newMsgNumb - msgNum
        if (remaining < 0) {
            remaining = 0
        }
        ShortcutBadger.applyCount(mContext, if (remaining > 99) 99 else remaining)
        edit.putInt("newMsgNumb", remaining)
        edit.commit()
    }

    /**
     * Requests storage permission, and the denial callback shows the read-write permission view.
     * When the result arrives, a grant opens the picker and a refusal shows a toast; either way
     * the permission view is then dismissed with the result. The picker offers images and videos,
     * up to 9 items, with videos up to 120 seconds.
     */
    override fun openGallery(activity: AppCompatActivity, requestCode: Int) {
        RxPsermissionsUtils.request(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), {//拒絕
            mView?.showPermissionView(BasePermissionDialog.MODEL_RW)
        }).subscribe { aBoolean ->
            if (aBoolean) {
                PictureSelector.create(activity)
                    .openGallery(PictureMimeType.ofAll())
                    .isWeChatStyle(true)
                    .loadImageEngine(GlideEngine.createGlideEngine())
                    .isWithVideoImage(true)
                    .videoMaxSecond(120)
                    .maxSelectNum(9)
                    .forResult(requestCode)
            } else {
                TipsUtil.showToast(activity, "您没有授权该权限，请在设置中打开授权")
            }
            mView?.dissPermissionView(aBoolean)
        }
    }

    /**
     * Follows the same permission flow as openGallery with the camera permission added, then opens
     * the camera for a photo.
     */
    override fun takePhoto(activity: AppCompatActivity, requestCode: Int) {

        RxPsermissionsUtils.request(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            {//拒絕
                mView?.showPermissionView(BasePermissionDialog.MODEL_RW)
            }).subscribe { aBoolean ->
            if (aBoolean) {
                PictureSelector.create(activity)
                    .openCamera(PictureMimeType.ofImage())
                    .loadImageEngine(GlideEngine.createGlideEngine())
                    .forResult(requestCode)
            } else {
                TipsUtil.showToast(activity, "您没有授权该权限，请在设置中打开授权")
            }
            mView?.dissPermissionView(aBoolean)
        }
    }

    /**
     * Below API level N this does nothing. Otherwise it asks for storage, audio and camera, shows
     * the audio-video permission view on denial, and opens the camera for video at quality 1.
     */
    override fun recordVideo(activity: AppCompatActivity, requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            RxPsermissionsUtils.request(
                activity,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA
                ),
                {//拒絕
                    mView?.showPermissionView(BasePermissionDialog.MODEL_AV)
                }).subscribe { aBoolean ->
                if (aBoolean) {
                    PictureSelector.create(activity)
                        .openCamera(PictureMimeType.ofVideo())
                        .loadImageEngine(GlideEngine.createGlideEngine())
                        .videoQuality(1)
                        .forResult(requestCode)
                } else {
                    TipsUtil.showToast(activity, "您没有授权该权限，请在设置中打开授权")
                }
                mView?.dissPermissionView(aBoolean)

            }

        }
    }

    /**
     * Starts ChatAVActivity as the initiator of an audio call, passing both ids as strings.
     */
    override fun audioChat(mContext: Context) {
        mContext.startActivity(
            Intent(
                mContext,
                ChatAVActivity::class.java
            ).putExtra("start", "audio")
                .putExtra("invoke", "initiator")
                .putExtra("from", myid.toString() + "")
                .putExtra("to", uid.toString() + "")
        )
    }

    /**
     * Same as audioChat, except that "start" is "video".
     */
    override fun videoChat(mContext: Context) {
        mContext.startActivity(
            Intent(
                mContext,
                ChatAVActivity::class.java
            ).putExtra("start", "video")
                .putExtra("invoke", "initiator")
                .putExtra("from", myid.toString() + "")
                .putExtra("to", uid.toString() + "")
        )
    }

    /**
     * Blocks the peer through the model, with AddBlackCallback handling the reply.
     */
    override fun addBlack(activity: AppCompatActivity) {
        model.addblack(activity, uid.toString(), AddBlackCallback(activity))
    }

    /**
     * Blocks the peer and reports them with the given text, with AddBlackAndReportCallback
     * handling the reply.
     */
    override fun addBlackAndReport(activity: AppCompatActivity, string: String) {
        model.addBlackAndReport(activity, uid.toString(), string, AddBlackAndReportCallback(activity))
    }

    /**
     * Removes the peer through model.delLove. RemoveLoveCallback also receives this presenter.
     */
    override fun removeLove(activity: AppCompatActivity) {
        model.delLove(activity, uid.toString(), RemoveLoveCallback(activity, this))

    }

    /**
     * Fetches the AI message for this peer and shows it only when the call succeeded and stat is
     * "ok". No other outcome is handled.
     */
    private fun getAiHint(mContext: Context) {
        Log.i("getaimsg", "------pres:------getAiHint:$uid")
        model.getAiMsg(mContext, uid, object : JsonCallback<BaseEntry<AiEntry>>() {
            override fun onSuccess(response: Response<BaseEntry<AiEntry>>) {
                if (response.isSuccessful && response.body().stat == "ok") {
                    mView?.showAiMsg(response.body().infor!!)
                }
            }

        })

    }

    /**
     * Shows the cached AI entry once and then clears it. With no cached entry it fetches one the
     * same way getAiHint does.
     */
    override fun showAi(activity: AppCompatActivity) {
        if (currentAiEntry != null) {
            mView?.showAiMsg(currentAiEntry!!)
            currentAiEntry = null
        } else {
            Log.i("getaimsg", "------pres:------shoai:$uid")
            model.getAiMsg(activity, uid, object : JsonCallback<BaseEntry<AiEntry>>() {
                override fun onSuccess(response: Response<BaseEntry<AiEntry>>) {
                    if (response.isSuccessful && response.body().stat == "ok") {
                        mView?.showAiMsg(response.body().infor!!)
                    }

                }

            })
        }

    }

    /**
     * Opens a profile page. For the logged-in user's own id, it puts that user alone into
     * UserListPage.data and opens OtherSpaceActivity at position 0 with the custom transition. Any
     * other id is loaded through SpaceModel.getUserList and handled by OtherSpaceCallback.
     */
    override fun toOtherActivity(activity: AppCompatActivity, uid: Long) {
        val userEntry = QzApplication.get().userEntry
        if (uid.toInt() == userEntry!!.uid) {
            val list = ArrayList<UserEntry>()
            list.add(userEntry)
            UserListPage.data = list
            activity.startActivity(Intent(activity, OtherSpaceActivity::class.java).putExtra("p", 0))
            activity.overridePendingTransition(R.anim.start_anim_enter, R.anim.start_anim_exit)

        } else {
            SpaceModel.getUserList(
                this,
                uid.toString(),
                OtherSpaceCallback(
                    activity
                )
            )
        }
    }


}
