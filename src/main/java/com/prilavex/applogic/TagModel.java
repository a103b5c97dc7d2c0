/*
 * Holds one tag loaded from either a JSON object or a database cursor row, with TagLevel at -1
 * until a load sets it.
 */
package com.prilavex.applogic;

import android.database.Cursor;

import org.json.JSONObject;

public class TagModel {
    public int RecordID;
    public String TagName;
    public String ParentTagName;
    public String TagContent;
    public int TagLevel=-1;

    /**
     * The keys differ from the cursor loader: the level comes from TagLevel, and tags falls back
     * to the name, so an object with only name set gets that name as its TagContent.
     */
    public void loadWithJsonObject(JSONObject jsonObject) {
        if (jsonObject==null) return;
        try {
            TagLevel = jsonObject.optInt("TagLevel");
            TagName = jsonObject.optString("name","");
            TagContent = jsonObject.optString("tags",TagName);
            ParentTagName = jsonObject.optString("parent","");
        } catch (Exception e) {
            TagLevel = -1;
        }
    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first. display_name
     * becomes TagName and parent_name becomes ParentTagName.
     */
    public void loadWithDataRow(Cursor rs) {
        if (rs == null) return;
        RecordID = rs.getInt(rs.getColumnIndex("record_id"));
        TagLevel = rs.getInt(rs.getColumnIndex("tag_level"));
        TagContent = rs.getString(rs.getColumnIndex("tag_content"));
        TagName = rs.getString(rs.getColumnIndex("display_name"));
        ParentTagName = rs.getString(rs.getColumnIndex("parent_name"));
    }

}
