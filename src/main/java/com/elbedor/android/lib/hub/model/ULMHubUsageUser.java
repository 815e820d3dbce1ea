package com.elbedor.android.lib.hub.model;

/**
 * Holds a single date string and nothing else.
 */
public class ULMHubUsageUser {
    public String date;
}
