/*
 * Adapts WebView request interception to a simpler hook. A subclass overrides
 * myShouldInterceptRequest to return a Response holding a MIME type, an encoding and a stream.
 * shouldInterceptRequest then wraps that Response in a WebResourceResponse; a null result falls
 * back to the default WebViewClient handling.
 */
package com.elbedor.android.support;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

public class SupportWebViewClient extends WebViewClient {

	public class Response {
		public String mimeType;
		public String encoding;
		public InputStream data;
		
		public Response(String mimeType, String encoding, InputStream data) {
			this.mimeType = mimeType;
			this.encoding = encoding;
			this.data = data;
		}
	}
	
	/**
	 * Returns null here, so without an override every request goes to the default handling.
	 */
	public Response myShouldInterceptRequest(WebView view, String url) {
		return null;
	}
	
	@Override
	public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
		Response resp = myShouldInterceptRequest(view, url);
		
		if (resp != null) {
			return new WebResourceResponse(resp.mimeType, resp.encoding, resp.data);
		} else {
			return super.shouldInterceptRequest(view, url);
		}
	}
	
}
