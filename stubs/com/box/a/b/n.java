// Stand-in for the Box SDK's folder, under its shrunk name.
package com.box.a.b;

import java.io.File;

public class n extends s {
	public n(String id, File f) {
		super(id, f);
	}
}
