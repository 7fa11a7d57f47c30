// Stand-in for Play services' connection failure (ConnectionResult), under its shrunk name: the stand-in client never fails to connect, and no failure has a resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class a_2 {

	// hasResolution
	public boolean a() {
		return false;
	}

	// startResolutionForResult
	public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException("no resolution");
	}
}
