/*
 * Runs during a schema upgrade. migrate reads each DAO class's table name and column list from
 * DaoConfig and backs up the existing tables. It then has the listener drop and recreate the
 * schema before restoring rows. Tables that did not exist before are only created, and columns new
 * in the schema receive their column defaults.
 */
package com.bravotix.benben.greendao.utils;

import android.database.Cursor;
import android.text.TextUtils;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 升级数据库时保留数据: 旧表先复制为临时表, 重建所有表后把同名列的数据拷回新表
 */
public final class MigrationHelper {

    public interface ReCreateAllTableListener {
        void onCreateAllTables(Database db, boolean ifNotExists);

        void onDropAllTables(Database db, boolean ifExists);
    }

    @SafeVarargs
    public static void migrate(Database db, ReCreateAllTableListener listener, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        List<DaoConfig> configs = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> c : daoClasses) {
            configs.add(new DaoConfig(db, c));
        }
        for (DaoConfig config : configs) {
            // A table absent from the old database has nothing to back up; its temp table never
            // exists, so the restore loop skips it too.
            if (!tableExists(db, config.tablename)) continue;
            String temp = config.tablename + "_TEMP";
            // A temp table of the same name is dropped before copying. Every backup exists before
            // the listener drops any table; reversing that order would lose the rows.
            db.execSQL("DROP TABLE IF EXISTS \"" + temp + "\"");
            db.execSQL("CREATE TEMPORARY TABLE \"" + temp + "\" AS SELECT * FROM \"" + config.tablename + "\"");
        }
        listener.onDropAllTables(db, true);
        // Creating without IF NOT EXISTS works here because the listener has just dropped the
        // tables.
        listener.onCreateAllTables(db, false);
        for (DaoConfig config : configs) {
            String temp = config.tablename + "_TEMP";
            if (!tableExists(db, temp)) continue;
            List<String> oldColumns = columns(db, temp);
            List<String> keep = new ArrayList<>();
            for (String column : config.allColumns) {
                // Copies only columns present in both schemas. Old A, B, C and new A, C, D copy A
                // and C, leaving D to its default and leaving B behind.
                if (oldColumns.contains(column)) keep.add("\"" + column + "\"");
            }
            // With no shared column no rows are copied, but the temp table is still dropped.
            if (!keep.isEmpty()) {
                String cols = TextUtils.join(",", keep);
                db.execSQL("INSERT INTO \"" + config.tablename + "\" (" + cols + ") SELECT " + cols + " FROM \"" + temp + "\"");
            }
            db.execSQL("DROP TABLE \"" + temp + "\"");
        }
    }

    private static boolean tableExists(Database db, String table) {
        // Temporary tables are listed in sqlite_temp_master rather than sqlite_master, so both
        // counts are summed; one check then finds both a main table and its _TEMP copy.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE name = ? UNION ALL "
                + "SELECT COUNT(*) FROM sqlite_temp_master WHERE name = ?", new String[]{table, table});
        try {
            int n = 0;
            while (c.moveToNext()) n += c.getInt(0);
            return n > 0;
        } finally {
            c.close();
        }
    }

    private static List<String> columns(Database db, String table) {
        // LIMIT 0 returns no rows but still reports the table's column names.
        Cursor c = db.rawQuery("SELECT * FROM \"" + table + "\" LIMIT 0", null);
        try {
            return Arrays.asList(c.getColumnNames());
        } finally {
            c.close();
        }
    }
}
