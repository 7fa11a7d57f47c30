// Stand-in for an analytics tracker: drops every hit, sends nothing anywhere.
package com.google.android.gms.b;

import java.util.Map;

public class g {

	public void a(String screenName) {
	}

	public void a(Map<String, String> hit) {
	}
}
