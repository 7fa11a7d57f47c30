// Stand-in for the Box Android SDK's client, under its shrunk name: signed in by the OAuth data, it works on that account's store.
package com.box.boxandroidlibv2;

import com.box.a.h.d;
import com.box.a.h.e;
import com.box.a.j.s;
import com.box.a.j.t;
import com.box.a.j.v;
import com.box.a.j.w;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;

import java.io.File;

public class a_2 {
	private BoxAndroidOAuthData mAuth;

	public a_2(String clientId, String clientSecret, e resourceHub, d parser, Object config) {
	}

	// authenticate
	public void a(BoxAndroidOAuthData auth) {
		mAuth = auth;
	}

	// is authenticated
	public boolean b() {
		return mAuth != null;
	}

	// files manager
	public s d() {
		return new s(store());
	}

	// items manager
	public v e() {
		return new v(store());
	}

	// folders manager
	public t g() {
		return new t(store());
	}

	// users manager
	public w h() {
		store();
		return new w(mAuth.login);
	}

	private File store() {
		if (mAuth == null) {
			throw new com.box.a.d.a_2("not signed in");
		}
		return new File(mAuth.store);
	}
}
