package com.mivavan.cloudpager.service;

import android.app.AlarmManager;
import android.content.Context;

import com.mivavan.cloudpager.AppTestBase;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.FileUtil;
import com.mivavan.util.PrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TempCleanUpTest extends AppTestBase {

	/** With auto delete set, an alarm after that delay has the receiver empty the temp folder; 0 sets none. */
	@Test
	public void alarmDeletesTempFolder() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		File temp = new File(FileUtil.getTempDirectory(app), "photo.jpg");
		assertTrue(temp.createNewFile());
		CONFIG.CACHE.setAutoTempDelete(app);
		assertNull(alarms.peekNextScheduledAlarm());

		PrefUtils.setString(app, R.string.pre_key_auto_delete_cache, "3600000");
		long now = System.currentTimeMillis();
		CONFIG.CACHE.setAutoTempDelete(app);
		CONFIG.CACHE.setAutoTempDelete(app);
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime - now >= 3600000);
		assertTrue(temp.exists());
		alarm.operation.send();
		idle();
		assertFalse(temp.exists());
	}
}
