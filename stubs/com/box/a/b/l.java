// Stand-in for the Box SDK's file, under its shrunk name.
package com.box.a.b;

import java.io.File;

public class l extends s {
	public l(String id, File f) {
		super(id, f);
	}
}
