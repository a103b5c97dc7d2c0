/*
 * Shows today's weather and a five-day outlook for AppConfig's WeatherCode. refresh sends request
 * 100. Its reply fills WeatherModel through loadWithJsonObject0 and chains request 101, whose
 * reply goes through loadWithJsonObject1 and then loadData. The screen is therefore filled only
 * after both replies arrive. loadData writes today's values, swaps today's icon and high into
 * forecast days whose icon code is above 31 and not 53, and labels the days from the current
 * weekday; getRID picks a day or night drawable by the hour.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.WeatherModel;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.WebDataRequest;
import com.prilavex.uihelper.WebDataRequestHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 天气预报页面
 */
public class WeatherActivity extends Activity{
	//地区代码
	private String cityCode = AppConfig.sharedInstance().WeatherCode;
	//天气数据
	private WeatherModel weather = new WeatherModel();	
		
	/*
	 * View
	 */
	private TextView temp_today;//今日气温
	private TextView weather_today;//今日天气
	private TextView temp_today_hl;//今日高低气温
	private TextView index_d;//指数
	private TextView temp0;//天气1
	private TextView temp1;//天气2
	private TextView temp2;//天气3
	private TextView temp3;//天气4
	private TextView temp4;//天气5
	private TextView text0;//日期1
	private TextView text1;//日期2
	private TextView text2;//日期3
	private TextView text3;//日期4
	private TextView text4;//日期5
	private ImageView img_today;
	private ImageView img0;
	private ImageView img1;
	private ImageView img2;
	private ImageView img3;
	private ImageView img4;
	
	/*
	 * 日期
	 */
	private final String weekStr[] = { "周日", "周一", "周二", "周三", "周四", "周五","周六" };
			
	
	/*
	 * Handler
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// A null body is ignored, and so is JSON without a weatherinfo object or a message
			// whose what is not 0.
			String response = msg.getData().getString("ResponseText");
			if (response != null){
				JSONObject JSONObj = WebDataRequestHelper.getJsonObject(response);
				if(JSONObj!=null && JSONObj.has("weatherinfo")){
					if(msg.what ==0) {
						try {
							JSONObject weatherinfo =JSONObj.getJSONObject("weatherinfo");
							switch (msg.arg1) {
							case  100:
								weather.loadWithJsonObject0(weatherinfo);
								// The second request reuses cityCode with 0 as its last argument,
								// where refresh passes 1, and its reply returns here as case 101.
								WebDataRequest.weatherGet(101, handler, cityCode, 0);
								break;
							case 101:
								weather.loadWithJsonObject1(weatherinfo);
								// Views are filled only once both parts are loaded into weather.
								loadData();
							break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}				
				}
			}
		}
	};		
	

	@Override
    public void finish(){
        super.finish();
        overridePendingTransition(R.anim.page_stay_still,R.anim.page_out_to_right);
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);
        viewDidLoad();
    }
	
	private void viewDidLoad(){
        PageTopBar pageTopBar = (PageTopBar) findViewById(R.id.activity_pagetopbar);

        if (pageTopBar != null) {

            pageTopBar.setPageTopBarClickListener(new PageTopBarClickListener() {

                @Override
                public void topBarLeftButtonClicked() {
                    finish();
                }

                @Override
                public void topBarRightButtonClicked() {
                    refresh();
                }

                @Override
                public void topBarHomeButtonClicked() {

                }
            });
        }
        
		temp_today=(TextView) findViewById(R.id.temp_today);
		weather_today=(TextView)findViewById(R.id.weather_today);
		temp_today_hl=(TextView)findViewById(R.id.temp_today_hl);
		index_d=(TextView)findViewById(R.id.index_d);
		temp0=(TextView)findViewById(R.id.temp0);
		temp1=(TextView)findViewById(R.id.temp1);
		temp2=(TextView)findViewById(R.id.temp2);
		temp3=(TextView)findViewById(R.id.temp3);
		temp4=(TextView)findViewById(R.id.temp4);
		text0=(TextView)findViewById(R.id.text0);
		text1=(TextView)findViewById(R.id.text1);
		text2=(TextView)findViewById(R.id.text2);
		text3=(TextView)findViewById(R.id.text3);
		text4=(TextView)findViewById(R.id.text4);
		img_today=(ImageView)findViewById(R.id.img_today);
		img0=(ImageView)findViewById(R.id.img0);
		img1=(ImageView)findViewById(R.id.img1);
		img2=(ImageView)findViewById(R.id.img2);
		img3=(ImageView)findViewById(R.id.img3);
		img4=(ImageView)findViewById(R.id.img4);
		
		
		refresh();
		
	}
	
	/**
	 * Called at start and by the right top-bar button; each call runs the whole two-request chain
	 * again.
	 */
	private void refresh(){
		
		WebDataRequest.weatherGet(100, handler, cityCode, 1);
		
	}	
	
