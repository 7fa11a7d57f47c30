// Stand-in for the Box SDK's auth failure exception, under its shrunk name: thrown when the client has no sign-in.
package com.box.a.d;

public class a_2 extends RuntimeException {
	public a_2(String message) {
		super(message);
	}
}
