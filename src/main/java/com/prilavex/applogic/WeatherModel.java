/*
 * Holds today's weather and a five-day forecast as display strings filled from two JSON objects.
 * loadWithJsonObject0 sets only the current temperature, and loadWithJsonObject1 sets every other
 * field, so a complete model needs both calls, in either order.
 */
package com.prilavex.applogic;

import org.json.JSONObject;

public class WeatherModel {
    public String temp_today;//今天的气温
    public String temp_today_h;//今天的最高气温
    public String temp_today_l;//今天的最低气温
    public String img_today;//今天的天气标志。
    public String weather_today;//今天的天气
    public String index_d;//天气指数

    public String temp2;//第二天气温
    public String temp3;
    public String temp4;
    public String temp5;
    public String temp6;

    public String img2;//第二天气预报图片
    public String img3;
    public String img4;
    public String img5;
    public String img6;

    /**
     * Each forecast range has its first "℃~" replaced by "/", so "25℃~18℃" becomes "25/18℃". A
     * string without that sequence is kept as it is.
     */
    public void loadWithJsonObject1(JSONObject jsonObject) {
        temp2 = jsonObject.optString("temp2");
        temp2 = temp2.replaceFirst("℃~","/");
        temp3 = jsonObject.optString("temp3");
        temp3 = temp3.replaceFirst("℃~","/");
        temp4 = jsonObject.optString("temp4");
        temp4 = temp4.replaceFirst("℃~","/");
        temp5 = jsonObject.optString("temp5");
        temp5 = temp5.replaceFirst("℃~","/");
        temp6 = jsonObject.optString("temp6");
        temp6 = temp6.replaceFirst("℃~","/");
        img2  = jsonObject.optString("img2");
        img3  = jsonObject.optString("img3");
        img4  = jsonObject.optString("img4");
        img5  = jsonObject.optString("img5");
        img6  = jsonObject.optString("img6");
        index_d = jsonObject.optString("index_d");
        weather_today = jsonObject.optString("weather1");
        // This local variable hides the field of the same name, so the field is left untouched
        // here and only loadWithJsonObject0 assigns it.
        String temp_today = jsonObject.optString("temp1");
        // temp1 must contain "~", because indexOf returns -1 otherwise and substring throws. For
        // "25℃~18℃", the high is "25℃" and the low is "18℃".
        temp_today_h = temp_today.substring(0,temp_today.indexOf("~"));
        temp_today_l = temp_today.substring(temp_today.indexOf("~")+1);
        img_today = jsonObject.optString("img1");
    }

    public void loadWithJsonObject0(JSONObject jsonObject) {
        temp_today = jsonObject.optString("temp");
    }
}
