/*
 * One callback object for both raw-byte results and Volley errors.
 */
package com.mivavan.cloudpaperapiclient.event;

import com.android.volley.Response;

public interface ByteResponseListener extends
		Response.ErrorListener, 
		Response.Listener<byte[]> {
}
