/*
 * Under Robolectric, runs the application startup again after settings are saved and counts the
 * alarms it arms.
 */
package com.velrara.shenqiasleepdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import com.velrara.shenqiasleepdaily.data.sleep.SleepStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SleepDailyAppTest {

    @Test
    public void startRearmsSavedReminderAndWakeAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SleepDailyApp);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The first onCreate ran before any settings were saved, so the test expects no alarm at
        // that point.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        SleepStore.INSTANCE.saveBedtimeSettings(false, 22, 30, true);
        SleepStore.INSTANCE.saveWakeSettings(true, 5, 90);
        // Calling onCreate again replays startup with the reminder and the wake alarm both
        // enabled, which should arm one alarm for each action.
        app.onCreate();

        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }
}
