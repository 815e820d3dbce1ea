package com.localytics.android;

import java.util.Map;

/** Stand-in for the Localytics SDK (not served): told when a session opens or closes and of each event. */
public interface AnalyticsListener {
	void localyticsSessionWillOpen(boolean isFirst, boolean isUpgrade, boolean isResume);

	void localyticsSessionDidOpen(boolean isFirst, boolean isUpgrade, boolean isResume);

	void localyticsDidTagEvent(String name, Map<String, String> attributes, long customerValueIncrease);

	void localyticsSessionWillClose();
}
