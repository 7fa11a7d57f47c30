// Stand-in for the Box SDK's folders manager, under its shrunk name: works on the store's folders.
package com.box.a.j;

import com.box.a.b.aa;
import com.box.a.b.g;
import com.box.a.b.n;
import com.box.a.i.a.b;
import com.box.a.i.a.c;
import com.box.a.i.a.e;

import java.io.File;

public class t extends Store {
	public t(File dir) {
		super(dir);
	}

	// get folder items; no paging gives them all
	public g a(String folderId, e paging) {
		return new g(list(folderId, paging == null ? Integer.MAX_VALUE : paging.limit,
				paging == null ? 0 : paging.offset));
	}

	// get folder
	public n a(String folderId, c request) {
		return (n) get(folderId, aa.FOLDER);
	}

	// create folder: "name" inside "parent"
	public n a(c request) {
		Object parent = request.fields.get("parent");
		return (n) createFolder(parent instanceof n ? ((n) parent).a() : (String) parent,
				(String) request.fields.get("name"));
	}

	// delete folder
	public void a(String folderId, b request) {
		delete(folderId, aa.FOLDER, request.recursive);
	}
}
