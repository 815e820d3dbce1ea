/*
 * Adds nothing, so it behaves exactly as SupportWebViewClient.
 */
package com.elbedor.android.support;

public class SupportWebViewClientHoneycomb extends SupportWebViewClient {
}
