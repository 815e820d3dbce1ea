package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Status, the outcome of a call; the stand-in's calls succeed. */
public final class Status {

	public static final Status SUCCESS = new Status();

	private Status() {
	}
}
