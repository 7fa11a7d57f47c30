// Stand-in for GCM registration: no push service; gives this install a stable registration id kept in its preferences.
package com.google.android.gms.d;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class a_2 {

	private final Context mContext;

	private a_2(Context context) {
		mContext = context.getApplicationContext();
	}

	public static a_2 a(Context context) {
		return new a_2(context);
	}

	public String a(String... senderIds) throws IOException {
		synchronized (a_2.class) {
			SharedPreferences prefs = mContext.getSharedPreferences("gcm_registration", Context.MODE_PRIVATE);
			String id = prefs.getString("id", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				if (!prefs.edit().putString("id", id).commit()) {
					throw new IOException("registration id not saved");
				}
			}
			return id;
		}
	}
}
