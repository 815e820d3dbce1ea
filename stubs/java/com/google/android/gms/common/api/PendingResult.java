package com.google.android.gms.common.api;

/** Stand-in for Google Play services' PendingResult: the stand-in's calls finish at once, so the result is there. */
public class PendingResult<R> {

	private final R result;

	public PendingResult(R result) {
		// The callback runs at once, on the calling thread, before this method returns.
		this.result = result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(result);
	}
}
