/*
 * Each setting is kept under its own preference key through Prefs, and every getter falls back to
 * a default when nothing is saved, so Prefs must be initialised before any call. loadRecords reads
 * the light sleep diary, orders its days by date key and turns each recorded sleep minute into an
 * absolute millisecond time on that key's date.
 */
package com.velrara.shenqiasleepdaily.data.sleep;

import android.content.Context;

import androidx.annotation.NonNull;

import com.velrara.shenqiasleepdaily.data.shell.LightSleepStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import shared.Prefs;
import shared.SleepRecord;

/**
 * 就寝提醒与核心唤醒的设置，以及从睡眠日记取出的入睡记录。
 */
public final class SleepStore {

    public static final SleepStore INSTANCE = new SleepStore();

    /**
     * Stored values live under these key strings, and the planner test writes wake_window_end
     * directly, so renaming a key separates it from data already saved.
     */
    private static final String KEY_BEDTIME_AUTO = "bedtime_auto";
    private static final String KEY_BEDTIME_HOUR = "bedtime_hour";
    private static final String KEY_BEDTIME_MINUTE = "bedtime_minute";
    private static final String KEY_BEDTIME_REMINDER = "bedtime_reminder";
    private static final String KEY_WAKE_ENABLED = "wake_alarm_enabled";
    private static final String KEY_WAKE_CYCLES = "wake_cycles";
    private static final String KEY_MINUTES_PER_CYCLE = "wake_minutes_per_cycle";
    /**
     * No method in this class writes the two window keys, so the window comes from the getter
     * defaults unless another writer stores them.
     */
    private static final String KEY_WAKE_WINDOW_START = "wake_window_start";
    private static final String KEY_WAKE_WINDOW_END = "wake_window_end";

    // ---- 就寝提醒 ----

    public void saveBedtimeSettings(boolean auto, int hour, int minute, boolean reminderEnabled) {
        // Each put is its own asynchronous apply(), so the four values are committed as separate
        // edits.
        Prefs prefs = Prefs.INSTANCE;
        prefs.putBoolean(KEY_BEDTIME_AUTO, auto);
        prefs.putInt(KEY_BEDTIME_HOUR, hour);
        prefs.putInt(KEY_BEDTIME_MINUTE, minute);
        prefs.putBoolean(KEY_BEDTIME_REMINDER, reminderEnabled);
    }

    /** 是否按近 7 晚的记录自动建议就寝时间。 */
    public boolean isBedtimeAuto() {
        return Prefs.INSTANCE.getBoolean(KEY_BEDTIME_AUTO, false);
    }

    public int getBedtimeHour() {
        // Default bedtime is 23:00 until settings are saved.
        return Prefs.INSTANCE.getInt(KEY_BEDTIME_HOUR, 23);
    }

    public int getBedtimeMinute() {
        return Prefs.INSTANCE.getInt(KEY_BEDTIME_MINUTE, 0);
    }

    public boolean isBedtimeReminderEnabled() {
        return Prefs.INSTANCE.getBoolean(KEY_BEDTIME_REMINDER, false);
    }

    // ---- 核心唤醒 ----

    public void saveWakeSettings(boolean enabled, int cycles, int minutesPerCycle) {
        Prefs prefs = Prefs.INSTANCE;
        prefs.putBoolean(KEY_WAKE_ENABLED, enabled);
        prefs.putInt(KEY_WAKE_CYCLES, cycles);
        prefs.putInt(KEY_MINUTES_PER_CYCLE, minutesPerCycle);
    }

    public boolean isWakeAlarmEnabled() {
        return Prefs.INSTANCE.getBoolean(KEY_WAKE_ENABLED, false);
    }

    public int getWakeCycles() {
        // The defaults of 5 cycles of 90 minutes put the target 450 minutes (7.5 h) after falling
        // asleep.
        return Prefs.INSTANCE.getInt(KEY_WAKE_CYCLES, 5);
    }

    public int getMinutesPerCycle() {
        return Prefs.INSTANCE.getInt(KEY_MINUTES_PER_CYCLE, 90);
    }

    /** 唤醒窗口开始（当日分钟数），默认 06:30。 */
    public int getWakeWindowStart() {
        return Prefs.INSTANCE.getInt(KEY_WAKE_WINDOW_START, 390);
    }

    /** 唤醒窗口结束（当日分钟数），默认 07:00。 */
    public int getWakeWindowEnd() {
        return Prefs.INSTANCE.getInt(KEY_WAKE_WINDOW_END, 420);
    }

    // ---- 入睡记录 ----

    /** 睡眠日记中记有入睡时刻的每一天，按日期先后排列。 */
    @NonNull
    public List<SleepRecord> loadRecords(@NonNull Context context) {
        // Copying into a TreeMap orders entries by key; zero-padded yyyy-MM-dd keys sort lexically
        // in date order.
        Map<String, LightSleepStore.Day> days = new TreeMap<>(LightSleepStore.INSTANCE.loadDays());
        List<SleepRecord> records = new ArrayList<>();
        for (Map.Entry<String, LightSleepStore.Day> entry : days.entrySet()) {
            Integer minute = entry.getValue().getSleepMinute();
            // Days without a sleep mark are skipped, so the list can be shorter than the diary, or
            // empty.
            if (minute == null) continue;
            // The key must split into year, month and day; a key in another form throws a
            // NumberFormatException or an index error here.
            String[] parts = entry.getKey().split("-");
            Calendar cal = Calendar.getInstance();
            // clear() zeroes seconds and milliseconds, so the result is on a whole minute in the
            // default time zone.
            cal.clear();
            // Calendar months are 0-based, hence the -1. Minute 1410 gives 23:30 on the key's
            // date, and minute 30 gives 00:30 on that same date, not on the following one.
            cal.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]), minute / 60, minute % 60);
            records.add(new SleepRecord(entry.getKey(), cal.getTimeInMillis()));
        }
        return records;
    }
}
