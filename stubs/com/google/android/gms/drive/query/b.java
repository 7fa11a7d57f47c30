// Stand-in for Drive's SearchableField, under its shrunk name: each field names an item property.
package com.google.android.gms.drive.query;

public class b {
	public static final b a = new b("title");
	public static final b b = new b("mimeType");
	public static final b c = new b("trashed");

	final String mKey;

	private b(String key) {
		mKey = key;
	}
}
