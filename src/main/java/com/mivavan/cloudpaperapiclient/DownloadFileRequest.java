/*
 * Volley request that hands the raw response body to a ByteResponseListener without decoding it.
 */
package com.mivavan.cloudpaperapiclient;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.mivavan.cloudpaperapiclient.event.ByteResponseListener;

public class DownloadFileRequest extends Request<byte[]> {


	ByteResponseListener mListener;

	public DownloadFileRequest(int method, String url,
			ByteResponseListener listener) {
		super(method, url, listener);
		mListener = listener;
	}

	@Override
	protected void deliverResponse(byte[] response) {
		mListener.onResponse(response);
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		// Reuses the cache entry already attached to the request rather than deriving one from
		// this response's headers.
		return Response.success(response.data, getCacheEntry());
	}
}
