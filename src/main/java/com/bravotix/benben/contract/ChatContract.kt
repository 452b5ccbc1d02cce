/*
 * Declares the chat screen's MVP contract. The Model uploads media and reports back through an
 * OkGo StringCallback, the Presenter lists chat actions such as media capture, AI content, calls,
 * blocking and downloads, and the View lists the UI operations it must offer. Messages are
 * ChatEntry values wrapped in ChatMultiEntry throughout.
 */
package com.bravotix.benben.contract

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.bravotix.benben.base.BaseView
import com.lzy.okgo.callback.StringCallback
import com.bravotix.benben.entry.AiEntry
import com.bravotix.benben.entry.ChatMultiEntry
import com.bravotix.benben.greendao.entry.ChatEntry

interface ChatContract {

    interface Model {
        /**
         * Returns nothing; the upload outcome arrives only through callback, so follow-up work
         * belongs in its handlers.
         */
        fun uploadMedia(activity: Activity, extra: String, media: ArrayList<String>, callback: StringCallback)

    }


    interface Presenter {
        fun initData(mContext: Context)

        fun showAi(activity: AppCompatActivity)


        fun audioChat(mContext: Context)
        fun videoChat(mContext: Context)

        fun replyQs(activity: Activity, answers: HashMap<String, String>)
        /**
         * One of the two Presenter methods that return a value; it takes the current items and
         * gives back a mutable list of the same element type.
         */
        fun getNewData(mContext: Context, datas: List<ChatMultiEntry<ChatEntry>>): MutableList<ChatMultiEntry<ChatEntry>>
        fun addAiImg(mContext: Context, data: String)
        fun addAiVideo(mContext: Context, path: String, data: String)


        fun compressVideo(v: android.view.View?, path: String, outPutListPath: String, bean: ChatEntry, itemPosition: Int)
        fun toOtherActivity(activity: AppCompatActivity, uid: Long)//跳转到别人主页

        fun removeLove(activity: AppCompatActivity)  //移除信任

        fun downloadFile(
            context: Context,
            content: String,
            contentName: String,
            mFileRelativeUrl: String,
            chatEntry: ChatEntry
        )//下载文件


        /**
         * Each capture method takes a requestCode from the caller, so the gallery, video and photo
         * results can be told apart.
         */
        fun openGallery(activity: AppCompatActivity, requestCode: Int)//打开图框
        fun recordVideo(activity: AppCompatActivity, requestCode: Int)//录视频
        fun takePhoto(activity: AppCompatActivity, requestCode: Int)//拍照


        fun addVideo(mActivity: Context, path: String)
        fun addImg(mActivity: Context, path: String)
        fun addBlack(activity: AppCompatActivity)//加黑
        fun refuseQs(activity: AppCompatActivity, result: String)
        fun addBlackAndReport(activity: AppCompatActivity, result: String)
        /**
         * chatEntry may be null, so implementations must cope with being given no message.
         */
        fun refreshMainInfoBeanLastMsg(activity: AppCompatActivity, chatEntry: ChatEntry?)
        fun onNewIntent(mContext: Context)

        fun createChatEntry(file: String, duration: Int, myid: Long, uid: Long,myface: String): ChatEntry//新建聊天消息

    }

    interface View : BaseView {

        fun setMyHead(imgUrl: String?)
        fun setOtherFace(imgUrl: String?)
        fun refreshItem(isNew: Boolean, newMsg: List<ChatMultiEntry<ChatEntry>>)
        fun showNewMsg(size: Int)

        fun addItem(entity: ChatMultiEntry<ChatEntry>)
        fun sendSocketMessage(sendMsg: String): Boolean


        /**
         * Showing takes an Int state while dismissing takes a Boolean, so the two calls do not
         * share one state type.
         */
        fun showPermissionView(state: Int)
        fun dissPermissionView(state: Boolean)
        fun showAiMsg(currentAiEntry: AiEntry)
        fun getAdapterDataSize(): Int

        fun smoothScrollBottom()
        fun finishActivity()

        fun setBarTitle(remark: String)
        /**
         * position indexes the adapter data, so it should lie below getAdapterDataSize().
         */
        fun notifyAdapterItemChanged(position: Int)

    }


}
