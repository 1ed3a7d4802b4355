/*
 * Stores the application context, sets up image density scaling and builds the shared services
 * object once at startup, then exposes both through static getters. It also holds the BaseActivity
 * that is currently in the foreground.
 */
package com.elvovel.activity;

import android.app.Application;
import android.content.Context;

import com.elvovel.AppServices;
import com.elvovel.util.ImageSizer;

public class App extends Application
{
	private static Context appContext;
	private static AppServices services;

	/**
	 * BaseActivity sets this on resume and clears it on pause and destroy, so it is null while no
	 * such screen is in the foreground.
	 */
	private BaseActivity currentActivity = null;

	@Override
	public void onCreate()
    {
		super.onCreate();

		appContext = getApplicationContext();

		ImageSizer.initDensity(appContext);

		services = new AppServices();
    }

	public static Context getAppContext()
	{
		return appContext;
	}

	public static AppServices getServices()
	{
		return services;
	}

	public BaseActivity getCurrentActivity()
	{
		return currentActivity;
	}

	public void setCurrentActivity(BaseActivity currentActivity)
	{
		this.currentActivity = currentActivity;
	}
}
