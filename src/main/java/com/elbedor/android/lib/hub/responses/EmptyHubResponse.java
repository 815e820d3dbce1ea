package com.elbedor.android.lib.hub.responses;

/** The hub's answer that carries nothing but its success ("{}"). */
public class EmptyHubResponse extends ElbedorHubResponse
{
}
