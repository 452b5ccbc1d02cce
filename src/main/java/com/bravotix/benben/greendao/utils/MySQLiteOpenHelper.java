/*
 * Opens the greenDAO database and, on a schema version change, runs MigrationHelper so existing
 * rows of the chat, main-info and people tables are carried over. The migration gets callbacks
 * that drop and recreate every table through DaoMaster, so it can rebuild the schema between
 * saving and restoring data.
 */
package com.bravotix.benben.greendao.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bravotix.benben.greendao.gen.ChatEntryDao;
import com.bravotix.benben.greendao.gen.DaoMaster;
import com.bravotix.benben.greendao.gen.MainInfoBeanDao;
import com.bravotix.benben.greendao.gen.PeopleEntryDao;

import org.greenrobot.greendao.database.Database;

/**
 * 数据库升级：继承DaoMaster.OpenHelper，在onUpgrade中通过MigrationHelper迁移需要保留数据的表。
 */
public class MySQLiteOpenHelper extends DaoMaster.OpenHelper {

    public MySQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }
    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        // Any entity whose data must survive upgrades has to be added to the DAO class list at the
        // end of this call.
        MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {
            @Override
            public void onCreateAllTables(Database db, boolean ifNotExists) {
                DaoMaster.createAllTables(db, ifNotExists);
            }

            @Override
            public void onDropAllTables(Database db, boolean ifExists) {
                DaoMaster.dropAllTables(db, ifExists);
            }
        }, ChatEntryDao.class,MainInfoBeanDao.class,PeopleEntryDao.class);
    }
}
