package com.elbedor.android.lib.hub.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A request to the hub: the path is relative to ElbedorBuildConfig's hub URL, the body is the JSON
 * of the subclass's @Expose fields (nulls included), the user's access token goes along as a
 * bearer token, and the answer is read as JSON into the response class.
 */
public abstract class ElbedorHubRequest<T> extends Request<T>
{
	private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().serializeNulls().create();
	/**
	 * With one retry and backoff 1f, the first try waits 15 s and the retry 30 s, since each retry
	 * adds timeout × backoff.
	 */
	private static final int TIMEOUT_MS = 15000;

	protected final ElbedorHub hub;
	private final Class<T> responseClass;
	private final Response.Listener<T> listener;

	public ElbedorHubRequest(final int method, final String path, final Class<T> responseClass, final Response.Listener<T> listener, final Response.ErrorListener errorListener)
	{
		// Defaults: no cache, token renewal on refusal, and one retry on timeout.
		this(method, path, responseClass, listener, errorListener, false, true, true);
	}

	/**
	 * @param shouldCache            whether Volley may answer from its cache
	 * @param renewTokenOnAuthFailure whether a refused token (401, 403) is dropped and the request
	 *                               sent once more with a new one
	 * @param retryOnTimeout         whether a request that timed out is sent once more
	 */
	public ElbedorHubRequest(final int method, final String path, final Class<T> responseClass, final Response.Listener<T> listener, final Response.ErrorListener errorListener,
			final boolean shouldCache, final boolean renewTokenOnAuthFailure, final boolean retryOnTimeout)
	{
		super(method, ElbedorBuildConfig.HUB_URL + path, errorListener);
		this.hub = ElbedorHub.getInstance();
		this.responseClass = responseClass;
		this.listener = listener;
		setShouldCache(shouldCache);
		setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, retryOnTimeout ? 1 : 0, 1f)
		{
			private boolean tokenRenewed;

			@Override
			public void retry(final VolleyError error) throws VolleyError
			{
				if (error instanceof AuthFailureError)
				{
					// At most one renewal per request; a second refusal goes to the error
					// listener.
					if (!renewTokenOnAuthFailure || tokenRenewed)
					{
						throw error;
					}
					tokenRenewed = true;
					// Returning without throwing makes Volley send the request again, and
					// getHeaders asks hub for the token anew. This retry is not counted against
					// the timeout retries.
					hub.invalidateAccessToken();
					return;
				}
				super.retry(error);
			}
		});
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		final Map<String, String> headers = new HashMap<>();
		addAuthorizationHeader(headers);
		return headers;
	}

	protected void addAuthorizationHeader(final Map<String, String> headers) throws AuthFailureError
	{
		final String token = hub.getAccessToken();
		if (token == null)
		{
			// Without a token no request is sent unauthenticated.
			throw new AuthFailureError("Could not get an auth token");
		}
		headers.put("Authorization", "Bearer " + token);
	}

	@Override
	public String getBodyContentType()
	{
		return "application/json; charset=utf-8";
	}

	@Override
	public byte[] getBody() throws AuthFailureError
	{
		// `this` is the subclass instance, so its @Expose fields form the body.
		return GSON.toJson(this).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	protected Response<T> parseNetworkResponse(final NetworkResponse response)
	{
		try
		{
			// An empty body gives null from Gson and becomes a ParseError, so even an empty answer
			// must be JSON such as "{}".
			final T result = GSON.fromJson(new String(response.data, StandardCharsets.UTF_8), responseClass);
			return result == null ? Response.error(new ParseError(response))
					: Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		}
		catch (JsonParseException e)
		{
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(final T response)
	{
		listener.onResponse(response);
	}
}
