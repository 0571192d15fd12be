/*
 * Application subclass that keeps the activity class given to its constructor; onCreate only runs
 * the base implementation.
 */
package com.evtetec.common;

import android.app.Application;

import com.evtetec.WMWLite.WMWActivity;

public class WMWApplication extends Application 
{
	protected WMWApplication(Class<? extends WMWActivity> clazz)
	{
		this.activityClass=clazz;
	}
	
	@Override
	public void onCreate ()
	{
		super.onCreate();
	}
	
	private Class<? extends WMWActivity> activityClass;
}
