package com.mivavan.cloudpager;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app in Robolectric with the backend and cloud stand-ins of stubs/ on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;

	/** Starts the backend and Drive REST stand-ins once per run and points the app at them. */
	public static void startStandIns() throws Exception {
		if (System.getProperty("cloudpager.api") == null) {
			System.setProperty("cloudpager.api", backend.ApiServer.start(0, Files.createTempDirectory("backend").toFile()));
		}
		System.setProperty("cloudpager.stubs.dir", Files.createTempDirectory("clouds").toFile().getPath());
		System.setProperty("cloudpager.drive.api", backend.DriveServer.start(0, new File(System.getProperty("cloudpager.stubs.dir"), "drive")));
	}

	@Before
	public void setUpApp() throws Exception {
		// singletons keep the previous test's context and database
		for (String[] s : new String[][]{{"com.mivavan.cloudpager.db.DBHelper", "INSTANCE"}, {"com.mivavan.cloudpaperapiclient.CPaperApi", "mInstance"},
				{"com.mivavan.cloudpager.model.CloudFactory", "INSTANCE"}, {"com.mivavan.cloudpager.utils.CONFIG$AESKeyIns", "INSTANCE"},
				{"com.mivavan.cloudpager.utils.ImageUtils", "imageUtils"}}) {
			Field f = Class.forName(s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		startStandIns();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds (background threads and the backend go on meanwhile); a condition
	 * that throws, as a read of a file being rewritten may, does not hold yet.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		Exception last = null;
		for (int i = 0; i < 1000; i++) {
			idle();
			try {
				if (condition.call()) return;
			} catch (Exception e) {
				last = e;
			}
			Thread.sleep(10);
		}
		if (last != null) throw last;
		throw new AssertionError("timed out");
	}

	/** Builds the activity that the app started last, as the system would. */
	public <T extends Activity> T startedActivity(Class<T> type) throws Exception {
		return started(type).get();
	}

	/** The same, with its controller to drive its lifecycle on. */
	public <T extends Activity> ActivityController<T> started(Class<T> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull("not started: " + type.getSimpleName(), intent);
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Runs the next started intent of an IntentService on this thread. */
	public <T extends IntentService> Intent runService(Class<T> type) {
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("no service started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		Robolectric.buildIntentService(type, intent).create().handleIntent();
		return intent;
	}

	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}
}
