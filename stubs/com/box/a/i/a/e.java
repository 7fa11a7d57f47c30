// Stand-in for the Box SDK's paging request, under its shrunk name.
package com.box.a.i.a;

public class e extends com.box.b.d.a_2 {
	public final int limit;
	public final int offset;

	private e(int limit, int offset) {
		this.limit = limit;
		this.offset = offset;
	}

	public static e a(int limit, int offset) {
		return new e(limit, offset);
	}
}
