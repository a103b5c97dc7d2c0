/*
 * Reads and writes the st_area table, where area_parent links each row to the code of the row
 * above it. Rows with area_type 0, 1 and 2 are loaded as ProvinceModel, CityModel and AreaModel
 * through their loadWithDataRow methods. Each method opens its own SqliteHelper, runs one
 * statement and closes it, so the calls need no setup order.
 */
package com.prilavex.applogic;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

public class AreaRepository {
	
	/**
	 * 转义SQL字符串中的单引号
	 * @param value
	 * @return
	 */
	private static String escapeSql(String value)
	{
		// Doubles each single quote so the value can sit inside a quoted SQL literal; for example,
		// a'b becomes a''b. A null value is returned as null.
		return value==null ? null : value.replace("'", "''");
	}
	
	/**
	 * 查询该地区是否存在
	 * @param area_code
	 * @return
	 */
	public static boolean checkArea(String area_code)
	{
		SqliteHelper sqlHelper=new SqliteHelper();
		sqlHelper.Open();
		Cursor row=sqlHelper.Query(String.format("SELECT * FROM st_area WHERE area_code = '%s'", escapeSql(area_code)));
		// True when at least one row matches the code.
		boolean ret=row.moveToFirst();
		sqlHelper.close();
		return ret;
	}
	
	/**
	 * 地区过滤查询
	 * @param filterString
	 * @return
	 */
	public static ArrayList<AreaModel> findAreaByFilter(String filterString)
	{
		ArrayList<AreaModel> array=new ArrayList<AreaModel>();
		SqliteHelper sqlHelper=new SqliteHelper();
		sqlHelper.Open();
		// filterString is appended after AND as raw SQL, so callers must build and quote it
		// themselves, as findAreaByParent and findAreaByName do.
		Cursor dt=sqlHelper.Query(String.format("SELECT * FROM st_area WHERE area_type = 2 AND %s", filterString));
		if(dt.moveToFirst())
		{
			do{
				AreaModel agent=new AreaModel();
				agent.loadWithDataRow(dt);
				array.add(agent);
			}while(dt.moveToNext());
		}
		sqlHelper.close();
		Log.d("tag", array.size()+"");
		return array;
	}
	
	/**
	 * 得到城市下面的地区
	 * @param city_id
	 * @return
	 */
	public static ArrayList<AreaModel> findAreaByParent(String city_id)
	{
		return findAreaByFilter(String.format("area_parent = '%s'", escapeSql(city_id)));
	}
	
	/**
	 * 根据地区名称模糊查询地区信息
	 * @param area_name
	 * @return
	 */
	public static ArrayList<AreaModel> findAreaByName(String area_name)
	{
		// %% in the format yields a literal %, so a name x becomes area_name LIKE '%x%', which
		// matches any area whose name contains x.
		return findAreaByFilter(String.format("area_name LIKE '%%%s%%'", escapeSql(area_name)));
	}
	
	
	/**
	 * 得到省份下面的城市
	 * @param province_id
	 * @return
	 */
	public static ArrayList<CityModel> findCityByParent(String province_id)
	{
		ArrayList<CityModel> array=new ArrayList<CityModel>();
		SqliteHelper sqlHelper=new SqliteHelper();
		sqlHelper.Open();
 
		// Returns only rows of area_type 1 whose parent is the given province code, or an empty
		// list if there are none.
		Cursor dt=sqlHelper.Query(String.format("SELECT * FROM st_area WHERE area_type = 1 AND area_parent= '%s'", escapeSql(province_id)));
		if(dt.moveToFirst())
		{
			do{
				CityModel agent=new CityModel();
				agent.loadWithDataRow(dt);
				array.add(agent);
			}while(dt.moveToNext());
		}
		sqlHelper.close();
		Log.d("tag", array.size()+"");
		return array;
	}
	
	/**
	 * 查询全部省份
	 * @return
	 */
	public static ArrayList<ProvinceModel> findProvince()
	{
		ArrayList<ProvinceModel> array=new ArrayList<ProvinceModel>();
		SqliteHelper sqlHelper=new SqliteHelper();
		sqlHelper.Open();
		Cursor dt=sqlHelper.Query(String.format("SELECT * FROM st_area WHERE area_type = 0"));
		if(dt.moveToFirst())
		{
			do{
				ProvinceModel agent=new ProvinceModel();
				agent.loadWithDataRow(dt);
				array.add(agent);
			}while(dt.moveToNext());
		}
		sqlHelper.close();
		Log.d("tag", array.size()+"");
		return array;
	}
	
	/**
	 * 添加地区
	 */
	public static void AddArea(String area_code,String area_name,int area_type,String area_parent,String area_weather,String assist_tele,String police_tele,String report_tele)
	{
		SqliteHelper sqlHelper=new SqliteHelper();
		sqlHelper.Open();
		// Values are passed as bound parameters, so they need no escaping here.
		sqlHelper.executeSQL("INSERT INTO st_area (area_code, area_name, area_type, area_parent, area_weather,assist_tele,police_tele,report_tele) VALUES (?,?,?,?,?,?,?,?)",
		new Object[]{area_code,area_name,area_type,area_parent,area_weather,assist_tele,police_tele,report_tele});
		sqlHelper.close();
	}
	
	/**
	 * 清空地区表
	 */
	public static void truncateTable()
	{
		SqliteHelper sqlHelper=new SqliteHelper();
		sqlHelper.Open();
		sqlHelper.truncateTable("st_area");
		sqlHelper.close();
		
	}
}
