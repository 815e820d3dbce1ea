/*
 * Plain holder for one message, with its sender and its timestamps.
 */
package com.elbedor.android.lib.hub.model;

public class ULMHubMessage {
    public String message;
    public String sender;
    public Integer timestamp;
    public Integer lastUpdated;
}
