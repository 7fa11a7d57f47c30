// Stand-in for the Box SDK's server exception, under its shrunk name: an item not found, a name in use, a refused change.
package com.box.a.d;

public class d extends RuntimeException {
	public d(String message) {
		super(message);
	}
}
