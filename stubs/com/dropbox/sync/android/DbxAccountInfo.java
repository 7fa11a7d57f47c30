// Stand-in for the Dropbox Sync SDK's DbxAccountInfo: its text is JSON whose "rawJson" carries the account's email.
package com.dropbox.sync.android;

import org.json.JSONException;
import org.json.JSONObject;

public class DbxAccountInfo {
	private final String mEmail;

	DbxAccountInfo(String email) {
		mEmail = email;
	}

	@Override
	public String toString() {
		try {
			return new JSONObject().put("rawJson", new JSONObject().put("email", mEmail).toString()).toString();
		} catch (JSONException e) {
			throw new DbxException(e.getMessage());
		}
	}
}
