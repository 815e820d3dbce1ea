package com.elbedor.android.lib.common.tracking;

import java.util.Map;

/** Where TrackingManager sends its events: the attributes as given and as strings. */
public interface EventSink {
	/**
	 * A sink may ignore ltv or either map; the sinks here use only stringAttributes.
	 */
	void trackEvent(String eventName, long ltv, Map<String, Object> attributes, Map<String, String> stringAttributes);
}
