// Stand-in for the Live SDK's upload overwrite option (OverwriteOption), under its shrunk name.
package com.b.a;

public enum ax {
	Overwrite, DoNotOverwrite
}
