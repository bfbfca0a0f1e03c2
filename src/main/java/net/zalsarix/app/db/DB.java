/*
 * Holds the database file name and version and builds the SQL lists that both table sources pass
 * to DBHelper, so the publication and bookmark tables share one database file and one schema
 * version.
 */
package net.zalsarix.app.db;

import java.util.ArrayList;
import java.util.List;

import net.zalsarix.app.db.common.DBDataSource;

public class DB {

	public static final String NAME = "default.db";
	public static final int VERSION = 1;

	/**
	 * Publication statements come first, then bookmark ones: one CREATE TABLE plus one CREATE
	 * INDEX per indexed column, so 1+6 and 1+2 make ten commands.
	 */
	public static List<String> createCommands() {
		List<String> commands = new ArrayList<>();

		commands.addAll(DBDataSource.createTableCommands(SourcePublication.TABLE_NAME, SourcePublication.COL_NAMES, SourcePublication.COL_TYPES,
				SourcePublication.COL_INDEXES));

		commands.addAll(DBDataSource.createTableCommands(SourceBookmarks.TABLE_NAME, SourceBookmarks.COL_NAMES, SourceBookmarks.COL_TYPES,
				SourceBookmarks.COL_INDEXES));

		return commands;
	}

	/**
	 * Every table is dropped and rebuilt; DBHelper.onUpgrade then restores the stored rows of the
	 * columns that still exist.
	 */
	public static List<String> upgradeCommands() {
		List<String> commands = new ArrayList<>();

		// The drop has to come first because createTableCommands emits a plain CREATE TABLE, which
		// fails on an existing table.
		commands.add("DROP TABLE IF EXISTS " + SourcePublication.TABLE_NAME + ";");
		commands.addAll(DBDataSource.createTableCommands(SourcePublication.TABLE_NAME, SourcePublication.COL_NAMES, SourcePublication.COL_TYPES,
				SourcePublication.COL_INDEXES));

		commands.add("DROP TABLE IF EXISTS " + SourceBookmarks.TABLE_NAME + ";");
		commands.addAll(DBDataSource.createTableCommands(SourceBookmarks.TABLE_NAME, SourceBookmarks.COL_NAMES, SourceBookmarks.COL_TYPES,
				SourceBookmarks.COL_INDEXES));

		return commands;
	}
}
