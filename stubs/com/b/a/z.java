// Stand-in for the Live SDK's auth listener (LiveAuthListener), under its shrunk name.
package com.b.a;

public interface z {
	void onAuthComplete(ao status, ah session, Object userState);

	void onAuthError(y exception, Object userState);
}
