/*
 * Plain holder for one keyed feature that has either a string value or a numeric value.
 */
package com.elbedor.android.lib.hub.model;

public class ULMHubFeature {
    public String key;
    public String stringValue;
    public Integer numberValue;
    public Integer lastUpdated;
}
