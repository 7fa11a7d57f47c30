// Stand-in for the Box SDK's file request, under its shrunk name.
package com.box.a.i.a;

public class a_2 extends d {
	// set parent
	public void a(String parentId) {
		a("parent", parentId);
	}
}
