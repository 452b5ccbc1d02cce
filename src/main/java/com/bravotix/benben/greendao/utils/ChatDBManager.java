/*
 * Stores chat messages through greenDAO, with one instance owning the open helper and each call
 * reading or writing through a fresh DAO. insertUser skips a message whose msgId already exists
 * for the same user. queryUserList reads one conversation newest-first in pages of PAGE_SIZE rows,
 * offset by the number of rows the caller already shows.
 */
package com.bravotix.benben.greendao.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bravotix.benben.greendao.entry.ChatEntry;
import com.bravotix.benben.greendao.gen.ChatEntryDao;
import com.bravotix.benben.greendao.gen.DaoMaster;

import java.util.List;

/**
 * 聊天记录表, 与会话表同库(bb_db). 每个方法新建session, 不共享实体缓存.
 */
public class ChatDBManager {
    private static final String dbName = "bb_db";
    private static final int PAGE_SIZE = 20;
    private static ChatDBManager mInstance;
    private MySQLiteOpenHelper openHelper;

    private ChatDBManager(Context context) {
        // Keeps the application context, so the long-lived instance does not hold on to whichever
        // Activity first asked for it.
        openHelper = new MySQLiteOpenHelper(context.getApplicationContext(), dbName, null);
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static ChatDBManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (ChatDBManager.class) {
                if (mInstance == null) {
                    mInstance = new ChatDBManager(context);
                }
            }
        }
        return mInstance;
    }

    private ChatEntryDao dao(boolean write) {
        SQLiteDatabase db = write ? openHelper.getWritableDatabase() : openHelper.getReadableDatabase();
        return new DaoMaster(db).newSession().getChatEntryDao();
    }

    /**
     * 同一用户下msgId已存在则不插入并返回false, 否则插入返回true
     */
    public boolean insertUser(ChatEntry entry) {
        ChatEntryDao dao = dao(true);
        // Duplicates are judged by msgId and userId together, so the same msgId stored under a
        // different userId still counts as new.
        long count = dao.queryBuilder().where(ChatEntryDao.Properties.MsgId.eq(entry.getMsgId()),
                ChatEntryDao.Properties.UserId.eq(entry.getUserId())).count();
        if (count > 0) {
            return false;
        }
        dao.insert(entry);
        return true;
    }

    public void updateUser(ChatEntry entry) {
        dao(true).update(entry);
    }

    public void deleteUser(ChatEntry entry) {
        dao(true).delete(entry);
    }

    /**
     * 与chatId的聊天记录, 从新到旧, 跳过已显示的offset条后取一页
     */
    public List<ChatEntry> queryUserList(long chatId, int offset, int userId) {
        // Sorted by Created and then Id, both descending, so equal timestamps keep a fixed order.
        // With offset 40 this returns rows 41 to 60 counted from the newest, and a negative offset
        // is treated as 0.
        return dao(false).queryBuilder()
                .where(ChatEntryDao.Properties.ChatId.eq(chatId), ChatEntryDao.Properties.UserId.eq(userId))
                .orderDesc(ChatEntryDao.Properties.Created, ChatEntryDao.Properties.Id)
                .limit(PAGE_SIZE).offset(Math.max(0, offset))
                .list();
    }

    public List<ChatEntry> queryUserAllData(long userId) {
        return dao(false).queryBuilder().where(ChatEntryDao.Properties.UserId.eq(userId)).list();
    }
}
