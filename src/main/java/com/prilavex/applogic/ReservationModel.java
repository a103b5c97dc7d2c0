/*
 * Holds one reservation parsed from a JSON object, with loadWithJsonObject copying each field from
 * its snake_case key.
 */
package com.prilavex.applogic;

import org.json.JSONObject;

public class ReservationModel {
    public String  ApproveReason;
    public String  ContractName;
    public String  ContractPhone;
    public double  CreateDate;
    public int     Quantity;
    public String  Remark;
    public int     ReservationId;
    public double  ScheduledDate;
    public int     Status;
    public int     TargetId;
    public String  TargetName;
    public double  TargetPrice;
    public int     TargetType;
    public ImageItemModel  TargetImage =new ImageItemModel();

    /**
     * Missing keys do not throw: strings become empty, ints become 0 and doubles become NaN.
     * ContractName and ContractPhone are read from contact_name and contact_phone, and the
     * target_image object, which may be null, is handed to TargetImage.
     */
    public void loadWithJsonObject(JSONObject data) {
        ApproveReason =data.optString("approve_reason");
        ContractName =data.optString("contact_name");
        ContractPhone =data.optString("contact_phone");
        CreateDate =data.optDouble("create_date");
        Quantity =data.optInt("quantity");
        Remark =data.optString("remark");
        ReservationId =data.optInt("reservation_id");
        ScheduledDate =data.optDouble("scheduled_date");
        Status =data.optInt("status");
        TargetId =data.optInt("target_id");
        TargetType =data.optInt("target_type");
        TargetImage.loadWithJsonObject(data.optJSONObject("target_image"));
        TargetName =data.optString("target_name");
        TargetPrice =data.optDouble("target_price");
    }
}
