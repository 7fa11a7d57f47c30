// Stand-in for the Box SDK's user, under its shrunk name: the signed-in account.
package com.box.a.b;

public class ag {
	private final String mLogin;

	public ag(String login) {
		mLogin = login;
	}

	// id: a number derived from the login, the same on every run
	public String a() {
		return Integer.toString(mLogin.hashCode() & Integer.MAX_VALUE);
	}

	// login
	public String b() {
		return mLogin;
	}
}
