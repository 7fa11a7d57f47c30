// Stand-in for the Live SDK's operation failure (LiveOperationException), under its shrunk name; unchecked.
package com.b.a;

public class am extends RuntimeException {
	am(String message) {
		super(message);
	}
}
