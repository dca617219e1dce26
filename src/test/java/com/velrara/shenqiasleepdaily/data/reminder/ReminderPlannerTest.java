/*
 * Drives ReminderPlanner end to end under Robolectric: settings are saved through the planner, and
 * the shadow AlarmManager is inspected to see which alarms are armed and when. Diary nights are
 * written through LightSleepStore to feed both the bedtime advice and the sleep-time estimate for
 * waking. Expected instants come from resolveWindow on the current clock with the default
 * 06:30–07:00 window, not from fixed times. The last tests fire the armed alarm and check the
 * receiver's notification and re-arming.
 */
package com.velrara.shenqiasleepdaily.data.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shared.ReminderScheduler.ACTION_BEDTIME;
import static shared.ReminderScheduler.ACTION_WAKE;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;

import com.velrara.shenqiasleepdaily.data.reminder.ReminderPlanner.WakeInfo;
import com.velrara.shenqiasleepdaily.data.shell.LightSleepStore;
import com.velrara.shenqiasleepdaily.data.shell.LightSleepStore.Day;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Locale;

import kotlin.Pair;

import shared.DateKeys;
import shared.Prefs;
import shared.ReminderScheduler;
import shared.WakeCycleCalculator;

@RunWith(RobolectricTestRunner.class)
public class ReminderPlannerTest {

    private static final long MINUTE = 60_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ReminderPlanner planner = ReminderPlanner.INSTANCE;
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * Nights accumulate here because saveDays replaces the whole diary, so each night() call
     * rewrites every night added so far.
     */
    private final Map<String, Day> nights = new HashMap<>();

