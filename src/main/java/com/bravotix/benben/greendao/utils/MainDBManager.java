/*
 * Stores and queries chat-list rows (MainInfoBean) in the SQLite database "bb_db" through
 * greenDAO, scoped to an owner id. Each data method opens a fresh DaoMaster and session over a
 * database handle from the shared MySQLiteOpenHelper, runs its DAO calls and returns, so no
 * session is kept between calls. Methods without an owner argument read the owner from the
 * "userEntry" preferences key "uid", using 0 when nothing is saved. The overloads taking a long
 * owner use the caller's value instead. Writes go through the insert, update and delete methods,
 * while the query methods differ only in their filters and sort order.
 */
package com.bravotix.benben.greendao.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.bravotix.benben.greendao.entry.MainInfoBean;
import com.bravotix.benben.greendao.gen.DaoMaster;
import com.bravotix.benben.greendao.gen.MainInfoBeanDao;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class MainDBManager {

    /**
     * Database name passed to every helper this class creates, so the constructor and the lazy
     * re-creation in the two getters open the same file.
     */
    private static final String dbName = "bb_db";
    private MySQLiteOpenHelper openHelper;
    /**
     * Volatile so that a thread seeing a non-null value in getInstance's unlocked check also sees
     * a fully built manager.
     */
    private static volatile MainDBManager mInstance;
    private Context context;

    public MainDBManager(Context context) {
        this.context = context;
        openHelper = new MySQLiteOpenHelper(context, dbName, null);
    }

    /**
     * Lazily creates one shared manager with double-checked locking. The unlocked check skips the
     * monitor once an instance exists, and the second check inside it stops two racing threads
     * from both constructing one. Only the first call's context is kept, and contexts passed on
     * later calls are ignored.
     */
    public static MainDBManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (MainDBManager.class) {
                if (mInstance == null) {
                    mInstance = new MainDBManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Both getters rebuild the helper when the field is null and then let it open or reuse the
     * database. Reads use the readable handle and writes use the writable one.
     */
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
     * 单个用户插入或更新
     */
    public boolean insertUser(MainInfoBean parameter) {
        // Owner id of the signed-in account; with no saved "uid", the lookup and match below use
        // 0.
        SharedPreferences mPref = context.getSharedPreferences("userEntry", Context.MODE_PRIVATE);
        int userId = mPref.getInt("uid", 0);

        MainInfoBeanDao mainInfoBeanDao = new DaoMaster(getWritableDatabase()).newSession().getMainInfoBeanDao();
        // Drops the objects the DAO's identity scope holds, so the lookup below builds its result
        // from the database row instead of handing back an earlier in-memory object.
        mainInfoBeanDao.detachAll();
        // unique() returns null when no row has this owner and Uid, and throws if more than one
        // matches, so the pair is expected to identify a single row.
        MainInfoBean oldMainInfo = mainInfoBeanDao.queryBuilder().where(MainInfoBeanDao.Properties.UserId.eq(userId)).
                where(MainInfoBeanDao.Properties.Uid.eq(parameter.getUid())).unique();
        // For a new pair, the bean is inserted unchanged and true reports an insert. For an
        // existing pair, the stored row takes the new data through its updateUser, is written back
        // by key, and false reports an update.
        if (oldMainInfo == null) {
            mainInfoBeanDao.insert(parameter);
            return true;
        } else {
            oldMainInfo.updateUser(parameter);
            updateUser(oldMainInfo);
            return false;
        }
    }

    /**
     * 单个用户插入或更新
     */
    public boolean insertUser(MainInfoBean parameter, long userId) {
        // Same insert-or-update as the one-argument version, but the owner id comes from the
        // caller instead of preferences, so it can match rows of an owner other than the saved
        // one.
        MainInfoBeanDao mainInfoBeanDao = new DaoMaster(getWritableDatabase()).newSession().getMainInfoBeanDao();
        mainInfoBeanDao.detachAll();
        MainInfoBean oldMainInfo = mainInfoBeanDao.queryBuilder().where(MainInfoBeanDao.Properties.UserId.eq(userId)).
                where(MainInfoBeanDao.Properties.Uid.eq(parameter.getUid())).unique();
        if (oldMainInfo == null) {
            mainInfoBeanDao.insert(parameter);
            return true;
        } else {
            oldMainInfo.updateUser(parameter);
            updateUser(oldMainInfo);
            return false;
        }
    }

    /**
     * 是否存在用户
     */
    public boolean hasUser(MainInfoBean parameter) {
        SharedPreferences mPref = context.getSharedPreferences("userEntry", Context.MODE_PRIVATE);
        int userId = mPref.getInt("uid", 0);
        MainInfoBeanDao mainInfoBeanDao = new DaoMaster(getWritableDatabase()).newSession().getMainInfoBeanDao();
        //避免缓存
        mainInfoBeanDao.detachAll();
        // Existence test with the same owner and Uid filter as insertUser. It opens the writable
        // handle but writes nothing, and the same unique() rule applies.
        MainInfoBean oldMainInfo = mainInfoBeanDao.queryBuilder().where(MainInfoBeanDao.Properties.UserId.eq(userId)).
                where(MainInfoBeanDao.Properties.Uid.eq(parameter.getUid())).unique();
        if (oldMainInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 列表插入
     */
    public void insertUserList(List<MainInfoBean> parameterList) {
        // A null or empty list returns before any database is opened.
        if (parameterList == null || parameterList.isEmpty()) {
            return;
        }
        MainInfoBeanDao mainInfoBeanDao = new DaoMaster(getWritableDatabase()).newSession().getMainInfoBeanDao();
        // Inserts every bean in one transaction without looking up existing owner and Uid pairs,
        // so beans matching stored rows are not merged the way insertUser merges them.
        mainInfoBeanDao.insertInTx(parameterList);
    }

    public void deleteUser(MainInfoBean parameter) {
        MainInfoBeanDao mainInfoBeanDao = new DaoMaster(getWritableDatabase()).newSession().getMainInfoBeanDao();
        // A null bean is ignored; otherwise greenDAO deletes the row whose key matches the bean's
        // key.
        if (parameter != null)
            mainInfoBeanDao.delete(parameter);
    }

    public void deleteAll(Class entityClass) {
        // Removes every row of the given entity's table for all owners, not only the current
        // owner's rows.
        new DaoMaster(getWritableDatabase()).newSession().deleteAll(entityClass);
    }

    /**
     * 更新用户信息
     */
    public void updateUser(MainInfoBean parameter) {
        MainInfoBeanDao mainInfoBeanDao = new DaoMaster(getWritableDatabase()).newSession().getMainInfoBeanDao();
        // Writes all columns of the row whose key matches the bean's key; insertUser relies on
        // this for its update branch.
        mainInfoBeanDao.update(parameter);
    }

    /**
     * 查询当前用户所有的主聊天信息
     */
    public List<MainInfoBean> queryMainUserList(String uId) {
        SharedPreferences mPref = context.getSharedPreferences("userEntry", Context.MODE_PRIVATE);
        int userId = mPref.getInt("uid", 0);

        MainInfoBeanDao mainInfoBeanDao = new DaoMaster(getReadableDatabase()).newSession().getMainInfoBeanDao();
        QueryBuilder<MainInfoBean> infoBeanQueryBuilder = mainInfoBeanDao.queryBuilder();
        // Filters by both the other party's Uid and the saved owner, with no ordering, so rows
        // come back in whatever order SQLite returns.
        infoBeanQueryBuilder.where(MainInfoBeanDao.Properties.Uid.eq(uId)).
                where(MainInfoBeanDao.Properties.UserId.eq(userId));
        return infoBeanQueryBuilder.list();
    }

    /**
     * 查询当前用户所有的主聊天信息 orderDesc
     */
    public List<MainInfoBean> queryMainUserList(long userId) {
        MainInfoBeanDao mainInfoBeanDao = new DaoMaster(getReadableDatabase()).newSession().getMainInfoBeanDao();
        QueryBuilder<MainInfoBean> infoBeanQueryBuilder = mainInfoBeanDao.queryBuilder();
        // Sorts by NewMsgTime descending, and Created descending only breaks ties between equal
        // NewMsgTime values.
        infoBeanQueryBuilder.where(MainInfoBeanDao.Properties.UserId.eq(userId)).
                orderDesc(MainInfoBeanDao.Properties.NewMsgTime).
                orderDesc(MainInfoBeanDao.Properties.Created);
        return infoBeanQueryBuilder.list();
    }

    /**
     * 查询当前用户所有的主聊天信息 orderDesc
     */
    public List<MainInfoBean> queryMainUserList() {
        SharedPreferences mPref = context.getSharedPreferences("userEntry", Context.MODE_PRIVATE);
        int userId = mPref.getInt("uid", 0);

        MainInfoBeanDao mainInfoBeanDao = new DaoMaster(getReadableDatabase()).newSession().getMainInfoBeanDao();
        QueryBuilder<MainInfoBean> infoBeanQueryBuilder = mainInfoBeanDao.queryBuilder();
        // Three-level sort: NewMsgTime descending, then Online descending, then Created
        // descending. For two rows with equal NewMsgTime, the one with the larger Online value
        // comes first, and Created decides only when Online also ties.
        infoBeanQueryBuilder.where(MainInfoBeanDao.Properties.UserId.eq(userId)).
                orderDesc(MainInfoBeanDao.Properties.NewMsgTime).orderDesc(MainInfoBeanDao.Properties.Online).
                orderDesc(MainInfoBeanDao.Properties.Created);
        return infoBeanQueryBuilder.list();
    }

    /**
     * 查询当前用户所有的主聊天信息 orderDesc
     */
    public List<MainInfoBean> queryFriendUserList() {
        SharedPreferences mPref = context.getSharedPreferences("userEntry", Context.MODE_PRIVATE);
        int userId = mPref.getInt("uid", 0);

        MainInfoBeanDao mainInfoBeanDao = new DaoMaster(getReadableDatabase()).newSession().getMainInfoBeanDao();
        QueryBuilder<MainInfoBean> infoBeanQueryBuilder = mainInfoBeanDao.queryBuilder();
        // Same ordering as queryMainUserList() but keeps only rows whose Type is "bloverlist".
        infoBeanQueryBuilder.where(MainInfoBeanDao.Properties.UserId.eq(userId)).
                where(MainInfoBeanDao.Properties.Type.eq("bloverlist")).
                orderDesc(MainInfoBeanDao.Properties.NewMsgTime).orderDesc(MainInfoBeanDao.Properties.Online).
                orderDesc(MainInfoBeanDao.Properties.Created);
        return infoBeanQueryBuilder.list();
    }

    /**
     * 查询当前用户所有的心动用户有序查询
     */
    public List<MainInfoBean> queryThinkUserList() {
        SharedPreferences mPref = context.getSharedPreferences("userEntry", Context.MODE_PRIVATE);
        int userId = mPref.getInt("uid", 0);

        MainInfoBeanDao mainInfoBeanDao = new DaoMaster(getReadableDatabase()).newSession().getMainInfoBeanDao();
        QueryBuilder<MainInfoBean> infoBeanQueryBuilder = mainInfoBeanDao.queryBuilder();
        // Same ordering as queryMainUserList(), restricted to rows whose HasThink flag is true.
        infoBeanQueryBuilder.where(MainInfoBeanDao.Properties.UserId.eq(userId)).
                where(MainInfoBeanDao.Properties.HasThink.eq(true)).
                orderDesc(MainInfoBeanDao.Properties.NewMsgTime).orderDesc(MainInfoBeanDao.Properties.Online).
                orderDesc(MainInfoBeanDao.Properties.Created);
        return infoBeanQueryBuilder.list();
    }

    /**
     * 查询当前用户所有的主聊天信息 orderDesc
     */
    public List<MainInfoBean> queryMainUserListWithGreet() {
        SharedPreferences mPref = context.getSharedPreferences("userEntry", Context.MODE_PRIVATE);
        int userId = mPref.getInt("uid", 0);
        MainInfoBeanDao mainInfoBeanDao = new DaoMaster(getReadableDatabase()).newSession().getMainInfoBeanDao();
        QueryBuilder<MainInfoBean> infoBeanQueryBuilder = mainInfoBeanDao.queryBuilder();
        // NewMsgTime is the only sort key, so rows that tie on it come back in no defined order.
        infoBeanQueryBuilder.where(MainInfoBeanDao.Properties.UserId.eq(userId)).
                orderDesc(MainInfoBeanDao.Properties.NewMsgTime);
        return infoBeanQueryBuilder.list();
    }

    /**
     * 查询当前用户所有的主聊天信息 orderDesc
     */
    public List<MainInfoBean> queryMainUserListWithMsg() {
        SharedPreferences mPref = context.getSharedPreferences("userEntry", Context.MODE_PRIVATE);
        int userId = mPref.getInt("uid", 0);
        MainInfoBeanDao mainInfoBeanDao = new DaoMaster(getReadableDatabase()).newSession().getMainInfoBeanDao();
        QueryBuilder<MainInfoBean> infoBeanQueryBuilder = mainInfoBeanDao.queryBuilder();
        // MsgNum leads the sort, so a row with a larger MsgNum ranks above one with a larger
        // NewMsgTime. Online, NewMsgTime and Created break ties in that order.
        infoBeanQueryBuilder.where(MainInfoBeanDao.Properties.UserId.eq(userId)).
                orderDesc(MainInfoBeanDao.Properties.MsgNum).orderDesc(MainInfoBeanDao.Properties.Online).
                orderDesc(MainInfoBeanDao.Properties.NewMsgTime).orderDesc(MainInfoBeanDao.Properties.Created);
        return infoBeanQueryBuilder.list();
    }

    //更新整个分组数据信息列表
    public void upDataAllUser(List<MainInfoBean> mainInfoBeans) {
        MainInfoBeanDao mainInfoBeanDao = new DaoMaster(getWritableDatabase()).newSession().getMainInfoBeanDao();
        // Updates all beans in one transaction, each matched by its key; the beans are not checked
        // against the current owner.
        mainInfoBeanDao.updateInTx(mainInfoBeans);
    }

    /**
     * 查询对应人uid的独立的主聊天信息
     */
    public MainInfoBean queryMainUser(String uId) {
        SharedPreferences mPref = context.getSharedPreferences("userEntry", Context.MODE_PRIVATE);
        int userId = mPref.getInt("uid", 0);

        MainInfoBeanDao mainInfoBeanDao = new DaoMaster(getReadableDatabase()).newSession().getMainInfoBeanDao();
        QueryBuilder<MainInfoBean> infoBeanQueryBuilder = mainInfoBeanDao.queryBuilder();
        infoBeanQueryBuilder.where(MainInfoBeanDao.Properties.Uid.eq(uId)).
                where(MainInfoBeanDao.Properties.UserId.eq(userId));
        // Returns null when nothing matches, and throws if the saved owner has several rows for
        // this Uid.
        return infoBeanQueryBuilder.unique();
    }

    /**
     * 查询对应人uid的独立的主聊天信息
     */
    public MainInfoBean queryMainUser(long userId, String uId) {
        // The owner is supplied by the caller rather than read from preferences; otherwise this
        // matches queryMainUser(String).
        MainInfoBeanDao mainInfoBeanDao = new DaoMaster(getReadableDatabase()).newSession().getMainInfoBeanDao();
        QueryBuilder<MainInfoBean> infoBeanQueryBuilder = mainInfoBeanDao.queryBuilder();
        infoBeanQueryBuilder.where(MainInfoBeanDao.Properties.Uid.eq(uId)).
                where(MainInfoBeanDao.Properties.UserId.eq(userId));
        return infoBeanQueryBuilder.unique();
    }


    /**
     * 查询对应人uid的独立的主聊天信息
     */
    public MainInfoBean queryFriendUser(String uId) {
        SharedPreferences mPref = context.getSharedPreferences("userEntry", Context.MODE_PRIVATE);
        int userId = mPref.getInt("uid", 0);

        MainInfoBeanDao mainInfoBeanDao = new DaoMaster(getReadableDatabase()).newSession().getMainInfoBeanDao();
        QueryBuilder<MainInfoBean> infoBeanQueryBuilder = mainInfoBeanDao.queryBuilder();
        // Adds the Type "bloverlist" filter to the Uid and owner match, so a stored row of any
        // other type yields null.
        infoBeanQueryBuilder.where(MainInfoBeanDao.Properties.Uid.eq(uId)).
                where(MainInfoBeanDao.Properties.UserId.eq(userId)).
                where(MainInfoBeanDao.Properties.Type.eq("bloverlist"));
        return infoBeanQueryBuilder.unique();
    }

    public List<MainInfoBean> queryMainUserbyNick(String nick) {
        SharedPreferences mPref = context.getSharedPreferences("userEntry", Context.MODE_PRIVATE);
        int userId = mPref.getInt("uid", 0);
        MainInfoBeanDao mainInfoBeanDao = new DaoMaster(getReadableDatabase()).newSession().getMainInfoBeanDao();
        QueryBuilder<MainInfoBean> infoBeanQueryBuilder = mainInfoBeanDao.queryBuilder();
        // Prefix match with LIKE, so % or _ inside nick act as wildcards, and a null nick searches
        // for the text "null". Only rows of the saved owner are returned.
        infoBeanQueryBuilder.where(MainInfoBeanDao.Properties.Nick.like(nick + "%")).
                where(MainInfoBeanDao.Properties.UserId.eq(userId));
        return infoBeanQueryBuilder.list();
    }

}
