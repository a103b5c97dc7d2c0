/*
 * Reads and writes rows of the st_record table through SqliteHelper, opening a new connection in
 * each method and closing it before returning. findRecordList is the single read path: the other
 * finders build a WHERE condition, pass it in, and then narrow or reshape the list of RecordModel
 * objects it returns.
 */
package com.prilavex.applogic;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

public class RecordRepository {
    /**
     * The selection string goes verbatim after WHERE, so callers must pass a complete SQL
     * condition. Rows come newest record_date first, rows whose loaded RecordID is not positive
     * are dropped, and an empty list is returned when nothing matches.
     */
    public static ArrayList<RecordModel> findRecordList(String selection) {
        ArrayList<RecordModel> dataList = new ArrayList<>();
        SqliteHelper db = new SqliteHelper();
        db.Open();
        Cursor rs = db.Query(String.format("SELECT * FROM st_record WHERE %s ORDER BY record_date DESC;", selection));
        if (rs.moveToFirst()) {
            do {
                RecordModel record = new RecordModel();
                record.loadWithDataRow(rs);
                if (record.RecordID>0) dataList.add(record);
            } while (rs.moveToNext());
        }
        rs.close();
        db.close();
        return dataList;
    }
    /**
     * A null name is formatted as the text null, so it matches only rows whose login_name is
     * literally 'null'.
     */
    public static ArrayList<RecordModel> findRecordsByName(String loginName) {
        // escape single quotes so the name cannot break out of the SQL literal
        return findRecordList(String.format("login_name='%s'", loginName == null ? null : loginName.replace("'", "''")));
    }
    public static ArrayList<String> findGroupList() {
        ArrayList<RecordModel> dataList = new ArrayList<>();
        // The subquery keeps only the row with the smallest record_id for each group_date_string;
        // with ids 3 and 5 in group A and 4 in group B, rows 3 and 4 remain, so each group name
        // appears once, ordered by those rows' record_date.
        dataList = findRecordList("record_id IN (SELECT min(record_id) FROM st_record a WHERE a.group_date_string = st_record.group_date_string)");
        ArrayList<String> groupList = new ArrayList<>();
        for (int i =0; i<dataList.size(); i++) {
            groupList.add(dataList.get(i).GroupDateString);
        }
        return groupList;
    }
    public static RecordModel findRecord(int recordId) {
        ArrayList<RecordModel> list = findRecordList(String.format("record_id=%d", recordId));
        if (list.size()==0) {
            return null;
        } else {
            return list.get(0);
        }
    }

    public static void UpdateRecord(RecordModel record) {
        SqliteHelper db = new SqliteHelper();
        db.Open();
        Log.d("Http Response","record" + record.GroupDateString);
        // A new row is always inserted; record_id is left to the database, and the twelve bound
        // values fill the listed columns in order.
        db.executeSQL("INSERT INTO st_record (login_name, group_date_string, record_date, record_type, remark, image_url, record_for, record_for_key, location_address, location_latitude, location_longitude,record_title) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{record.LoginName, record.GroupDateString, record.RecordDate, record.RecordType, record.Remark, record.ImageUrl, record.RecordFor, record.RecordForKey, record.LocatonAddress,record.LocationLatitude,record.LocationLongitude,record.RecordTitle});
        db.close();
    }
    public static void DeleteRecord(int recordId) {
        SqliteHelper db = new SqliteHelper();
        db.Open();
        db.executeSQL("DELETE FROM st_record WHERE record_id=" + recordId);
        db.close();
    }
    public static void CleanRecordTable() {
        SqliteHelper db = new SqliteHelper();
        db.Open();
        db.close();
    }

}
