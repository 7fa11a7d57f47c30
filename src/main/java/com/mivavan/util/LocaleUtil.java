package com.mivavan.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleUtil {
	/** Key of the language setting; its value is a language code, empty for the system's. */
	private static final String PREF_LANGUAGE = "language";

	/** The language the app shows: the chosen one, else the system's. */
	public static String getLangCode(Context context) {
		String code = PrefUtils.getString(context, PREF_LANGUAGE, "");
		return TextUtils.isEmpty(code) ? Locale.getDefault().getLanguage() : code;
	}

	/** Applies the chosen language to the context's resources; to be called before content is set. */
	public static void setLocale(Context context) {
		String code = PrefUtils.getString(context, PREF_LANGUAGE, "");
		if (!TextUtils.isEmpty(code)) {
			Resources res = context.getResources();
			Configuration config = res.getConfiguration();
			config.locale = new Locale(code);
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
	}
}
