package com.adjust.sdk;

/** Stand-in for the Adjust SDK 3 (not served): told the answer of Adjust's tracking server. */
public interface OnFinishedListener {
	void onFinishedTracking(ResponseData responseData);
}
