package com.beaconsinspace.android.beacon.detector;

/**
 * Stand-in for the BeaconsInSpace SDK's detector (not served; it needs the device's Bluetooth):
 * keeps the app's delegate. No beacon is scanned for, so it is never told of a region.
 */
public class BISDetector {

	private static BISDetectorDelegate delegate;

	public static void setDelegate(BISDetectorDelegate detectorDelegate) {
		delegate = detectorDelegate;
	}
}
