/*
 * Adds no fields or methods to ElbedorHubResponse; only its type tells it apart.
 */
package com.elbedor.android.lib.hub.responses;

public class Return403Response extends ElbedorHubResponse {
}
