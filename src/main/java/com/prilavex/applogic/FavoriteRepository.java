/*
 * Each method opens its own SqliteHelper, runs one statement and closes it. Reads build their SQL
 * with String.format, while writes bind values as parameters. The current phone is read from
 * AppConfig on every call, so switching accounts changes which favorites every method sees, with
 * no further setup.
 */
package com.prilavex.applogic;

import android.database.Cursor;

import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStripHelper;

import org.json.JSONArray;

/**
 * Favorites in st_favorite keyed by act_for and act_for_key. The lookups, inserts and deletes are
 * tied to the current phone number through login_name.
 */
public class FavoriteRepository {
	
	/**
	 * 查询对象是否被收藏
	 * @param act_for
	 * @param act_for_key
	 * @return
	 */
	public static boolean checkObjectFavorited(int act_for,int act_for_key)
	{
		SqliteHelper sqlHelper=new SqliteHelper();
		sqlHelper.Open();
		Cursor dt=sqlHelper.Query(String.format("SELECT * FROM st_favorite WHERE act_for=%d AND act_for_key=%d AND login_name='%s' ORDER BY act_date DESC;",act_for,act_for_key,AppConfig.sharedInstance().CurrentPhone));
		// True if any row exists for this key and user; the ORDER BY does not affect the result.
		boolean ret=dt.moveToFirst();
		dt.close();
		sqlHelper.close();
		return ret;
	}
	
	/**
	 * 添加收藏对象
	 * @param act_for
	 * @param act_for_key
	 * @return
	 */
	public static boolean addObjectToFavorite(int act_for,int act_for_key)
	{
		// Returns false without writing when a row already exists, so through this method one key
		// is stored at most once per user.
		if(checkObjectFavorited(act_for,act_for_key)) return false;
		SqliteHelper sqlHelper=new SqliteHelper();
		sqlHelper.Open();
		sqlHelper.executeSQL("INSERT INTO st_favorite (login_name, act_for, act_for_key, act_date) VALUES (?,?,?,?);",
		new Object[]{AppConfig.sharedInstance().CurrentPhone, act_for, act_for_key, AppStripHelper.getDoubleFromDateTime(AppStripHelper.getCurrentDate())});
		sqlHelper.close();
		return true;
	}
	
	/**
	 * 删除收藏对象
	 * @param act_for
	 * @param act_for_key
	 */
	public static void removeObject(int act_for,int act_for_key)
	{
		SqliteHelper sqlHelper=new SqliteHelper();
		sqlHelper.Open();
		sqlHelper.executeSQL("DELETE FROM st_favorite WHERE act_for=? AND act_for_key=? AND login_name=?;",
		new Object[]{act_for, act_for_key, AppConfig.sharedInstance().CurrentPhone});
		sqlHelper.close();
	}
	
	/**
	 * 清空收藏对象
	 * @param act_for
	 */
	public static void clearObject(int act_for)
	{
		SqliteHelper sqlHelper=new SqliteHelper();
		sqlHelper.Open();
		// Removes every favorite of this kind, but only for the current user.
		sqlHelper.executeSQL("DELETE FROM st_favorite WHERE act_for=? AND login_name=?;",
		new Object[]{act_for, AppConfig.sharedInstance().CurrentPhone});
		sqlHelper.close();
	}
	
	/**
	 * 查询收藏对象的ID
	 * @param act_for
	 * @return
	 */
	public static JSONArray getFavoriteObjectIds(int act_for)
	{
		JSONArray array=new JSONArray();
		SqliteHelper sqlHelper=new SqliteHelper();
		sqlHelper.Open();
		Cursor dt=sqlHelper.Query(String.format("SELECT act_for_key FROM st_favorite WHERE act_for=%d AND login_name='%s' ORDER BY act_date DESC;",act_for,AppConfig.sharedInstance().CurrentPhone));
		if(dt.moveToFirst())
		{
			do{
				// Column 0 is act_for_key, the only selected column; no matching rows yields an
				// empty array.
				array.put(dt.getInt(0));
			}while(dt.moveToNext());
		}
		dt.close();
		sqlHelper.close();
		return array;
	}
}
