// Stand-in for the Box SDK's folder delete request, under its shrunk name.
package com.box.a.i.a;

public class b {
	public final boolean recursive;

	private b(boolean recursive) {
		this.recursive = recursive;
	}

	public static b a(boolean recursive) {
		return new b(recursive);
	}
}
