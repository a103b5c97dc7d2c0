/*
 * Parses a service listing from JSON into flat fields and nested parts: the member profile, a
 * descriptive image, the latest reviews and rich-text blocks. Scalar fields are copied directly,
 * nested objects are passed to their own loaders, and both lists are cleared and rebuilt element
 * by element, so a reload replaces their contents rather than appending to them.
 */
package com.prilavex.applogic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResidentModel {
    public ImageItemModel ImageDesc = new ImageItemModel();
    public String Intro;
    public ArrayList<ReviewModel> LastestReview = new ArrayList<>();
    public ProfileModel Member = new ProfileModel();
    public String Telephone;
    public String ServiceHours;
    public String ServiceName;
    public double ServicePrice;
    public int ServiceId;
    public int ServiceType;
    public boolean ServiceVerified;
    public String TagList;
    public int FavoCount;
    public int Like_Count;
    public double Distance;
    public int Review_Count;
    public ArrayList<RichTextModel> RichText = new ArrayList<>();
    public boolean isChecked;

    /**
     * A null object leaves every field as it was. isChecked is not touched by this method, so a
     * value set elsewhere survives a reload.
     */
    public void loadWithJsonObject(JSONObject jsonObject) {

        if (jsonObject==null) return;
        Intro = jsonObject.optString("intro");
        ServiceHours = jsonObject.optString("service_hours");
        ServiceName = jsonObject.optString("service_name");
        TagList = jsonObject.optString("tag_list");
        Telephone = jsonObject.optString("telephone");
        // Distance and ServicePrice become NaN when their keys are missing, while missing counts
        // and ids become 0.
        Distance = jsonObject.optDouble("distance");
        FavoCount = jsonObject.optInt("favo_count");
        Like_Count = jsonObject.optInt("like_count");
        ServiceId = jsonObject.optInt("service_id");
        ServiceType = jsonObject.optInt("service_type");
        ServiceVerified = jsonObject.optBoolean("service_verified");
        ServicePrice = jsonObject.optDouble("service_price");
        Review_Count  = jsonObject.optInt("review_count");

        // Member and ImageDesc are filled in place rather than replaced with new instances.
        Member.loadWithJsonObject(jsonObject.optJSONObject("member"));
        ImageDesc.loadWithJsonObject(jsonObject.optJSONObject("image_desc"));
        JSONArray review = jsonObject.optJSONArray("lastest_review");
        LastestReview.clear();
        // An element that is not a JSON object makes getJSONObject throw; it is printed and
        // skipped, and the loop carries on with the next index.
        for (int i=0;i<review.length();i++){
            try {
                ReviewModel reviewModel = new ReviewModel();
                reviewModel.loadWithJsonObject(review.getJSONObject(i));
                LastestReview.add(reviewModel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONArray richText = jsonObject.optJSONArray("richtext");
        RichText.clear();
        // Rich-text entries follow the same rule, read from the richtext key, with bad elements
        // skipped one at a time.
        for (int i=0;i<richText.length();i++){
            try {
                RichTextModel richTextModel = new RichTextModel();
                richTextModel.loadWithJSONObject(richText.getJSONObject(i));
                RichText.add(richTextModel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
