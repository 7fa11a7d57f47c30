// Stand-in for the Box SDK's JSON parser type, under its shrunk name.
package com.box.a.h;

public interface d {
	// parse
	<T> T b(String json, Class<T> type);

	// convert
	String b(Object object);
}
