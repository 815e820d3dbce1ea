package com.elbedor.android.lib.hub.responses;

/** The hub's answer to an event upload: it took the events. */
public class HubEventResponse extends ElbedorHubResponse
{
}
