/*
 * Wraps one SQLiteDatabase connection to a file under the app's files directory, seeding that file
 * from a bundled raw resource when it is missing. Callers create an instance, call Open, run
 * queries or statements, and then close it. The query and statement methods return null, false or
 * 0, or do nothing, while no connection has been opened. AppStrip.appContext must be set before
 * Open runs.
 */
package com.prilavex.applogic;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.prilavex.AST_Taojing.R;
import com.prilavex.uihelper.AppStrip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SqliteHelper {
    private String dataFileName="wzstrip_data.db";
    private SQLiteDatabase database = null;

    public SqliteHelper() {
    }
    /**
     * The path is filesDir/databases/ plus dataFileName. mkdir creates only the last directory,
     * which is enough because getFilesDir ensures the parent exists. openDatabase throws if the
     * file still cannot be opened.
     */
    public void Open() {
        String databaseDir = String.format("%s/databases", AppStrip.appContext.getFilesDir().getPath());
        String databaseFilePath = String.format("%s/%s", databaseDir, dataFileName);
        File dir = new File(databaseDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        File dbFile = new File(databaseFilePath);
        if (!dbFile.exists()) {
            // copy the bundled database out of the raw resources on first use
            int resourceID = R.raw.wzstrip_data;
            InputStream inputStream = AppStrip.appContext.getResources().openRawResource(resourceID);
            OutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(databaseFilePath);
                byte[] buffer = new byte[2048];
                int count = 0;
                // The copy proceeds in 2048-byte chunks until read returns -1 at the end of the
                // stream.
                while ((count = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, count);
                }
            } catch (FileNotFoundException exception) {
                exception.printStackTrace();
            } catch (IOException error) {
                error.printStackTrace();
                // A partial copy is removed, so the next Open seeds the file again.
                dbFile.delete();
            } finally {
                try{outputStream.flush();outputStream.close();} catch(IOException e) {e.printStackTrace();}
            }
            try{inputStream.close();} catch(IOException e) {e.printStackTrace();}
        }
        database = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
    }
    /**
     * The new file name stays on this instance, so a later plain Open reuses it.
     */
    public void Open(String databaseFileName) {
        dataFileName = databaseFileName;
        Open();
    }
    /**
     * The cursor comes back already on its first row, and the caller must close it.
     */
    public Cursor Query(String sql) {
        if (database==null) return null;
        Cursor rs = database.rawQuery(sql,null);
        rs.moveToFirst();
        return rs;
    }
    public boolean executeSQL(String sql) {
        if (database==null) return false;
        database.execSQL(sql);
        return true;
    }
    public boolean executeSQL(String sql,Object[] data) {
        if (database==null) return false;
        database.execSQL(sql,data);
        Log.d("Http Response","insert success");
        return true;
    }
    /**
     * Removes every row and resets the table's AUTOINCREMENT counter, so the next inserted row
     * gets id 1. The second statement changes nothing for a table with no sqlite_sequence entry.
     */
    public void truncateTable(String tableName) {
        if (database==null) return;
        database.execSQL(String.format("DELETE FROM '%s'", tableName));
        database.execSQL(String.format("UPDATE sqlite_sequence SET seq=0 WHERE name='%s'", tableName));
    }
    /**
     * Returns the last AUTOINCREMENT value issued for the table, or 0 when the table has no
     * sqlite_sequence entry or no connection is open.
     */
    public int getIdentity(String tableName) {
        if (database==null) return 0;
        Cursor rs = database.rawQuery(String.format("SELECT seq FROM sqlite_sequence WHERE name='%s'", tableName), null);
        if (rs.moveToFirst()) {
            int seq = rs.getInt(0);
            rs.close();
            return seq;
        } else {
            rs.close();
            return 0;
        }
    }
        /**
         * Calling Open again on the same instance opens a fresh connection.
         */
        public void close() {
        if (database!=null) database.close();
    }
}
