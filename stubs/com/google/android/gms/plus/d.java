// Stand-in for Plus, under its shrunk name: its Api token, and the account api that names the signed-in account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public class d {
	public static final Api c = new Api();
	public static final AccountApi h = new AccountApi();

	public static class AccountApi {

		// getAccountName
		public String b(com.google.android.gms.common.api.d client) {
			return client.getPreferences().getString("account", null);
		}

		// clearDefaultAccount: the next connect signs in the account that the setting names
		public void a(com.google.android.gms.common.api.d client) {
			client.getPreferences().edit().remove("account").commit();
		}
	}
}
