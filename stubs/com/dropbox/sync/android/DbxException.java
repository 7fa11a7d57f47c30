// Stand-in for the Dropbox Sync SDK's DbxException and the failures the app catches (all unchecked).
package com.dropbox.sync.android;

public class DbxException extends RuntimeException {
	DbxException(String message) {
		super(message);
	}

	public static class NotFound extends DbxException {
		NotFound(String message) {
			super(message);
		}
	}

	public static class Exists extends DbxException {
		Exists(String message) {
			super(message);
		}
	}

	public static class AlreadyOpen extends DbxException {
		AlreadyOpen(String message) {
			super(message);
		}
	}

	public static class InvalidOperation extends DbxException {
		InvalidOperation(String message) {
			super(message);
		}
	}

	public static class Unauthorized extends DbxException {
		Unauthorized(String message) {
			super(message);
		}
	}
}
