/*
 * Describes the bookmark table to the generic DBDataSource: its name, its eleven typed columns and
 * the two columns that get an index. The getters return the static arrays, which the base
 * constructor reads and then uses to build queries, cursor reads and saved values.
 */
package net.zalsarix.app.db;

import net.zalsarix.app.App;
import net.zalsarix.app.db.common.DBDataSource;

public class SourceBookmarks  extends DBDataSource {

	@Override
	public String[] getColNames() {
		return COL_NAMES;
	}

	@Override
	public String[] getColTypes() {
		return COL_TYPES;
	}

	@Override
	public String[] getColIndexes() {
		return COL_INDEXES;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public SourceBookmarks() {
		// Hands over the create and upgrade lists for both tables, not only this one, together
		// with the shared database name and version.
		super(App.getAppContext(), DB.NAME, DB.VERSION, DB.createCommands(), DB.upgradeCommands());
	}

	public static final String TABLE_NAME = "bookmark";

	public static final String COL_NAME_BOOKMARK_ID = "bookmark_id";
	public static final String COL_NAME_PUBLICATION_ID = "publication_id";
	public static final String COL_NAME_REVISION_ID = "revision_id";
	public static final String COL_NAME_BOOKMARK_INDEX = "bookmark_index";
	public static final String COL_NAME_TIME = "time";
	public static final String COL_NAME_TITLE = "title";
	public static final String COL_NAME_AUTHOR = "author";
	public static final String COL_NAME_DESC = "description";
	public static final String COL_NAME_IMG = "img";
	public static final String COL_NAME_SECTION = "section";
	public static final String COL_NAME_UPDATED = "updated";

	public static final String[] COL_NAMES = {
			COL_NAME_BOOKMARK_ID,
			COL_NAME_PUBLICATION_ID,
			COL_NAME_REVISION_ID,
			COL_NAME_BOOKMARK_INDEX,
			COL_NAME_TIME,
			COL_NAME_TITLE,
			COL_NAME_AUTHOR,
			COL_NAME_DESC,
			COL_NAME_IMG,
			COL_NAME_SECTION,
			COL_NAME_UPDATED
	};

	/**
	 * Matched to COL_NAMES by position, so both arrays must keep the same length and order;
	 * bookmark_id is TEXT, while the publication and revision ids are BIGINT and come back as
	 * Long.
	 */
	public static final String[] COL_TYPES = {
			COL_TYPE_TEXT,
			COL_TYPE_BIGINT,
			COL_TYPE_BIGINT,
			COL_TYPE_TEXT,
			COL_TYPE_INTEGER,
			COL_TYPE_TEXT,
			COL_TYPE_TEXT,
			COL_TYPE_TEXT,
			COL_TYPE_TEXT,
			COL_TYPE_TEXT,
			COL_TYPE_BIGINT
	};

	public static final String[] COL_INDEXES = {
			COL_NAME_BOOKMARK_ID,
			COL_NAME_TIME
	};
}