    /**
     * Matches alarms by the action saved in their PendingIntent and returns null when none is
     * armed; the tests use the null to check cancellation.
     */
    private Long alarmAt(String action) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm.getTriggerAtMs();
        }
        return null;
    }

    private void assertBedtimeAlarm(int hour, int minute) {
        long at = alarmAt(ACTION_BEDTIME);
        long now = System.currentTimeMillis();
        // The alarm must lie within the next 24 hours, which makes it the nearest occurrence, and
        // it must land on a whole minute.
        assertTrue(at > now && at <= now + 24 * 60 * MINUTE);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(at);
        assertEquals(hour * 60 + minute, cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE));
        assertEquals(0, at % MINUTE);
    }

    private void night(String date, int sleepMinute) {
        // Only the date and sleep minute matter to these tests; the other constructor arguments
        // are fixed values that are not checked here.
        nights.put(date, new Day(date, sleepMinute, null, 0, null, 16, null));
        LightSleepStore.INSTANCE.saveDays(nights);
    }

    private Pair<Long, Long> wakeWindow() {
        // The window is recomputed from the current time so that expectations match what the
        // planner computes when it runs.
        return WakeCycleCalculator.INSTANCE.resolveWindow(390, 420, System.currentTimeMillis());
    }

    @Test
    public void bedtimeReminderIsArmedOrCancelledBySettings() {
        // With auto off, the saved 22:30 is used whatever the diary holds; saving with the
        // reminder off must cancel the armed alarm.
        planner.saveSleepSettings(app, false, 22, 30, true);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertBedtimeAlarm(22, 30);

        planner.saveSleepSettings(app, false, 22, 30, false);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void adviceAveragesLastSevenNightsAndAutoModeUsesIt() {
        // The nights of one and six days back (23:30 and 00:30) average to 00:00. The night seven
        // days back is expected to fall outside the range: if it were included, 600 becomes 2040
        // and the mean becomes 4920 / 3 = 1640, which is 03:20.
        night(DateKeys.INSTANCE.daysAgoKey(1), 1410);
        night(DateKeys.INSTANCE.daysAgoKey(6), 30);
        night(DateKeys.INSTANCE.daysAgoKey(7), 600);
        assertEquals("按你近 7 晚的入睡时间，建议 00:00 熄灯", planner.buildAdviceText(app));

        planner.saveSleepSettings(app, false, 22, 30, true);
        assertBedtimeAlarm(22, 30);
        // With auto on, the advised 00:00 replaces the saved 22:30.
        planner.saveSleepSettings(app, true, 22, 30, true);
        assertBedtimeAlarm(0, 0);
    }

    @Test
    public void withoutNightsThereIsNoAdviceAndAutoModeUsesSavedTime() {
        // With no nights there is no advice, so auto mode falls back to the saved time.
        assertNull(planner.buildAdviceText(app));
        planner.saveSleepSettings(app, true, 22, 30, true);
        assertBedtimeAlarm(22, 30);
    }

    @Test
    public void wakeAlarmIsArmedAtCycleBoundaryInsideWindow() {
        Pair<Long, Long> window = wakeWindow();
        long windowStart = window.getFirst();
        // 前一晚 23:10 入睡：90 分钟周期的边界落在 05:10、06:40、08:10
        night(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(window.getSecond() - 24 * 60 * MINUTE)), 23 * 60 + 10);
        // The night is keyed to the day before the window end's date, so its sleep time comes
        // before the window. 06:40 is 450 minutes after 23:10, which is five full 90-minute
        // cycles.
        WakeInfo expected = new WakeInfo(windowStart + 10 * MINUTE, 5);

        // Four cycles (05:10) falls before the window, so the planner should move up to the 06:40
        // boundary.
        planner.saveWakeSettings(app, true, 4, 90);
        assertEquals(expected.triggerAt, (long) alarmAt(ACTION_WAKE));
        assertEquals(expected, planner.getWakeInfoIfEnabled(app));

        // Six cycles (08:10) falls after the window and should move down to the same 06:40, giving
        // identical info.
        planner.saveWakeSettings(app, true, 6, 90);
        assertEquals(expected, planner.getWakeInfoIfEnabled(app));
    }

    @Test
    public void withoutNightsSleepIsEstimatedEightHoursBeforeWindowEnd() {
        Pair<Long, Long> window = wakeWindow();
        planner.saveWakeSettings(app, true, 5, 90);
        // With no nights, sleep is assumed 8 hours before the 07:00 end, at 23:00, so five
        // 90-minute cycles land exactly on the 06:30 start.
        assertEquals(new WakeInfo(window.getFirst(), 5), planner.getWakeInfoIfEnabled(app));

        // 23:00 起每 100 分钟一个边界：05:40、07:20，窗口内没有边界
        planner.saveWakeSettings(app, true, 5, 100);
        // 23:00 to 07:00 is 480 minutes, which holds four full 100-minute cycles, so the count is
        // 4 while the trigger falls back to the window end.
        assertEquals(new WakeInfo(window.getSecond(), 4), planner.getWakeInfoIfEnabled(app));
        assertEquals(window.getSecond(), alarmAt(ACTION_WAKE));
    }

    @Test
    public void wakeAlarmOffGivesNoInfoAndNoAlarm() {
        planner.saveWakeSettings(app, true, 5, 90);
        // Turning the wake alarm off after arming it must also cancel the alarm already armed.
        planner.saveWakeSettings(app, false, 5, 90);
        assertNull(planner.getWakeInfoIfEnabled(app));
        assertNull(alarmAt(ACTION_WAKE));
    }

    @Test
    public void wakeWindowShorterThanFifteenMinutesCancelsArmedAlarm() {
        planner.saveWakeSettings(app, true, 5, 90);
        // An end of 400 (06:40) leaves 10 minutes after the 06:30 start, under the 15-minute
        // minimum the test expects, so rescheduling must cancel the armed alarm and give no info.
        Prefs.INSTANCE.putInt("wake_window_end", 400);
        planner.scheduleWakeAlarm(app);
        assertNull(planner.getWakeInfoIfEnabled(app));
        assertNull(alarmAt(ACTION_WAKE));
    }

    @Test
    public void nextReminderAndWindowStartAfterTheOneThatFired() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 22);
        cal.set(Calendar.MINUTE, 30);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long todayAt = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        // A now equal to today's 22:30 must roll over to tomorrow, while one millisecond earlier
        // keeps today; together these pin the <= comparison.
        ReminderScheduler.INSTANCE.scheduleBedtimeReminder(app, 22, 30, todayAt);
        assertEquals(cal.getTimeInMillis(), (long) alarmAt(ACTION_BEDTIME));
        ReminderScheduler.INSTANCE.scheduleBedtimeReminder(app, 22, 30, todayAt - 1);
        assertEquals(todayAt, (long) alarmAt(ACTION_BEDTIME));

        Pair<Long, Long> window = wakeWindow();
        // Resolving from the window's own start must give the following day's window, which is
        // still 30 minutes long.
        Pair<Long, Long> next = WakeCycleCalculator.INSTANCE.resolveWindow(390, 420, window.getFirst());
        assertEquals(30 * MINUTE, next.getSecond() - next.getFirst());
        assertTrue(next.getFirst() > window.getFirst());
    }

    private void fireArmedAlarm() {
        // Fires the next armed alarm and drains the main looper so the receiver's onReceive runs;
        // exactly one notification is expected afterwards.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void firedBedtimeReminderNotifiesRecordsAndRearms() {
        planner.saveSleepSettings(app, false, 22, 30, true);
        fireArmedAlarm();
        // Reads the preferences file directly to confirm that firing stored a positive last-fired
        // time.
        assertTrue(app.getSharedPreferences("shenqia_sleep_daily", 0).getLong("remind_last_fired_at", 0) > 0);
        assertBedtimeAlarm(22, 30);
    }

    @Test
    public void firedWakeAlarmNotifiesAndRearms() {
        planner.saveWakeSettings(app, true, 5, 90);
        fireArmedAlarm();
        // Firing does not move the clock, so re-arming recomputes the same window and the same
        // no-nights trigger at its start.
        assertEquals(wakeWindow().getFirst(), alarmAt(ACTION_WAKE));
    }
}
