/*
 * POST request that sends a file's bytes as the body, labelled with the given MIME type, and
 * parses the reply as JSON through JsonObjectRequest. Because getBody is overridden, the JSON
 * object given to the constructor is never written to the wire.
 */
package com.mivavan.cloudpaperapiclient;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.http.entity.FileEntity;
import org.json.JSONObject;

public class UploadFileRequest extends JsonObjectRequest {
	private final Response.Listener mListener;
	private FileEntity entity;

	public UploadFileRequest(String url,
			JSONObject jsonRequest,
			Response.Listener listener,
			Response.ErrorListener errorListener,File input,String mimeType) {
		super(Method.POST, url, jsonRequest, listener, errorListener);
		// The FileEntity fixes both the bytes read in getBody and the Content-Type returned by
		// getBodyContentType.
		entity = new FileEntity(input, mimeType);
		mListener = listener;
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		mListener.onResponse(response);
	}

	@Override
	public byte[] getBody() {
		// The whole file is buffered in memory. On IOException nothing is sent: the request fails
		// and its error listener is told.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();


		try {

			entity.writeTo(bos);

		} catch (IOException e) {
			VolleyLog.e("IOException writing to ByteArrayOutputStream");
			throw new RuntimeException(e);
		}

		return bos.toByteArray();
	}

	@Override
	public String getBodyContentType() {
		// Replaces JsonObjectRequest's JSON content type with the file's MIME type.
		return entity.getContentType().getValue();
	}
}
