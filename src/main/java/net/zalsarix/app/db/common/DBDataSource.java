/*
 * Implements create, read, update and delete for one SQLite table whose layout a subclass supplies
 * through four getters. Rows travel as DBDataItem objects: contentValuesFromItem maps an item to
 * column values before insert or update, and itemFromCursor rebuilds an item from each cursor row
 * using the declared column types. The database is opened lazily on first use through DBHelper and
 * kept for later calls. Subclasses can hook both directions with prepareDataForSave and
 * prepareItemFromCursor.
 */
package net.zalsarix.app.db.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalsarix.app.util.Log;

public abstract class DBDataSource<T> {

	private static final String TAG = "DBDataSource";

	public static final String COL_TYPE_TEXT = "TEXT";
	public static final String COL_TYPE_INTEGER = "INTEGER";
	public static final String COL_TYPE_BIGINT = "BIGINT";
	public static final String COL_TYPE_BLOB = "BLOB";
	@SuppressWarnings("unused")
	public static final String COL_TYPE_REAL = "REAL";

	public static final String COL_ID_NAME = "_id";
	public static final String COL_COUNT_ALL = "COUNT(*)";

	private SQLiteDatabase mDatabase;
	private final Context ctx;
	private final String tableName;
	private final String[] colNames;
	private final String[] colTypes;
	private final String dbName;
	private final int dbVersion;
	private final List<String> createCommands;
	private final List<String> upgradeCommands;

	public abstract String getTableName();
	public abstract String[] getColNames();
	public abstract String[] getColTypes();
	public abstract String[] getColIndexes();

	@SuppressWarnings("unused")
	public DBDataSource(Context context, String name, int version, List<String> createCommands, List<String> upgradeCommands) {

		Log.v(TAG, "construct");

		ctx = context;
		// Calls the subclass getters before the subclass constructor has run; this works because
		// the subclasses return static constants, which exist before any instance.
		tableName = getTableName();
		colNames = getColNames();
		colTypes = getColTypes();

		this.dbName = name;
		this.dbVersion = version;
		this.createCommands = createCommands;
		this.upgradeCommands = upgradeCommands;
	}

	public long insert(DBDataItem entity) {

		Log.v(TAG, "insert [" + getTableName() + "]: " + entity);

		if (entity == null) {
			return -1;
		}

		long id = -1;

		getDbIfNeed();

		try {
			// CONFLICT_REPLACE makes an item whose _id already exists replace that row instead of
			// failing; the returned row id, or -1 on error, is written back, so exists() is false
			// after a failed insert.
			id = mDatabase.insertWithOnConflict(tableName, null, contentValuesFromItem(entity), SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLiteException e) {
			Log.e(TAG, "insert, SQLiteException: " + e.getLocalizedMessage());
		}

		entity.setId((int) id);

		return id;
	}

	public int delete(DBDataItem entity) {

		Log.v(TAG, "delete [" + getTableName() + "]: " + entity);

		if (entity == null) {
			return -1;
		}

		getDbIfNeed();
		// Matches on the item's row id; an item never stored has id 0, which no AUTOINCREMENT key
		// takes, so nothing is deleted and 0 is returned.
		return mDatabase.delete(tableName, COL_ID_NAME + "=" + entity.getId(), null);
	}

	public void truncate() {

		Log.v(TAG, "truncate [" + getTableName() + "]");

		getDbIfNeed();

		// Drops first because the rebuild uses plain CREATE TABLE; all rows are lost and the
		// indexes are recreated.
		String sql = "DROP TABLE IF EXISTS " + getTableName() + ";";
		mDatabase.execSQL(sql);

		List<String> commands = DBDataSource.createTableCommands(getTableName(), getColNames(), getColTypes(), getColIndexes());

		if (commands.size() > 0) {
			for (String cmd : commands) {
				mDatabase.execSQL(cmd);
			}
		}
	}

	public int update(DBDataItem entity) {

		Log.v(TAG, "update [" + getTableName() + "]: " + entity);

		if (entity == null) {
			return -1;
		}

		int affected_rows = -1;

		getDbIfNeed();

		try {
			// Yields the number of rows changed, 0 when no row has this id, and stays -1 when the
			// update throws.
			affected_rows = mDatabase.update(tableName, contentValuesFromItem(entity), COL_ID_NAME + " = " + entity.getId(), null);
		} catch (Exception e) {
			Log.e(TAG, "update [" + getTableName() + "], Exception: " + e.getLocalizedMessage());
		}

		return affected_rows;
	}

	public void updateAsync(final DBDataItem entity) {

		// Runs update on AsyncTask's shared executor; the row count is discarded and failures only
		// reach the log.
		AsyncTask.execute(new Runnable() {

			@Override
			public void run() {
				update(entity);
			}
		});
	}

	public Number updateOrInsert(DBDataItem entity) {

		// Decides by an _id entry in the map, not by getId(): items from itemFromCursor carry
		// their id only through setId, so they take the insert path unless _id is also put into
		// the map. Returns a long row id or an int row count, hence Number.
		if (entity.get(COL_ID_NAME) == null) {
			return insert(entity);
		}

		return update(entity);
	}

	public List<DBDataItem> read(String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {

		Log.v(TAG, "read [" + getTableName() + "]: selection: " + selection + ", groupBy: " + groupBy + ", having: " + having
				+ ", orderBy: " + orderBy + ", limit: " + limit);

		DBDataItem entity;
		Cursor cursor = null;

		getDbIfNeed();

		List<DBDataItem> result = new ArrayList<>();

		try {
			// getAllColumns puts _id ahead of the table columns so itemFromCursor can restore the
			// row id.
			cursor = mDatabase.query(tableName, getAllColumns(), selection, selectionArgs, groupBy, having, orderBy, limit);

			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					// A row that fails to convert is logged and skipped, so the list can be
					// shorter than the cursor.
					try {
						entity = itemFromCursor(cursor);
						result.add(entity);
					} catch (Exception e) {
						Log.e(TAG, "read [" + getTableName() + "], exception: " + e.getMessage());
					}
					cursor.moveToNext();
				}
			}

			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "read [" + getTableName() + "], SQLiteException: " + e.getLocalizedMessage());
		}

