// Stand-in for the Box Android SDK's file.
package com.box.boxandroidlibv2.dao;

import com.box.a.b.l;

import java.io.File;

public class BoxAndroidFile extends l {
	public BoxAndroidFile(String id, File f) {
		super(id, f);
	}
}
