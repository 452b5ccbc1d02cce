/*
 * Reads and writes PeopleEntry rows in the benben_db_people database through greenDAO. The
 * instance from getInstance holds one MySQLiteOpenHelper, and each method wraps a readable or
 * writable database in a new DaoMaster and DaoSession, so no entity cache is shared between calls.
 * insertUser acts as an upsert keyed on Peopleid and calls updateUser for the update branch.
 */
package com.bravotix.benben.greendao.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bravotix.benben.greendao.entry.PeopleEntry;
import com.bravotix.benben.greendao.gen.DaoMaster;
import com.bravotix.benben.greendao.gen.DaoSession;
import com.bravotix.benben.greendao.gen.PeopleEntryDao;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class PeopleDBManager {
    private static final String dbName = "benben_db_people";
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile PeopleDBManager mInstance;

    private MySQLiteOpenHelper openHelper;
    private Context context;

    public PeopleDBManager(Context context) {
        this.context = context;
        openHelper = new MySQLiteOpenHelper(context, dbName, null);
    }

    /**
     * Only the first caller's context is kept, and later contexts are ignored once the instance
     * exists.
     */
    public static PeopleDBManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (PeopleDBManager.class) {
                if (mInstance == null) {
                    mInstance = new PeopleDBManager(context);
                }
            }
        }
        return mInstance;
    }

    private SQLiteDatabase getReadableDatabase() {
        if (openHelper == null) {
            openHelper = new MySQLiteOpenHelper(context, dbName, null);
        }
        return openHelper.getReadableDatabase();
    }

    private SQLiteDatabase getWritableDatabase() {
        if (openHelper == null) {
            openHelper = new MySQLiteOpenHelper(context, dbName, null);
        }
        return openHelper.getWritableDatabase();
    }

    /**
     * Returns null when no row has this Peopleid, and unique() throws if more than one row
     * matches.
     */
    public PeopleEntry queryPoepleUser(long userId) {
        DaoMaster mDaoMaster = new DaoMaster(getReadableDatabase());
        DaoSession mDaoSession = mDaoMaster.newSession();
        PeopleEntryDao peopleEntryDao = mDaoSession.getPeopleEntryDao();
        //查询语句
        QueryBuilder<PeopleEntry> builder = peopleEntryDao.queryBuilder();
        builder.where(PeopleEntryDao.Properties.Peopleid.eq(userId));
        return builder.unique();
    }
    public List<PeopleEntry> queryAllPoepleUser() {
        DaoMaster mDaoMaster = new DaoMaster(getReadableDatabase());
        DaoSession mDaoSession = mDaoMaster.newSession();
        PeopleEntryDao peopleEntryDao = mDaoSession.getPeopleEntryDao();
        QueryBuilder<PeopleEntry> builder = peopleEntryDao.queryBuilder();
        // Orders by newest message time first, so a row with time 200 comes before one with time
        // 100.
        return builder.orderDesc(PeopleEntryDao.Properties.NewMsgTime).list();
    }
    // 不存在则插入并返回true，已存在则更新并返回false
    public boolean insertUser(PeopleEntry user) {
        DaoMaster mDaoMaster = new DaoMaster(getWritableDatabase());
        DaoSession mDaoSession = mDaoMaster.newSession();
        PeopleEntryDao peopleEntryDao = mDaoSession.getPeopleEntryDao();
        // Clears this DAO's identity scope so the lookup below reads the row from the database
        // rather than a cached entity.
        peopleEntryDao.detachAll();
        QueryBuilder<PeopleEntry> qb = peopleEntryDao.queryBuilder();
        qb.where(PeopleEntryDao.Properties.Peopleid.eq(user.getPeopleid()));
        PeopleEntry storedUser = qb.unique();
        if (storedUser == null) {
            peopleEntryDao.insert(user);
            return true;
        }else {
            // The stored entity keeps its existing primary key, so update() writes over that row
            // instead of adding a duplicate.
            storedUser.updateUser(user);
            updateUser(storedUser);
        }
        return false;
    }
    public void updateUser(PeopleEntry user) {
        DaoMaster mDaoMaster = new DaoMaster(getWritableDatabase());
        DaoSession mDaoSession = mDaoMaster.newSession();
        PeopleEntryDao peopleEntryDao = mDaoSession.getPeopleEntryDao();
        peopleEntryDao.update(user);
    }

    /**
     * Deletes every row of the table mapped to the given entity class, not only people entries.
     */
    public void deleteAll(Class aClass){
        DaoMaster mDaoMaster = new DaoMaster(getWritableDatabase());
        DaoSession mDaoSession = mDaoMaster.newSession();
        mDaoSession.deleteAll(aClass);
    }

}