	/**
	 * 加载天气数据
	 */
	private void loadData(){
		
		// Today's icon goes through getRID, which adds the day or night prefix to the code.
		temp_today.setText(weather.temp_today+"°");
		weather_today.setText(weather.weather_today);
		temp_today_hl.setText(weather.temp_today_h+"/"+weather.temp_today_l);
		index_d.setText(weather.index_d);
		img_today.setImageResource(getRID(weather.img_today));
		
		// Index j of temp and img lines up with column j (text0..4, temp0..4, img0..4).
		ArrayList<String> temp = new ArrayList<String>();
		ArrayList<String> img = new ArrayList<String>();
		
		/*
		 * 天气
		 */
		temp.add(weather.temp2);
		temp.add(weather.temp3);
		temp.add(weather.temp4);
		temp.add(weather.temp5);
		temp.add(weather.temp6);
		
		/*
		 * 图片
		 */
		img.add(weather.img2);
		img.add(weather.img3);
		img.add(weather.img4);
		img.add(weather.img5);
		img.add(weather.img6);
		
		//若图标代码大于31且不为53，则改用今天的图标和最高气温替换
		for(int i=0;i<5;i++){
			// Each code must parse as an integer, or parseInt throws. For example, codes
			// ["1","33","53","2","7"] replace only index 1 with img_today and temp_today_h, while
			// "53" is kept. remove followed by add(i) keeps every other position in place.
			if(Integer.parseInt(img.get(i))>31 && !img.get(i).equals("53") ){
				img.remove(i);
				img.add(i,weather.img_today);
				temp.remove(i);
				temp.add(i,weather.temp_today_h);
			}
		}
		
		/*
		 * 获取日期
		 */
		final Calendar c = Calendar.getInstance();
		// The weekday is computed in GMT+8, not in the device's time zone.
		c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		int week = c.get(Calendar.DAY_OF_WEEK);
		Log.d("week","星期："+week);
		
		/*
		 * 星期
		 */
		ArrayList<TextView> text = new ArrayList<TextView>();
		text.add(text0);
		text.add(text1);
		text.add(text2);
		text.add(text3);
		text.add(text4);
		
		/*
		 * 气温
		 */
		ArrayList<TextView> temp_id = new ArrayList<TextView>();
		temp_id.add(temp0);
		temp_id.add(temp1);
		temp_id.add(temp2);
		temp_id.add(temp3);
		temp_id.add(temp4);
		
		/*
		 * illustrate
		 */
		ArrayList<ImageView> img_id = new ArrayList<ImageView>();
		img_id.add(img0);
		img_id.add(img1);
		img_id.add(img2);
		img_id.add(img3);
		img_id.add(img4);
		
		for(int j=0;j<5;j++){
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so j = 0 already gives the next
			// day. For example, on Wednesday week is 4, and weekStr[4] labels the first column 周四.
			text.get(j).setText(weekStr[(week+j)%7]);
			temp_id.get(j).setText(temp.get(j));
			img_id.get(j).setImageResource(getRID(img.get(j)));
		}
		
	}
	
	public int getRID(String img) {
		// The hour comes from the device's default time zone, unlike the GMT+8 calendar in
		// loadData.
		int hour = Integer.parseInt(new SimpleDateFormat("HH").format(new Date()));
		String string;
		// Hours 7 to 17 use the "d" drawables and all others use "n". For example, code "1" gives
		// "d1" at 14:00 and "n1" at 06:00.
		if (hour > 6 && hour < 18) {
			string = "d" + img;
		} else {
			string = "n" + img;
		}
		Log.d("hour:", string);
		// getIdentifier returns 0 when no drawable has that name.
		return this.getResources().getIdentifier(string, "drawable",getPackageName());
	}
	
    /**
     * These lifecycle overrides only call through to Activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
