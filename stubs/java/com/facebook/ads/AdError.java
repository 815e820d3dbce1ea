package com.facebook.ads;

/** Stand-in for Facebook Audience Network's load error (see NativeAd). */
public class AdError {

	public static final AdError NO_FILL = new AdError("No fill");

	private final String errorMessage;

	private AdError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
