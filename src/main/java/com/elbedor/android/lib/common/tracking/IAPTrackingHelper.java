package com.elbedor.android.lib.common.tracking;

import com.elbedor.android.lib.common.helpers.LTVHelper;

import java.util.Map;

/** Tracks a completed purchase with the lifetime value that the store's purchases bring. */
public class IAPTrackingHelper {

    public static void trackIAPWithLTV(Map<String, Object> analyticsMap) {
        // All four keys must map to Strings: another type throws ClassCastException, and a missing
        // key passes null.
        LTVHelper.sendLocalyticsEventWithLTV((String) analyticsMap.get("app_store"), (String) analyticsMap.get("in_app_purchase_name"),
                (String) analyticsMap.get("trigger"), (String) analyticsMap.get("campaign"));
    }
}