		int size = result.size();
		Log.v(TAG, "read [" + getTableName() + "], size: " + size + "" + (size < 11 ? ", result: " + result : ""));
		return result;
	}

	public DBDataItem readOne(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {

		String limit = "1";
		// With limit 1 SQLite stops at the first match; when nothing matches, read gives an empty
		// list and this returns null.
		List<DBDataItem> entities = read(selection, selectionArgs, groupBy, having, orderBy, limit);

		return (entities != null && entities.size() > 0) ? entities.get(0) : null;
	}

	public DBDataItem readOneByColumn(String column, Object value) {

		// the value is bound as an argument so quotes in it cannot alter the statement
		String selection = column + "=?";
		// Example: readOneByColumn("publication_id", 42L) queries "publication_id=?" with the
		// argument "42".
		return readOne(selection, new String[] { String.valueOf(value) }, null, null, null);
	}

	public List<Map<String, Object>> query(String sql) {

		Log.v(TAG, "query [" + getTableName() + "]: " + sql);

		List<Map<String, Object>> result = new ArrayList<>();
		Cursor cursor = null;

		getDbIfNeed();

		try {
			// Runs the caller's SQL with no bound arguments on any table; rows come back as plain
			// maps, not items.
			cursor = mDatabase.rawQuery(sql, null);

			if (cursor != null && cursor.moveToFirst()) {
				Log.v(TAG, "query, count: " + cursor.getCount());

				while (!cursor.isAfterLast()) {
					Map<String, Object> row = new HashMap<>();

					int colCnt = cursor.getColumnCount();
					for (int i = 0; i < colCnt; ++i) {
						int type = cursor.getType(i);
						// Stays null for FIELD_TYPE_NULL, which has no case, so SQL NULLs appear
						// as null map values.
						Object colData = null;

						switch (type) {
							case Cursor.FIELD_TYPE_INTEGER:
								// getLong keeps 64-bit values such as timestamps whole.
								colData = cursor.getLong(i);
								break;

							case Cursor.FIELD_TYPE_FLOAT:
								colData = cursor.getFloat(i);
								break;

							case Cursor.FIELD_TYPE_STRING:
								colData = cursor.getString(i);
								break;

							case Cursor.FIELD_TYPE_BLOB:
								colData = cursor.getBlob(i);
								break;
						}

						// Keyed by column name, so two result columns with the same name keep only
						// the later value.
						row.put(cursor.getColumnName(i), colData);
					}

					result.add(row);
					cursor.moveToNext();
				}
			}

			if (cursor != null) {
				cursor.close();
			}

		} catch (SQLiteException e) {
			Log.e(TAG, "query [" + getTableName() + "], SQLiteException: " + e.getLocalizedMessage());
		}

		return result;
	}

	private void getDbIfNeed() {
		if (mDatabase == null) {
			// Opens the database once per data source, using the name, version and command lists
			// given to the constructor.
			mDatabase = DBHelper.getInstance(ctx, dbName, dbVersion, createCommands, upgradeCommands).getWritableDatabase();
		}
	}

	private String[] getAllColumns() {
		List<String> result = new ArrayList<>();
		result.add(COL_ID_NAME);
		Collections.addAll(result, this.colNames);

		String[] resultArr = new String[result.size()];
		result.toArray(resultArr);

		return resultArr;
	}

	/**
	 * Applied to the item's map before it becomes column values; the default passes it through
	 * unchanged.
	 */
	protected Map<String, Object> prepareDataForSave(Map<String, Object> entityData) {
		return entityData;
	}

	private DBDataItem itemFromCursor(Cursor cursor) {

		if (cursor == null) {
			return null;
		}

		DBDataItem entity = new DBDataItem();

		// getColumnIndex gives -1 when _id is absent, and the item then keeps id 0.
		if (cursor.getColumnIndex(COL_ID_NAME) > -1) {
			entity.setId(cursor.getInt(cursor.getColumnIndex(COL_ID_NAME)));
		}

		for (int i = 0; i < this.colNames.length; ++i) {

			int index = cursor.getColumnIndex(this.colNames[i]);

			// Columns missing from the cursor stay out of the map, so get() returns null for them.
			if (index == -1) {
				continue;
			}

			// any type other than INTEGER, BIGINT and BLOB is read as text
			switch (colTypes[i]) {
				default:
					entity.set(this.colNames[i], cursor.getString(index));
					break;

				case COL_TYPE_INTEGER:
					// INTEGER yields Integer and BIGINT yields Long, the same classes
					// contentValuesFromItem writes, so a read item can be saved again unchanged.
					entity.set(this.colNames[i], cursor.getInt(index));
					break;

				case COL_TYPE_BIGINT:
					entity.set(this.colNames[i], cursor.getLong(index));
					break;

				case COL_TYPE_BLOB:
					entity.set(this.colNames[i], cursor.getBlob(index));
					break;
			}
		}

		return prepareItemFromCursor(entity);
	}

	protected DBDataItem prepareItemFromCursor(DBDataItem entity) {
		return entity;
	}

	private ContentValues contentValuesFromItem(DBDataItem entity) {

		if (entity == null) {
			return null;
		}

		Map<String, Object> entityData = prepareDataForSave(entity.getData());
		if (entityData == null) {
			return null;
		}

		ContentValues values = new ContentValues();

		// _id is copied only when it is an Integer; a Long id is left out of the values.
		if (entityData.containsKey(COL_ID_NAME)) {
			Object id = entityData.get(COL_ID_NAME);
			if (id instanceof Integer) {
				values.put(COL_ID_NAME, (Integer) id);
			}
		}

		for (String columnName : this.colNames) {

			// Only declared columns are written; extra keys are ignored, and a column missing from
			// the map is left untouched by update.
			if (!entityData.containsKey(columnName)) {
				continue;
			}

			Object field = entityData.get(columnName);

			if (field instanceof Integer) {
				values.put(columnName, (Integer) field);
			} else if (field instanceof Long) {
				values.put(columnName, (Long) field);
			} else if (field instanceof byte[]) {
				values.put(columnName, (byte[]) field);
			} else {
				// A null field is stored as an empty string rather than SQL NULL; any other type
				// goes through a String cast.
				values.put(columnName, field == null ? "" : (String) field);
			}
		}

		return values;
	}

	public static List<String> createTableCommands(String tableName, String[] cols_names, String[] cols_types, String[] cols_indexes) {

		String sql;
		List<String> commands = new ArrayList<>();
		// Example for the bookmark table: "CREATE TABLE bookmark (_id INTEGER PRIMARY KEY
		// AUTOINCREMENT, bookmark_id TEXT, publication_id BIGINT, ...".
		StringBuilder createCommand = new StringBuilder("CREATE TABLE " + tableName + " (" + COL_ID_NAME + " INTEGER PRIMARY KEY AUTOINCREMENT");

		if (cols_names != null && cols_names.length > 0) {
			for (int i = 0; i < cols_names.length; ++i) {
				createCommand.append(", ");
				createCommand.append(cols_names[i]);
				createCommand.append(" ");
				createCommand.append(cols_types[i]);
			}
		}
		createCommand.append(");");
		commands.add(createCommand.toString());

		// cols_indexes must not be null, and cols_types must be at least as long as cols_names;
		// each index column adds a non-unique index such as "CREATE INDEX bookmark_time ON
		// bookmark (time);".
		if (cols_indexes.length > 0) {
			for (String col : cols_indexes) {
				sql = "CREATE INDEX " + tableName + "_" + col + " ON " + tableName + " (" + col + ");";
				commands.add(sql);
			}
		}

		return commands;
	}
}
