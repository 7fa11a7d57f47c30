// Stand-in for the Box SDK's items manager, under its shrunk name: works on the store's files and folders.
package com.box.a.j;

import com.box.a.b.aa;
import com.box.a.b.s;
import com.box.a.i.a.d;

import java.io.File;

public class v extends Store {
	public v(File dir) {
		super(dir);
	}

	// get item
	public s a(String id, com.box.b.d.a_2 request, aa type) {
		return get(id, type);
	}

	// update item info
	public s a(String id, d request, aa type) {
		return update(id, type, request.fields);
	}
}
