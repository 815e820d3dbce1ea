package com.beaconsinspace.android.beacon.detector;

/** Stand-in for the BeaconsInSpace SDK's detector delegate: what the detector tells the app of the beacon regions. */
public interface BISDetectorDelegate {
	void onBISError(int errorCode, String errorMessage);

	void didEnterBISRegion(String beaconId);

	void didExitBISRegion(String beaconId);
}
