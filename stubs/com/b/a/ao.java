// Stand-in for the Live SDK's session status (LiveStatus), under its shrunk name.
package com.b.a;

public enum ao {
	CONNECTED, NOT_CONNECTED
}
