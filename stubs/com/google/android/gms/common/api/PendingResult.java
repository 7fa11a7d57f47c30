// Stand-in for Play services' PendingResult: the stand-ins' calls complete at once, so await (b) returns the result.
package com.google.android.gms.common.api;

import java.util.concurrent.Callable;

public class PendingResult<R> {
	private final R mResult;

	private PendingResult(R result) {
		mResult = result;
	}

	// await
	public R b() {
		return mResult;
	}

	// Runs a call now: its value fills result, or its exception makes it a failure.
	public static <T, R extends Result<T>> PendingResult<R> run(R result, Callable<T> call) {
		try {
			result.mValue = call.call();
			result.mStatus = new Status(null);
		} catch (Exception e) {
			result.mStatus = failure(e);
		}
		return new PendingResult<R>(result);
	}

	// Runs a call whose result is its status alone.
	public static PendingResult<Status> run(Callable<?> call) {
		try {
			call.call();
			return new PendingResult<Status>(new Status(null));
		} catch (Exception e) {
			return new PendingResult<Status>(failure(e));
		}
	}

	private static Status failure(Exception e) {
		return new Status(e.getMessage() != null ? e.getMessage() : e.toString());
	}
}
