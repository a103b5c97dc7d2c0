/*
 * Reads and writes st_tag rows through SqliteHelper, opening and closing a new helper in each
 * method.
 */
package com.prilavex.applogic;

import android.database.Cursor;

import com.prilavex.uihelper.AppStripHelper;

import java.util.ArrayList;

public class MerchantTagRepository {

	/**
	 * filter is placed verbatim after WHERE, so callers must supply a valid SQL condition; rows
	 * come back in record_id order, and those whose TagContent is null or empty are left out.
	 */
	public static ArrayList<TagModel> findTagList(String filter) {
		ArrayList<TagModel> list = new ArrayList<TagModel>();
		SqliteHelper dbhelper = new SqliteHelper();
		dbhelper.Open();
		String strSQL = String.format(
				"SELECT * FROM st_tag WHERE %s ORDER BY record_id ASC", filter);
		Cursor cursor = dbhelper.Query(strSQL);
		if (cursor.moveToFirst()) {
			do {
				TagModel m = new TagModel();
				m.loadWithDataRow(cursor);
				if(!AppStripHelper.isNullOrEmpty(m.TagContent)){
				    list.add(m);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbhelper.close();
		return list;
	}

	public static ArrayList<TagModel> findTagListByParent(String parentTag) {
		// Quotes are doubled so the name stays inside the SQL string literal
		String filter = String.format("parent_name = '%s'",
				parentTag == null ? null : parentTag.replace("'", "''"));
		return MerchantTagRepository.findTagList(filter);
	}

	public static void AddTag(TagModel tag) {
		SqliteHelper dbhelper = new SqliteHelper();
		dbhelper.Open();
		// order_no is written as 0; the other four values are bound as parameters.
		String sql = "INSERT INTO st_tag (tag_content, display_name, parent_name, tag_level, order_no) VALUES "
				+ "(?,?,?,?,0)";
		Object[] parameters = new Object[] { tag.TagContent, tag.TagName,
				tag.ParentTagName, tag.TagLevel };
		dbhelper.executeSQL(sql, parameters);
		dbhelper.close();
	}

	public static void DeleteTag(int recordID) {
		SqliteHelper dbhelper = new SqliteHelper();
		dbhelper.Open();
		String sql = "DELETE FROM st_tag WHERE record_id=" + recordID;
		dbhelper.executeSQL(sql);
		dbhelper.close();
	}
}
