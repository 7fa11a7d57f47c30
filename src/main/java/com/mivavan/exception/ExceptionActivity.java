/*
 * Shows an error screen for a caught Throwable and lets the user send a report about it.
 * startActivity turns the Throwable into its simple class name and printed stack trace and passes
 * both as Intent extras, which onCreate reads back into fields. A button click then joins them
 * with device and app details into a title and report, which are either sent by email or handed to
 * Intents.openMivaVanSupport.
 */
package com.mivavan.exception;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;

import com.mivavan.about.Intents;
import com.mivavan.about.R;
import com.mivavan.util.LocaleUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionActivity extends Activity implements View.OnClickListener {
	/**
	 * Extra keys written by startActivity and read by onCreate; both sides must use the same
	 * strings.
	 */
	private static final String KEY_EXCEPTION = "EXCEPTION";
	private static final String KEY_STACKTRACE = "STACKTRACE";
	/**
	 * Null if the activity is started without those extras, in which case the title and report
	 * show the text "null".
	 */
	private String mExceptionName;
	private String mStackTrace;

	private String buildReport(String stackTrace) {
		String info = getDeviceInfo();
		String app = getAppInfo(this);
		// The report holds three blocks: device lines, app lines, then the stack trace.
		return String.format("INFORMATION:\n%s\n%s\n\n\nEXCEPTION DETAILS:\n%s", info, app, stackTrace);
	}

	private String buildTitle(String exceptionName) {

		// For example "[App 1.2] Report - NullPointerException".
		return String.format("[%s %s] Report - %s", this
				.getString(R.string.app_name),
				getAppVersionName(getPackageName(), this),
				exceptionName);
	}

	private String getAppInfo(Context context) {

		String appName = "Application: " + context.getString(R.string.app_name);
		String appVersion = getAppVersionName(context.getPackageName(), context);
		String appAgent = "Package: " + context.getPackageName();

		// Two lines, such as "Application: App 1.2" followed by "Package: " and the package name.
		return appName + " " + appVersion + "\n" + appAgent;
	}

	/**
	 * On any lookup failure it returns an empty string.
	 */
	public static String getAppVersionName(String appPackage, Context context) {
		String versionName = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
		}
		return versionName;
	}

	private String getDeviceInfo() {

		StringBuilder builder = new StringBuilder();
		// Each entry is a "label: value" line ending in a newline.
		builder.append("Manufactor: " + android.os.Build.MANUFACTURER).append("\n");
		builder.append("Model: " + android.os.Build.MODEL).append("\n");
		builder.append("Android version: " + android.os.Build.VERSION.RELEASE).append("\n");
		builder.append("Langcode: " + LocaleUtil.getLangCode(getApplicationContext())).append("\n");
		return builder.toString();
	}

	public static void startActivity(Context context, Throwable t) {
		startActivity(context, t, false);
	}

	public static void startActivity(Context context, Throwable t, boolean stable) {
		final StringWriter writer = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(writer);
		// printStackTrace writes the full trace, causes included, as text so it can travel as a
		// string extra.
		t.printStackTrace(printWriter);

		Intent intent = new Intent(context, ExceptionActivity.class);
		// NEW_TASK is required when the context is not an Activity, such as an Application or
		// Service context, which would otherwise throw.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Only the simple class name is kept, e.g. "NullPointerException".
		intent.putExtra(KEY_EXCEPTION, t.getClass().getSimpleName());
		intent.putExtra(KEY_STACKTRACE, writer.toString());

		context.startActivity(intent);
	}

	public static void startEmailIntent(Context context, String email, String title, String report) {
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("plain/text");

			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			sendIntent.putExtra(Intent.EXTRA_TEXT, report);
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(sendIntent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// The report path closes this screen after handing off to email; the guide path leaves it
		// open so the user can come back.
		if (v.getId() == R.id.btn_report) {
			startEmailIntent(this, getString(R.string.feedback_email), buildTitle(mExceptionName), buildReport(mStackTrace));
			finish();
		} else if (v.getId() == R.id.btn_guide) {
			String title = buildTitle(mExceptionName);
			String report = buildReport(mStackTrace);
			Intents.openMivaVanSupport(getApplicationContext(), title, report);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain btn_report and btn_guide, or findViewById returns null and the
		// listener setup below throws.
		setContentView(R.layout.lib_activity_exception);

		mExceptionName = getIntent().getStringExtra(KEY_EXCEPTION);
		mStackTrace = getIntent().getStringExtra(KEY_STACKTRACE);

		findViewById(R.id.btn_report).setOnClickListener(this);
		findViewById(R.id.btn_guide).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
