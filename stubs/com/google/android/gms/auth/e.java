// Stand-in for GoogleAuthUtil, under its shrunk name: an account's token is kept in its Drive folder, where the Drive REST stand-in (backend.DriveServer) checks it.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.drive.DriveStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class e {

	// getToken
	public static synchronized String a(Context context, String accountName, String scope) throws IOException {
		File file = new File(DriveStore.accountDir(context, accountName), "token");
		if (!file.isFile()) {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
		}
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
