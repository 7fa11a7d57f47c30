// Stand-in for Drive's MetadataChangeSet, under its shrunk name: the properties to set on an item.
package com.google.android.gms.drive;

import java.util.Properties;

public class o {
	final Properties mChanges;

	private o(Properties changes) {
		mChanges = changes;
	}

	// Builder
	public static class a_2 {
		private final Properties mChanges = new Properties();

		// setStarred
		public a_2 a(boolean starred) {
			mChanges.setProperty("starred", String.valueOf(starred));
			return this;
		}

		// setTitle
		public a_2 b(String title) {
			mChanges.setProperty("title", title);
			return this;
		}

		// setMimeType
		public a_2 a(String mimeType) {
			mChanges.setProperty("mimeType", mimeType);
			return this;
		}

		// build
		public o a() {
			return new o((Properties) mChanges.clone());
		}
	}
}
