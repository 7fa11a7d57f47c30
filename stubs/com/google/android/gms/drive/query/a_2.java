// Stand-in for Drive's Filters, under its shrunk name: a(field, value) makes an equality filter, an instance of this class.
package com.google.android.gms.drive.query;

public class a_2 {
	final String mKey;
	final String mValue;

	private a_2(String key, String value) {
		mKey = key;
		mValue = value;
	}

	// eq
	public static a_2 a(b field, Object value) {
		return new a_2(field.mKey, String.valueOf(value));
	}
}
