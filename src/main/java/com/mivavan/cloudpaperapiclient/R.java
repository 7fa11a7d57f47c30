package com.mivavan.cloudpaperapiclient;

public final class R {

	public static final class drawable {
		public static final int ic_launcher = 2130837677;
	}

	public static final class string {
		public static final int app_name = 2131623958;
	}

	public static final class style {
		public static final int AppBaseTheme = 2131689472;
		public static final int AppTheme = 2131689474;
	}
}
