// Stand-in for the Live SDK's finished REST operation (LiveOperation), under its shrunk name.
package com.b.a;

import org.json.JSONObject;

public class al {
	private final JSONObject mResult;

	al(JSONObject result) {
		mResult = result;
	}

	public JSONObject a() {
		return mResult;
	}
}
