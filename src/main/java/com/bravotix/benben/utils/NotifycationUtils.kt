package com.bravotix.benben.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.bravotix.benben.greendao.entry.MainInfoBean
import com.bravotix.benben.ui.chat.ChatActivity

/**
 * 新消息通知, 所有聊天消息共用通知 id 1, 点击打开与该用户的聊天
 */
class NotifycationUtils private constructor(context: Context) {
    private val context: Context = context.applicationContext
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "聊天消息", NotificationManager.IMPORTANCE_HIGH))
        }
    }

    /**
     * isSelfMsg 为false时消息是发给运营账号的, 以运营身份("aides")打开聊天
     */
    fun addChatMsgNotify(text: String?, bean: MainInfoBean, isSelfMsg: Boolean) {
        val intent = Intent(context, ChatActivity::class.java)
            .putExtra("bean", bean)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (!isSelfMsg) intent.putExtra("from", "aides")
        val pi = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(bean.nick)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()
        manager.notify(CHAT_NOTIFY_ID, notification)
    }

    fun cancelNotify(id: Int) {
        manager.cancel(id)
    }

    companion object {
        private const val CHANNEL_ID = "benben_chat"
        private const val CHAT_NOTIFY_ID = 1
        private var instance: NotifycationUtils? = null

        @JvmStatic
        fun getInstance(context: Context): NotifycationUtils {
            return instance ?: NotifycationUtils(context).also { instance = it }
        }
    }
}
