// Stand-in for Drive's entry points (Drive.API, SCOPE_FILE, DriveApi, DrivePreferencesApi), under their shrunk names.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public class a_2 {
	public static final Api f = new Api();
	public static final Scope b = new Scope();
	public static final d h = new d();
	public static final h k = new h();
}
