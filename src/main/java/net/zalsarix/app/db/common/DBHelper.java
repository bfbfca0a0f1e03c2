/*
 * Keeps one shared SQLite helper for the app that builds the schema from a supplied list of SQL
 * commands on first creation. On any version change, up or down, it copies every user table into a
 * prefixed backup table and runs the supplied upgrade commands. It then copies back the columns
 * that exist in both the old and the new table, in pages of rows, and drops each backup. The table
 * list is read once before the backup, and that same list drives the restore. A custom cursor
 * factory logs every query this helper's database runs.
 */
package net.zalsarix.app.db.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.zalsarix.app.util.Log;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * The backup prefix is also in DISABLED_PREFIXES, so backup tables are never listed as user
     * tables themselves.
     */
    private static final String BACKUP_TABLE_PREFIX = "dbhelper_backup_";
    private static final String TAG = "DBHelper";
    private final List<String> createCommands, upgradeCommands;
    private static DBHelper sInstance;
    /**
     * Tables whose name starts with any of these are left out of getDBTableNames: Android's
     * metadata table, SQLite's internal tables and backup tables.
     */
    private static final String[] DISABLED_PREFIXES = {
            "android_metadata",
            "sqlite_",
            BACKUP_TABLE_PREFIX
    };

    /**
     * Only the first call's arguments take effect. Later calls return the same instance even when
     * they pass a different name, version or command list. The method is synchronized so two
     * concurrent first calls still build one helper.
     */
    public static synchronized DBHelper getInstance(Context ctx, String name,
            int version, List<String> createCommands, List<String> upgradeCommands) {
        if (sInstance == null) {
            Log.v(TAG, "getInstance");
            sInstance = new DBHelper(ctx.getApplicationContext(), name, version, createCommands
                    , upgradeCommands, new DBHelperSQLiteCursorFactory());
        }
        return sInstance;
    }

    private DBHelper(Context context, String name, int version, List<String> createCommands
            , List<String> upgradeCommands, DBHelperSQLiteCursorFactory factory) {
        super(context.getApplicationContext(), name, factory, version);
        Log.v(TAG, "construct");
        this.createCommands = createCommands;
        this.upgradeCommands = upgradeCommands;
    }

    /**
     * Closes the singleton's database but keeps sInstance. The next getWritableDatabase or
     * getReadableDatabase call on it opens the database again.
     */
    public static void closeAll() {
        Log.v(TAG, "closeAll");
        if (sInstance != null) {
            sInstance.close();
        }
    }

    /**
     * Runs each create command in list order. A null or empty list leaves the new database with no
     * tables, and an exception from execSQL propagates to the caller.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v(TAG, "onCreate");
        if (createCommands != null && createCommands.size() > 0) {
            for (String command : createCommands) {
                Log.v(TAG, command);
                db.execSQL(command);
            }
        }
    }

    /**
     * The order is required: names are captured first, then backups are made before the upgrade
     * commands can drop or recreate tables, and finally data is restored into the new schema. The
     * same command list runs for any jump between versions; the version numbers are only logged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v(TAG, "onUpgrade (" + oldVersion + "=>" + newVersion + ")");
        List<String> tablesInDB = getDBTableNames(db);
        copyTablesToBackup(db, tablesInDB);
        if (upgradeCommands != null && upgradeCommands.size() > 0) {
            for (String command : upgradeCommands) {
                Log.v(TAG, command);
                db.execSQL(command);
            }
        }
        restoreTablesData(db, tablesInDB);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v(TAG, "onDowngrade (" + oldVersion + "=>" + newVersion + ")");
        // Reuses the upgrade path, because SQLiteOpenHelper's default onDowngrade throws instead
        // of migrating.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        Log.v(TAG, "onOpen: " + db.getPath());
    }

    /**
     * For each table, reads its CREATE statement from sqlite_master and renames the table only in
     * the text before the first "(", so the column definitions stay the same. For example, "CREATE
     * TABLE notes (id INTEGER)" becomes "CREATE TABLE dbhelper_backup_notes (id INTEGER)". INSERT
     * ... SELECT * then copies every row with matching column order. A table with no sqlite_master
     * row is skipped.
     */
    private static void copyTablesToBackup(SQLiteDatabase db, List<String> tablesInDB) {
        Log.v(TAG, "copyTablesToBackup, tables: " + tablesInDB);
        if (tablesInDB.size() == 0) return;
        int backupedTables = 0;
        for (String table : tablesInDB) {
            Cursor cTable = db.rawQuery("SELECT sql FROM sqlite_master WHERE name='"
                    + table + "'", null);
            if (cTable.moveToFirst()) {
                String orgSql = cTable.getString(cTable.getColumnIndex("sql"));
                int openingBrace = orgSql.indexOf("(");
                String backupTableName = BACKUP_TABLE_PREFIX + table;
                // Drops any backup left from an earlier run so that CREATE does not fail on an
                // existing name.
                db.execSQL("DROP TABLE IF EXISTS " + backupTableName + ";");
                String createQuery = orgSql.substring(0, openingBrace)
                        .replace(table, backupTableName)
                        + orgSql.substring(openingBrace);
                Log.v(TAG, "createQuery: " + createQuery);
                db.execSQL(createQuery);
                db.execSQL("INSERT INTO " + backupTableName + " SELECT * FROM " + table);
                backupedTables++;
            }
            cTable.close();
        }
        Log.v(TAG, "backuped tables: " + backupedTables);
    }

    /**
     * The names come from before the upgrade. A table the upgrade removed has its backup dropped.
     * For the others, only columns present in both backup and new table are copied. For example,
     * backup (id, text, color) and new (id, text, created) give common columns id and text, and
     * created takes its default.
     */
    private static void restoreTablesData(SQLiteDatabase db, List<String> tablesInDB) {
        Log.v(TAG, "restoreTablesData, tables: " + tablesInDB);
        List<String> currentTablesInDB = getDBTableNames(db);
        int restoredTables = 0;
        for (String table : tablesInDB) {
            String backupTableName = BACKUP_TABLE_PREFIX + table;
            if (currentTablesInDB.contains(table) == false) {
                Log.v(TAG, "restoreTablesData, old table: " + backupTableName
                        + " - should not exist, drop");
                db.execSQL("DROP TABLE IF EXISTS " + backupTableName);
                continue;
            }
            // The selection "0" is always false, so these cursors carry only the column names and
            // no rows.
            Cursor cBackupTable = db.query(backupTableName, null, "0", null, null, null, null);
            List<String> commonColumnNames = new ArrayList<>(Arrays.asList(
                    cBackupTable.getColumnNames()));
            cBackupTable.close();
            Cursor cTable = db.query(table, null, "0", null, null, null, null);
            List<String> currentTableColumns = Arrays.asList(cTable.getColumnNames());
            cTable.close();
            Iterator<String> i = commonColumnNames.iterator();
            while (i.hasNext()) {
                String column = i.next();
                if (currentTableColumns.contains(column) == false) {
                    Log.v(TAG, "restoreTablesData, table: " + table
                            + ", column not present, remove: " + column);
                    i.remove();
                }
            }
            Log.v(TAG, "restoreTablesData, table: " + table
                    + ", common column names: " + commonColumnNames);
            // With nothing to copy, the backup is dropped and its data is discarded.
            if (commonColumnNames.size() < 1) {
                Log.v(TAG, "restoreTablesData, old table: " + backupTableName
                        + " - no common columns, drop");
                db.execSQL("DROP TABLE IF EXISTS " + backupTableName);
                continue;
            }
            long allRecords = DatabaseUtils.queryNumEntries(db, backupTableName);
            Log.v(TAG, "restoreTablesData, table: " + table + ", allRows should be restored: "
                    + allRecords);
            //PORTION
            long inserted = 0;
            // Pages use LIMIT "offset, count". With 45 backup rows the offsets are 0, 20 and 40,
            // and the last page holds 5 rows, so at most 20 rows are held in a cursor at a time.
            long portion = 20;
            for (long offset = 0; offset < allRecords; offset += portion) {
                String limit = offset + ", " + portion;
                Cursor cursor = db.query(backupTableName, commonColumnNames.toArray(
                        new String[commonColumnNames.size()]), null, null, null, null, null, limit);
                Log.v(TAG, "restoreTablesData, rows count in portion cursor: "
                        + cursor.getCount());
                if (cursor.moveToFirst()) {
                    while (cursor.isAfterLast() == false) {
                        ContentValues values = new ContentValues();
                        try {
                            DatabaseUtils.cursorRowToContentValues(cursor, values);
                            try {
                                // insertOrThrow returns the new row id. A row that breaks a
                                // constraint of the new table is logged and skipped, and the loop
                                // goes on with the next row.
                                if (db.insertOrThrow(table, null, values) > 0) inserted++;
                            } catch (SQLException e) {
                                Log.e(TAG, "restoreTablesData, insert SQLException: "
                                        + e.getMessage() + ", values: " + values);
                            }
                            cursor.moveToNext();
                        } catch (Exception e) {
                            Log.e(TAG, "restoreTablesData, insert cursor exception: "
                                    + e.getMessage());
                            break;
                        }
                    }
                }
                if (cursor != null) cursor.close();
            }
            Log.v(TAG, "restoreTablesData, table: " + table + ", inserted rows: " + inserted);
            Log.v(TAG, "restoreTablesData, old table: " + backupTableName + " - drop");
            // The backup is dropped once its table has been processed, even when some rows failed
            // to insert.
            db.execSQL("DROP TABLE IF EXISTS " + backupTableName);
            restoredTables++;
        }
        Log.v(TAG, "restoreTablesData, restored tables: " + restoredTables);
    }

    /**
     * Lists entries of type 'table' only, so views and indexes are excluded, and then filters by
     * DISABLED_PREFIXES. It returns an empty list, never null, when no user tables exist.
     */
    private static List<String> getDBTableNames(SQLiteDatabase db) {
        Log.v(TAG, "getDBTableNames");
        List<String> tablesInDB = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if (c.moveToFirst()) {
            while (c.isAfterLast() == false) {
                String tableName = c.getString(c.getColumnIndex("name"));
                boolean isEnabledTable = true;
                for (String disabledPrefix : DISABLED_PREFIXES) {
                    if (tableName.startsWith(disabledPrefix)) {
                        isEnabledTable = false;
                        break;
                    }
                }
                if (isEnabledTable) tablesInDB.add(tableName);
                c.moveToNext();
            }
        }
        c.close();
        return tablesInDB;
    }

    /**
     * Builds the same SQLiteCursor the platform builds by default, but logs the query first. It is
     * passed to the super constructor, so it sees every query on this helper's database.
     */
    static public class DBHelperSQLiteCursorFactory implements SQLiteDatabase.CursorFactory {
        private static final String TAG = "DBHelperSQLiteCursorFactory";

        @Override
        public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                String editTable, SQLiteQuery query) {
            Log.v(TAG, query.toString());
            return new SQLiteCursor(masterQuery, editTable, query);
        }
    }
}
