// Stand-in for the Dropbox Sync SDK's link screen: startLink has linked the account, so it returns RESULT_OK at once.
package com.dropbox.sync.android;

import android.app.Activity;
import android.os.Bundle;

public class DbxLinkActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		finish();
	}
}
