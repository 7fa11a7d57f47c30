package com.mivavan.exception;

import android.content.Intent;
import android.os.Process;

import com.mivavan.cloudpager.AppTestBase;
import com.mivavan.cloudpager.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExceptionActivityTest extends AppTestBase {

	/** An uncaught exception opens the report screen and ends the process; the screen mails the report or asks for help. */
	@Test
	public void crashOpensReportScreen() throws Exception {
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ExceptionActivity report = startedActivity(ExceptionActivity.class);
		assertTrue(visibleTexts(report.getWindow().getDecorView()).contains(app.getString(R.string.send_report)));

		report.findViewById(R.id.btn_guide).performClick();
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, help.getAction());
		assertEquals("support@example.com", help.getData().getSchemeSpecificPart());
		assertFalse(report.isFinishing());

		report.findViewById(R.id.btn_report).performClick();
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("[Cloud Pager 1.0] Report - IllegalStateException", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Package: com.mivavan.cloudpager") && text.contains("IllegalStateException: boom"));
		assertTrue(report.isFinishing());
	}
}
