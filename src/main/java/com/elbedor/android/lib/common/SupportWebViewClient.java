/*
 * Lets a subclass answer WebView resource requests by overriding one hook that returns a plain
 * Response, which is then turned into a platform WebResourceResponse.
 */
package com.elbedor.android.lib.common;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

/**
 * {@link WebViewClient} that lets subclasses supply intercepted responses via {@link #myShouldInterceptRequest(WebView, String)}.
 */
public class SupportWebViewClient extends WebViewClient {
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url)	{
		// A null from the hook means the request is not handled, so it falls through to the
		// default WebViewClient behaviour.
		Response resp = myShouldInterceptRequest(view, url);
		if(resp!=null)
			return new WebResourceResponse(resp.mimeType, resp.encoding, resp.data);
		return super.shouldInterceptRequest(view, url);
		
	}

	public Response myShouldInterceptRequest(WebView view, String url) {
		return null;
	}

	
	/**
	 * As a non-static inner class, a Response needs an enclosing client instance, so it is built
	 * inside the client, for example in the overriding hook.
	 */
	public class Response {
		public String mimeType;
		public String encoding;
		public InputStream data;
		
		public Response(String contentType, String encoding, InputStream data) {
			this.mimeType = contentType;
			this.encoding = encoding;
			this.data = data;
		}
	}

}
