// Stand-in for the Live SDK's session (LiveConnectSession), under its shrunk name: the signed-in account and its store.
package com.b.a;

import java.io.File;

public class ah {
	final File mRoot;
	final String mAccount;

	ah(File root, String account) {
		mRoot = root;
		mAccount = account;
	}
}
