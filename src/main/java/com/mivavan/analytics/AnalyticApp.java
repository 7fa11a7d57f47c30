package com.mivavan.analytics;

import android.app.Application;
import android.os.Build;

import com.mivavan.exception.ExceptionActivity;

/**
 * Application that reports through an AnalyticProxy. Once a proxy is set, an uncaught exception
 * is sent through it and shown on ExceptionActivity, and the process ends.
 */
public class AnalyticApp extends Application {
	public static final boolean API14 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	private AnalyticProxy mAnalyticProxy;

	protected void setAnalyticProxy(AnalyticProxy proxy) {
		mAnalyticProxy = proxy;
		proxy.setApplication(this);
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				ex.printStackTrace();
				try {
					mAnalyticProxy.sendException(ex.toString(), true);
					ExceptionActivity.startActivity(AnalyticApp.this, ex);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}
}
