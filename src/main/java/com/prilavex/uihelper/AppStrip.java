/*
 * An Application subclass that publishes its application context and itself in static fields
 * during onCreate, so code without a Context, such as AppConfig, can reach them.
 */
package com.prilavex.uihelper;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class AppStrip extends Application{
	public static Context appContext;
	public static boolean isActived;
	private static AppStrip mInstance;
	@Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        AppStrip.isActived = true;
        mInstance = this;
         Log.d("tag","on create..");
       }

	public static AppStrip getInstance(){
		return AppStrip.mInstance;
	}

}
