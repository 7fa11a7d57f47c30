// Stand-in for the results of Play services calls: a status and, on success, a value.
package com.google.android.gms.common.api;

public abstract class Result<T> {
	Status mStatus;
	T mValue;

	public Status a() {
		return mStatus;
	}

	public T b() {
		return mValue;
	}
}
