// Stand-in for the Box SDK's JSON exception, under its shrunk name: the parser's failure.
package com.box.a.d;

public class b extends RuntimeException {
	public b(String message) {
		super(message);
	}
}
