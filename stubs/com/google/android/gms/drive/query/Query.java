// Stand-in for Drive's Query: the filters that a listing's items must all match.
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Query {
	private final List<com.google.android.gms.drive.query.a_2> mFilters;

	private Query(List<com.google.android.gms.drive.query.a_2> filters) {
		mFilters = filters;
	}

	// whether an item's stored properties match every filter
	public boolean matches(Properties item) {
		for (com.google.android.gms.drive.query.a_2 filter : mFilters) {
			if (!filter.mValue.equals(item.getProperty(filter.mKey))) {
				return false;
			}
		}
		return true;
	}

	// Builder
	public static class a_2 {
		private final List<com.google.android.gms.drive.query.a_2> mFilters = new ArrayList<com.google.android.gms.drive.query.a_2>();

		// addFilter
		public a_2 a(com.google.android.gms.drive.query.a_2 filter) {
			mFilters.add(filter);
			return this;
		}

		// build
		public Query a() {
			return new Query(new ArrayList<com.google.android.gms.drive.query.a_2>(mFilters));
		}
	}
}
