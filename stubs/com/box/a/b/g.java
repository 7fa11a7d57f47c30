// Stand-in for the Box SDK's collection, under a name of its own: a page of a folder's entries.
package com.box.a.b;

import java.util.ArrayList;

public class g {
	private final ArrayList<af> mEntries;

	public g(ArrayList<af> entries) {
		mEntries = entries;
	}

	// entries
	public ArrayList<af> b() {
		return mEntries;
	}
}
