// Stand-in for the Box SDK's resource type, under its shrunk name.
package com.box.a.b;

public enum aa {
	FOLDER, FILE
}
