// Stand-in for the Box SDK's default request object, under its shrunk name: the store always answers every field.
package com.box.b.d;

public class a_2 {
	// request extras: the fields asked for
	public a_2 b() {
		return this;
	}

	// add field
	public a_2 a(String field) {
		return this;
	}
}
