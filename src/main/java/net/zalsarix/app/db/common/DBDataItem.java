/*
 * Carries one table row as a map from column name to value plus a separate row id; DBDataSource
 * fills it from cursors and turns the map into column values when saving.
 */
package net.zalsarix.app.db.common;

import java.util.HashMap;
import java.util.Map;

public class DBDataItem {

	private final static String TAG = "DBDataItem";

	private int dataId;
	protected Map<String, Object> data;

	public DBDataItem() {
	}

	public DBDataItem(int id) {
		dataId = id;
	}

	public DBDataItem(Map<String, Object> data) {
		this.data = data;
	}

	/**
	 * Shares rather than copies the other item's map, so a change made through either item shows
	 * in both; a null item gives an item with no map and id 0.
	 */
	public DBDataItem(DBDataItem item) {
		data = item != null ? item.getData() : null;
		dataId = item != null ? item.getId() : 0;
	}

	public int getId() {
		return dataId;
	}

	public void setId(int id) {
		this.dataId = id;
	}

	public boolean exists() {
		return dataId > 0;
	}

	public Object get(String name) {

		if (data == null) {
			return null;
		}

		return data.get(name);
	}

	public void set(String name, Object value) {
		if (data == null) {
			data = new HashMap<>();
		}

		data.put(name, value);
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	public Map<String, Object> getData() {
		return data;
	}

	@Override
	public String toString() {
		return "ID: " + dataId + ", data: " + data;
	}
}
