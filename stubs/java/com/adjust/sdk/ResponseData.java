package com.adjust.sdk;

/** Stand-in for the Adjust SDK 3 (not served): an answer of Adjust's tracking server. */
public class ResponseData {
	private final boolean success;
	private final String creative;

	public ResponseData(boolean success, String creative) {
		this.success = success;
		this.creative = creative;
	}

	public boolean wasSuccess() {
		return success;
	}

	public String getCreative() {
		return creative;
	}
}
