/*
 * Client for a remote HTTP API that keeps one application-wide instance holding the application
 * Context and a single Volley RequestQueue. Each public call builds a request against a base URL
 * read from the "cloudpager.api" system property, or a built-in default, then tags the request
 * with a fixed string and queues it. Results come back only through the listener passed in. JSON
 * endpoints go through MyRequest, the config download through DownloadFileRequest and the config
 * upload through UploadFileRequest, and queued requests can be cancelled in bulk with
 * getRequestQueue().cancelAll(tag).
 */
package com.mivavan.cloudpaperapiclient;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.mivavan.cloudpaperapiclient.event.ByteResponseListener;
import com.mivavan.cloudpaperapiclient.event.ResponseListener;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class CPaperApi {
	private static CPaperApi mInstance;
	private Context mContext;
	private RequestQueue mRequestQueue;

	public enum ACCOUNT_TYPE {
		GOOGLE_DRIVE, DROPBOX, LOCAL, BOX, YANDEX, ONEDRIVE
	}

	public enum DEVICE_TYPE {
		ANDROID, IOS
	}

	private CPaperApi(Context mContext) {
		super();
		// mContext must be set before the queue is built, because getRequestQueue dereferences it;
		// keeping the application Context means the long-lived singleton holds no Activity.
		this.mContext = mContext.getApplicationContext();
		mRequestQueue = getRequestQueue();
	}

	private void addToRequestQueue(Request req) {
		getRequestQueue().add(req);
	}

	private void createRequest(
			int method,
			String apiName,
			HashMap params, ResponseListener mListener, String tag) {
		// The base URL is looked up on every call, so changing the system property affects later
		// requests; apiName is appended with no separator, so the base must end in a slash.
		String url = System.getProperty("cloudpager.api", "https://api.example/api/v1/") + apiName;

		// The same listener object is passed as both the success and the error callback.
		MyRequest request = new MyRequest(method, url, params, mListener,
				mListener);

		request.setTag(tag);
		addToRequestQueue(request);
	}


	/**
	 * LOCAL has no case, so it maps to null and signin then sends no "type" field.
	 */
	private String getAccountType(ACCOUNT_TYPE type) {
		String accountType = null;
		switch (type) {
			case DROPBOX:
				accountType = "1";
				break;
			case GOOGLE_DRIVE:
				accountType = "2";
				break;
			case BOX:
				accountType = "4";
				break;
			case YANDEX:
				accountType = "5";
				break;
			case ONEDRIVE:
				accountType = "6";
				break;

		}
		return accountType;
	}

	private String getDeviceType(DEVICE_TYPE type) {
		String deviceType = null;
		switch (type) {
			case ANDROID:
				deviceType = "1";
				break;
			case IOS:
				deviceType = "2";
				break;

		}

		return deviceType;
	}


	/**
	 * Only the first caller's application Context is kept; contexts passed on later calls are ignored.
	 */
	public static synchronized CPaperApi getInstance(Context context) {
		// Synchronized so two threads cannot both see null and create two instances, each with its
		// own queue.
		if (mInstance == null) {
			mInstance = new CPaperApi(context);
		}
		return mInstance;
	}

	private String[] separateFileName(String fileName) {
		//Separate extension with real file name
		String fileNameWithoutExtn = "";
		String extension = "";
		String[] output = new String[2];
		// Splits at the first dot: "conf.tar.gz" gives ["conf", "tar.gz"]; with no dot the second
		// slot stays null.
		int dotPos = fileName.indexOf(".");
		if (dotPos > -1) {
			fileNameWithoutExtn = fileName.substring(0, dotPos);
			extension = fileName.substring(dotPos + 1, fileName.length());
			output[0] = fileNameWithoutExtn;
			output[1] = extension;
		} else {
			output[0] = fileName;
		}
		return output;
	}


	public void download_conf(String accountId, String accessToken,
			ByteResponseListener mListener) {

		// Uri.encode percent-escapes each value, so a token such as "a&b" becomes "a%26b" and
		// cannot split the query string.
		String url = String.format(
				System.getProperty("cloudpager.api", "https://api.example/api/v1/") + "conf?account_id=%s&access_token=%s"
				, Uri.encode(accountId), Uri.encode(accessToken)
		);

		// The response body reaches the listener as raw bytes, with no decoding.
		DownloadFileRequest request =
				new DownloadFileRequest(Request.Method.GET, url, mListener);
		request.setTag("GET_CONF");
		addToRequestQueue(request);
	}

	public RequestQueue getRequestQueue() {

		// Created lazily, once, and then shared by every request this instance sends.
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
		}
		return mRequestQueue;
	}

	public void signin(String account_id, ACCOUNT_TYPE type, String device_id,
			String gcm_id, String device_model, DEVICE_TYPE type2, ResponseListener mListener) {

		String mType = getAccountType(type);
		String mType2 = getDeviceType(type2);
		HashMap params = new HashMap();

		// Each argument that is null, or whose enum maps to null, is left out of the form fields.
		if (account_id != null) {
			params.put("source_id", account_id);
		}

		if (mType != null) {
			params.put("type", mType);
		}

		if (device_id != null) {
			params.put("device_id", device_id);
		}

		if (gcm_id != null) {
			params.put("gcm_id", gcm_id);
		}

		if (device_model != null) {
			params.put("device_model", device_model);
		}

		if (mType2 != null) {
			params.put("device_type", mType2);
		}


		// As a POST, the params travel as a form-encoded body through MyRequest.getParams.
		createRequest(Request.Method.POST, "signin", params, mListener, "SIGN_IN");
	}


	public void upload_conf(String accountId, String accessToken, File conf,String deviceID,
			ResponseListener mListener) {

		String[] fileName = separateFileName(conf.getName());
		// The MIME type comes from the text after the first dot, so "settings.json" looks up
		// "json".
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName[1]);

		//Upload conf file
		String url= String.format(
				System.getProperty("cloudpager.api", "https://api.example/api/v1/") + "conf?account_id=%s&access_token=%s&device_id=%s"
				, Uri.encode(accountId), Uri.encode(accessToken), Uri.encode(deviceID), fileName[0]);

		// This empty JSON object is never sent, because UploadFileRequest replaces the body with
		// the file bytes.
		HashMap params = new HashMap();

		UploadFileRequest request = new UploadFileRequest(url,
				new JSONObject(params),
				mListener, mListener, conf, mimeType);

		request.setTag("UPDATE_CONF");
		addToRequestQueue(request);
	}

	public void validate_redeem_code(String redeemCode,
			ResponseListener mListener) {
		HashMap params = new HashMap();

		// The code becomes a path segment, so "ABC123" requests redeem_code/ABC123.
		String apiName = String.format(
				"redeem_code/%s"
				, redeemCode);

		createRequest(Request.Method.GET, apiName, params, mListener, "VALIDATE_CODE");
	}
}
