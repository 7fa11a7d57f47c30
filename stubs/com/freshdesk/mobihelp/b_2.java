// Stand-in for the support-chat service: no chat here; it opens an e-mail to the app's support address.
package com.freshdesk.mobihelp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivavan.cloudpager.R;

public class b_2 {

	public static void a(Activity activity) {
		c(activity);
	}

	public static void c(Context context) {
		Intent intent = new Intent(Intent.ACTION_SENDTO,
				Uri.fromParts("mailto", context.getString(R.string.feedback_email), null));
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no mail app on this device
		}
	}
}
