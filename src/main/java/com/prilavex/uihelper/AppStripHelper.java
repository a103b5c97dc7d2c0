/*
 * Static helpers used across the app: opening the home activity, a null-or-empty string test,
 * converting between Date and seconds since 1970-01-01 UTC, reading date fields, building a JSON
 * array from rich-text items, splitting "^"-separated text, stretching a ListView to the height of
 * all its rows, placing a drawable on a TextView and emptying the cache directory. The
 * seconds-based conversions all count from the epoch Date made by getDateZero, so values converted
 * in either direction agree.
 */
package com.prilavex.uihelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prilavex.applogic.RichTextModel;
import com.prilavex.appsmarttrip.RootActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AppStripHelper {
	//to Home
		public static void goHome(Context context, boolean isActived){
			Intent home = new Intent(context,RootActivity.class); 
			home.putExtra("Actived", isActived);
			// With this flag, activities above an existing RootActivity in the task are closed
			// instead of stacking a new one on top.
			home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(home);
		}
		
		//check is null or empty
		public static boolean isNullOrEmpty(String value){
			if(null == value)
				return true;
			if(value.length() == 0)
				return true;
			// The text "null" in any case also counts as empty, so "NULL" returns true.
			if(value.equalsIgnoreCase("null"))
				return true;
			else
				return false;
		}
		
		public static Date getDateZero(){
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = new Date();
			try {
				// The UTC time zone makes this the epoch itself; if parsing fails, the current
				// time set above is returned instead.
				date = f.parse("1970-1-1 00:00:00");
			} catch (ParseException e) {
			}
			return date;
		}
		public static double getDoubleFromDateTime(Date date)
		{
			Calendar cl = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cl.setTime(getDateZero());
			
			Calendar input_cl = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			input_cl.setTime(date);		
			// Milliseconds since the epoch divided by 1000.0 keep the fraction, e.g. 1500 ms after
			// the epoch gives 1.5.
			return (input_cl.getTimeInMillis()-cl.getTimeInMillis())/1000.0;
		}
		public static Date getDateTimeFromDouble(double seconds){
			Calendar cl = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cl.setTime(getDateZero());
			// The cast drops the fraction and caps the value at the int range, so 90.9 becomes 90
			// seconds, i.e. 00:01:30 UTC.
			cl.add(Calendar.SECOND,(int)seconds);
			return cl.getTime();
		}
		public static int getDateYear(Date date){
			Calendar cl = Calendar.getInstance();
			cl.setTime(date);
			return cl.get(Calendar.YEAR);
		}
		public static int getDateMonth(Date date){
			Calendar cl = Calendar.getInstance();
			cl.setTime(date);
			// Calendar months are zero-based, so January gives 0; these getters use the device
			// time zone, not UTC.
			return cl.get(Calendar.MONTH);
		}
		public static int getDateDay(Date date){
			Calendar cl = Calendar.getInstance();
			cl.setTime(date);
			return cl.get(Calendar.DAY_OF_MONTH);
		}
		public static Date getCurrentDate(){
			return new Date();		
		}
		/**
		 * month is zero-based. The time is the start of that day, so dates picked on one day
		 * compare equal.
		 */
		public static Date getDateFromComponents(int year, int month, int day){
			Calendar cl = Calendar.getInstance();
			cl.clear();
			cl.set(year, month, day);
			return cl.getTime();
		}
		public static Date addDaysToDate(Date date, int days){
			Calendar cl = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cl.setTime(date);
			// In a UTC calendar each day is exactly 24 hours, so the result is the input plus days
			// × 86400000 ms.
			cl.add(Calendar.DAY_OF_MONTH, days);
			return cl.getTime();
		}
		public static String dateTimeToString(Date date, String pattern){
			// A null date gives the text "N/A" instead of throwing.
			if(null == date) return "N/A";	
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			f.setTimeZone(TimeZone.getDefault());
			return f.format(date);
		}
		public static String doubleTimeToString(double value,String pattern){
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			f.setTimeZone(TimeZone.getDefault());
			// The value is read as seconds since the epoch in UTC, but formatted in the device
			// time zone.
			return f.format(getDateTimeFromDouble(value));
		}
		public static String richTextsToString(ArrayList<RichTextModel> rs){
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			int i = 0;
			for(RichTextModel image_text : rs){
				// The text is escaped, but a null text is formatted as null inside the quotes.
				String item =String.format("{\"image_id\":%d,\"text\":\"%s\"}",image_text.getImage_id(),escapeJson(image_text.getText())); 
				sb.append(item);
				// A comma follows every item but the last, e.g. two items give [{…},{…}] and an
				// empty list gives [].
				if(i != rs.size()-1)
					sb.append(",");
				i++;
			}
			sb.append("]");		
			return sb.toString();
		}
		// 转义JSON字符串中的特殊字符
		private static String escapeJson(String value){
			if(null == value)
				return value;
			// Backslashes are replaced first so the backslashes added for quotes and line breaks
			// are not doubled again.
			return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
		}
		public static ArrayList<String> strToArray(String str){
			ArrayList<String> array = new ArrayList<String>();
			// Splits on every "^" and skips empty or "null" parts, e.g. "a^^b^" gives [a, b].
			while(str.contains("^")){
				int index = str.indexOf("^");
				String part=str.substring(0,index);
				if(!isNullOrEmpty(part))
					array.add(part);
				str = str.substring(index+1);
				Log.d("Http Response",str);
			}
			if(!isNullOrEmpty(str))
				array.add(str);
			for(int i=0;i<array.size();i++){
				Log.d("Http Response","tag"+i+":"+array.get(i));
			}
			return array;
		}
		public static void setListViewHeightBaseOnChildren(ListView listView) {  
		    // 获取listview的adapter  
		    ListAdapter listAdapter = listView.getAdapter();   
		    if (listAdapter == null) {  
		        return;  
		    }  
		  
		    int totalHeight = 0;  
		    // Each row is built fresh from the adapter, since no convert view is passed.
		    for (int i = 0, len = listAdapter.getCount(); i < len; i++) {  
		        // listAdapter.getCount()返回数据项的数目  
		        View listItem = listAdapter.getView(i, null, listView);  
		        // 计算子项View 的宽高  
		        listItem.measure(0, 0);   
		        // 统计所有子项的总高度  
		        totalHeight += listItem.getMeasuredHeight();   
		    }  
		  
		    ViewGroup.LayoutParams params = listView.getLayoutParams();  
		    // Adds one divider between each pair of rows, e.g. 3 rows of 40 px with a 1 px divider
		    // give 122 px.
		    params.height = totalHeight+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));  
		    //listView.getDividerHeight()获取子项间分隔符占用的高度  
		    // params.height最后得到整个ListView完整显示需要的高度  
		    listView.setLayoutParams(params);  
		}  
		
		public static void setDrawable(TextView text, int resourceId,int alignDirection){
			Drawable drawable =AppStrip.appContext.getResources().getDrawable(resourceId);
			// 调用setCompoundDrawables方法必须要调用这一句
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
			drawable.getMinimumHeight());		

			// 0：图片靠左，其他：图片靠右
			if (alignDirection == 0)
			text.setCompoundDrawables(drawable, null, null, null);
			else
			text.setCompoundDrawables(null, null, drawable, null);
		}
		public static void cleanInternalCache(){
			// Only entries directly in the cache directory are deleted; File.delete removes a
			// subdirectory only if it is already empty.
			deleteFilesByDirectory(AppStrip.appContext.getCacheDir());
		}
		
		private static void deleteFilesByDirectory(File directory){
			if (directory != null && directory.exists() && directory.isDirectory()){
				for (File item : directory.listFiles()){
					item.delete();
				}
			}
		}
}
