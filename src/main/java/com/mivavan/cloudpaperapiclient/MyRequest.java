/*
 * Volley request that sends its parameter map through getParams and decodes the reply body as a
 * JSON object for the success listener. Transport failures and bodies that do not parse go to the
 * error listener instead.
 */
package com.mivavan.cloudpaperapiclient;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyRequest extends Request {
	private Map mParams;
	private final Response.Listener mListener;

	public MyRequest(int method,
			String url,
			Map params,
			Response.Listener listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
		this.mParams = params;
	}

	@Override
	protected void deliverResponse(Object response) {
		// The cast holds because parseNetworkResponse only ever yields a JSONObject on success.
		deliverResponse((JSONObject) response);
	}

	protected void deliverResponse(JSONObject response) {
		mListener.onResponse(response);
	}

	@Override
	protected Map getParams() {
		return mParams;
	}


	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header; a body that is not a JSON object,
			// such as a bare array, ends as a ParseError.
			String jsonString = new String(response.data,
							HttpHeaderParser.parseCharset(response.headers));
			return Response.success(new JSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}
}
