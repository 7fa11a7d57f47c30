// Stand-in for the Box Android SDK's folder.
package com.box.boxandroidlibv2.dao;

import com.box.a.b.n;

import java.io.File;

public class BoxAndroidFolder extends n {
	public BoxAndroidFolder(String id, File f) {
		super(id, f);
	}
}
