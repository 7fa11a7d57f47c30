/*
 * One callback object for both parsed JSON results and Volley errors.
 */
package com.mivavan.cloudpaperapiclient.event;

import com.android.volley.Response;

import org.json.JSONObject;

public interface ResponseListener extends Response.ErrorListener,
		Response.Listener<JSONObject> {
}
