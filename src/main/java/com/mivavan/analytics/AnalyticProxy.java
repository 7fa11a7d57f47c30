package com.mivavan.analytics;

import android.app.Application;

/**
 * Reports exceptions and screens for an AnalyticApp.
 */
public interface AnalyticProxy {
	void sendException(String description, boolean fatal);

	void sendScreen(Object screen);

	void setApplication(Application app);
}
