// Stand-in for the Box SDK's users manager, under a name of its own: the signed-in account is the current user.
package com.box.a.j;

import com.box.a.b.ag;

public class w {
	private final String mLogin;

	public w(String login) {
		mLogin = login;
	}

	// get current user
	public ag a(com.box.b.d.a_2 request) {
		return new ag(mLogin);
	}
}
