// Stand-in for the Box Android SDK's sign-in screen: signs in the account of property cloudpager.stubs.account at once, no server.
package com.box.boxandroidlibv2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;

import java.io.File;

public class OAuthActivity extends Activity {
	// create OAuth activity intent
	public static Intent a(Context context, String clientId, String clientSecret, boolean allowShowRedirect) {
		return new Intent(context, OAuthActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String root = System.getProperty("cloudpager.stubs.dir");
		File store = new File(root != null ? new File(root) : new File(getFilesDir(), "stubs"), "box");
		BoxAndroidOAuthData data = new BoxAndroidOAuthData(
				System.getProperty("cloudpager.stubs.account", "user@example.com"), store.getPath());
		setResult(RESULT_OK, new Intent().putExtra("boxAndroidClient_oauth", data));
		finish();
	}
}
