// Stand-in for the analytics hit builders: build the hit's fields, which the tracker stand-in drops.
package com.google.android.gms.b;

import java.util.HashMap;
import java.util.Map;

public class d {

	// a screen-view hit
	public static class a_2 {

		public Map<String, String> a() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("type", "screenview");
			return hit;
		}
	}

	// an exception hit
	public static class b {

		private final Map<String, String> mHit = new HashMap<String, String>();

		public b() {
			mHit.put("type", "exception");
		}

		public b a(String description) {
			mHit.put("description", description);
			return this;
		}

		public b a(boolean fatal) {
			mHit.put("fatal", String.valueOf(fatal));
			return this;
		}

		public Map<String, String> a() {
			return new HashMap<String, String>(mHit);
		}
	}
}
