/*
 * Records in st_recommend that the current user has recommended a bulletin, merchant or coupon,
 * inserting a row only when none exists yet. Each row is keyed by login_name, taken from
 * AppConfig's CurrentPhone, with act_for 0 for bulletins, 1 for merchants and 2 for coupons, and
 * act_for_key holding the item id. Each check method reports whether a matching row exists, and
 * each recommend method runs its check first.
 */
package com.prilavex.applogic;

import android.database.Cursor;

import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStripHelper;

public class RecommendRepository {

	/**
	 * True as soon as the cursor has a first row; the ORDER BY does not change the result.
	 */
	public static boolean checkBulletinAlreadyRecommend(int id) {
		boolean b = false;
		SqliteHelper dbhelper = new SqliteHelper();
		dbhelper.Open();
		String strSQL = String
				.format("SELECT * FROM st_recommend WHERE act_for=0 AND act_for_key=%d AND login_name='%s' ORDER BY act_date DESC;",
						id, AppConfig.sharedInstance().CurrentPhone);
		Cursor cursor = dbhelper.Query(strSQL);
		if (cursor.moveToFirst()) {
			b = true;
		}
		cursor.close();
		dbhelper.close();
		return b;
	}

	/**
	 * Returns false without writing when a row already exists, true after inserting one. The check
	 * and the insert each open their own helper, and act_date is the current time as a double from
	 * AppStripHelper.
	 */
	public static boolean recommendBulletin(int id) {

		if (RecommendRepository.checkBulletinAlreadyRecommend(id)) {
			return false;
		}

		SqliteHelper dbhelper = new SqliteHelper();
		dbhelper.Open();
		String sql = "INSERT INTO st_recommend (login_name, act_for, act_for_key, act_date) VALUES "
				+ "(?,?,?,?);";

		Object[] parameters = new Object[] {
				AppConfig.sharedInstance().CurrentPhone, 0, id,
				AppStripHelper.getDoubleFromDateTime(AppStripHelper.getCurrentDate()) };
		dbhelper.executeSQL(sql, parameters);
		dbhelper.close();
		return true;
	}

	/**
	 * Same query as the bulletin check, with act_for=1.
	 */
	public static boolean checkMerchantAlreadyRecommend(int id) {
		boolean b = false;
		SqliteHelper dbhelper = new SqliteHelper();
		dbhelper.Open();
		String strSQL = String
				.format("SELECT * FROM st_recommend WHERE act_for=1 AND act_for_key=%d AND login_name='%s' ORDER BY act_date DESC;",
						id, AppConfig.sharedInstance().CurrentPhone);
		Cursor cursor = dbhelper.Query(strSQL);
		if (cursor.moveToFirst()) {
			b = true;
		}
		cursor.close();
		dbhelper.close();
		return b;
	}

	/**
	 * Same flow as recommendBulletin, with act_for 1.
	 */
	public static boolean recommendMerchant(int id) {

		if (RecommendRepository.checkMerchantAlreadyRecommend(id)) {
			return false;
		}

		SqliteHelper dbhelper = new SqliteHelper();
		dbhelper.Open();
		String sql = "INSERT INTO st_recommend (login_name, act_for, act_for_key, act_date) VALUES "
				+ "(?,?,?,?);";

		Object[] parameters = new Object[] {
				AppConfig.sharedInstance().CurrentPhone, 1, id,
				AppStripHelper.getDoubleFromDateTime(AppStripHelper.getCurrentDate()) };
		dbhelper.executeSQL(sql, parameters);
		dbhelper.close();
		return true;
	}

	/**
	 * Same query as the bulletin check, with act_for=2.
	 */
	public static boolean checkCouponAlreadyRecommend(int id) {
		boolean b = false;
		SqliteHelper dbhelper = new SqliteHelper();
		dbhelper.Open();
		String strSQL = String
				.format("SELECT * FROM st_recommend WHERE act_for=2 AND act_for_key=%d AND login_name='%s' ORDER BY act_date DESC;",
						id, AppConfig.sharedInstance().CurrentPhone);
		Cursor cursor = dbhelper.Query(strSQL);
		if (cursor.moveToFirst()) {
			b = true;
		}
		cursor.close();
		dbhelper.close();
		return b;
	}

	/**
	 * Same flow as recommendBulletin, with act_for 2.
	 */
	public static boolean recommendCoupon(int id) {

		if (RecommendRepository.checkCouponAlreadyRecommend(id)) {
			return false;
		}

		SqliteHelper dbhelper = new SqliteHelper();
		dbhelper.Open();
		String sql = "INSERT INTO st_recommend (login_name, act_for, act_for_key, act_date) VALUES "
				+ "(?,?,?,?);";

		Object[] parameters = new Object[] {
				AppConfig.sharedInstance().CurrentPhone, 2, id,
				AppStripHelper.getDoubleFromDateTime(AppStripHelper.getCurrentDate()) };
		dbhelper.executeSQL(sql, parameters);
		dbhelper.close();
		return true;
	}

}
