// Stand-in for the Box SDK's REST exception, under its shrunk name: the store could not be read or written.
package com.box.b.b;

public class a_2 extends RuntimeException {
	public a_2(String message) {
		super(message);
	}
}
