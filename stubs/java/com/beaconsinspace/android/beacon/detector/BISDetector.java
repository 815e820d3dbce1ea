package com.beaconsinspace.android.beacon.detector;

/**
 * Stand-in for the BeaconsInSpace SDK's detector (not served; it needs the device's Bluetooth):
 * keeps the app's delegate. No beacon is scanned for, so a region is entered only through a
 * test's own call.
 */
public class BISDetector {

	private static BISDetectorDelegate delegate;

	public static void setDelegate(BISDetectorDelegate detectorDelegate) {
		delegate = detectorDelegate;
	}

	/** Tells the delegate that the device entered a beacon's region; for tests only. */
	public static void enterRegion(String beaconId) {
		delegate.didEnterBISRegion(beaconId);
	}
}
