/*
 * Loads one review from JSON, using ReviewID as a success marker: it starts at -1 and is set back
 * to -1 whenever parsing throws.
 */
package com.prilavex.applogic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewModel {

    public int ReviewID = -1;
    public int TargetID;
    public int TargetType;
    public String ReviewerName;
    public int ReviewGrade;
    public double ReviewDate;
    public String Remark;
    public ArrayList<RichTextModel> RichText = new ArrayList<>();

    /**
     * A null object returns at once and leaves ReviewID at its current value. A missing review_id
     * gives 0, not -1.
     */
    public void loadWithJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) return;
        try {
            ReviewID = jsonObject.optInt("review_id");
            TargetID = jsonObject.optInt("target_id");
            TargetType = jsonObject.optInt("target_type");
            ReviewerName = jsonObject.optString("reviewer_name","");
            ReviewGrade = jsonObject.optInt("review_grade");
            Remark = jsonObject.optString("remark","");
            ReviewDate = jsonObject.optDouble("review_date");
            RichText.clear();
            JSONArray data = jsonObject.optJSONArray("richtext");
            for (int i=0;i<data.length();i++){
                    RichTextModel richTextModel = new RichTextModel();
                    richTextModel.loadWithJSONObject(data.getJSONObject(i));
                    RichText.add(richTextModel);
            }
        } catch (Exception e) {
            ReviewID = -1;
            e.printStackTrace();
        }
    }
}
