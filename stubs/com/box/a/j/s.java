// Stand-in for the Box SDK's files manager, under its shrunk name: works on the store's files.
package com.box.a.j;

import com.box.a.b.aa;
import com.box.a.b.l;
import com.box.a.i.a.a_2;
import com.box.b.d.b;

import java.io.File;
import java.io.InputStream;

public class s extends Store {
	public s(File dir) {
		super(dir);
	}

	// delete file
	public void a(String fileId, com.box.b.d.a_2 request) {
		delete(fileId, aa.FILE, false);
	}

	// upload file
	public l a(b request) throws InterruptedException {
		return (l) upload(request.parentId, request.name, request.file);
	}

	// upload new version
	public l a(String fileId, b request) throws InterruptedException {
		return (l) uploadNewVersion(fileId, request.file);
	}

	// update file info: a parent moves the file, a name renames it
	public l a(String fileId, a_2 request) {
		return (l) update(fileId, aa.FILE, request.fields);
	}

	// download file
	public InputStream b(String fileId, com.box.b.d.a_2 request) {
		return download(fileId);
	}
}
