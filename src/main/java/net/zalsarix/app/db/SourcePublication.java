/*
 * Describes the publication table to the generic DBDataSource: its name, thirteen typed columns
 * and six indexed columns. The getters return these static arrays, which the base class reads when
 * it is constructed and then uses for every query, cursor read and save on the publication table
 * of the shared database.
 */
package net.zalsarix.app.db;

import net.zalsarix.app.App;
import net.zalsarix.app.db.common.DBDataSource;

public class SourcePublication extends DBDataSource {

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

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

	public SourcePublication() {
		// Passes the create and upgrade lists for both tables, with the same name and version as
		// SourceBookmarks.
		super(App.getAppContext(), DB.NAME, DB.VERSION, DB.createCommands(), DB.upgradeCommands());
	}

	public static final String TABLE_NAME = "publication";

	public static final String COL_NAME_PUBLICATION_ID = "publication_id";
	public static final String COL_NAME_REVISION_ID = "revision_id";
	public static final String COL_NAME_YMD = "ymd";
	public static final String COL_NAME_VARIANT = "variant";
	public static final String COL_NAME_URI = "uri";
	public static final String COL_NAME_IMG = "img";
	public static final String COL_NAME_INSERTED = "inserted";
	public static final String COL_NAME_UPDATED = "updated";
	public static final String COL_NAME_CHECKED = "checked";
	public static final String COL_NAME_DOWNLOADED = "downloaded";
	public static final String COL_NAME_ARCHIVED = "archived";
	public static final String COL_NAME_LATEST = "latest";
	public static final String COL_NAME_DOWNLOAD_URL = "download_url";

	public static final String[] COL_NAMES = {
			COL_NAME_PUBLICATION_ID,
			COL_NAME_REVISION_ID,
			COL_NAME_YMD,
			COL_NAME_VARIANT,
			COL_NAME_URI,
			COL_NAME_IMG,
			COL_NAME_INSERTED,
			COL_NAME_UPDATED,
			COL_NAME_CHECKED,
			COL_NAME_DOWNLOADED,
			COL_NAME_ARCHIVED,
			COL_NAME_LATEST,
			COL_NAME_DOWNLOAD_URL
	};

	/**
	 * Paired with COL_NAMES by position; the INTEGER columns (ymd, downloaded, archived, latest)
	 * are read back as Integer and the BIGINT ones as Long.
	 */
	public static final String[] COL_TYPES = {
			COL_TYPE_BIGINT,
			COL_TYPE_BIGINT,
			COL_TYPE_INTEGER,
			COL_TYPE_TEXT,
			COL_TYPE_TEXT,
			COL_TYPE_TEXT,
			COL_TYPE_BIGINT,
			COL_TYPE_BIGINT,
			COL_TYPE_BIGINT,
			COL_TYPE_INTEGER,
			COL_TYPE_INTEGER,
			COL_TYPE_INTEGER,
			COL_TYPE_TEXT
	};

	/**
	 * Each entry becomes an index named publication_<column>, e.g. publication_ymd, so every name
	 * here must also be in COL_NAMES or creating the index fails.
	 */
	public static final String[] COL_INDEXES = {
			COL_NAME_PUBLICATION_ID,
			COL_NAME_REVISION_ID,
			COL_NAME_YMD,
			COL_NAME_DOWNLOADED,
			COL_NAME_ARCHIVED,
			COL_NAME_LATEST
	};
}
