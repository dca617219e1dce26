/*
 * Keeps a per-day sleep log, with onset minute, wake minute and night-wake count, as a single JSON
 * map in Prefs keyed by the day's date string. Every change goes through updateToday: it loads the
 * whole map, replaces today's immutable Day with a modified copy, and saves the whole map again,
 * which also increments saveCount. The with/without helpers build those copies through
 * copy$default, where a set mask bit keeps the existing field and a clear bit takes the passed
 * argument. Reads through getDay return a blank Day, which is not stored, when a date has no
 * entry.
 */
package com.velrara.shenqiasleepdaily.data.shell;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;

import shared.Prefs;

/**
 * 按日期记录入睡、起床时刻与夜醒次数。
 *
 * 存储：一份 Map<String, Day>（键为 yyyy-MM-dd）以 JSON 写进 `craftloop_light_sleep_v1`。
 */
public final class LightSleepStore {

    /**
     * Held only in memory and incremented by saveDays, so it counts writes made in the current
     * process.
     */
    public static int saveCount;

    public static final LightSleepStore INSTANCE = new LightSleepStore();

    public static final Gson gson = new Gson();

    public static final int HISTORY_DAYS = 8;

    private static final String KEY_DAYS = "craftloop_light_sleep_v1";

    public static Day withWakeNow(Day day) {
        // Mask 27 sets bits 1, 2, 8 and 16 but not 4, so only wakeMinute changes, to the current
        // minute; the 0 passed for nightWake is ignored.
        return Day.copy$default(day, null, null, INSTANCE.currentMinuteOfDay(), 0, null, 27, null);
    }

    public static Day withSleepNow(Day day) {
        // Mask 29 leaves bit 2 clear, so only sleepMinute is replaced.
        return Day.copy$default(day, null, INSTANCE.currentMinuteOfDay(), null, 0, null, 29, null);
    }

    public static Day withNightWake(int count, Day day) {
        // Mask 23 leaves bit 8 clear, so only nightWake changes, clamped to 0..2: 5 becomes 2 and
        // -1 becomes 0.
        return Day.copy$default(day, null, null, null, RangesKt.coerceIn(count, 0, 2), null, 23, null);
    }

    public static Day withoutWake(Day day) {
        // Same mask as withWakeNow, but it passes null, so the wake time is erased.
        return Day.copy$default(day, null, null, null, 0, null, 27, null);
    }

    public static Day withoutSleep(Day day) {
        // Same mask as withSleepNow, but it passes null, so the sleep time is erased.
        return Day.copy$default(day, null, null, null, 0, null, 29, null);
    }

    /** 默认参数入口：mask 第 1 位置位时取今天。 */
    public static Day getDay$default(LightSleepStore store, String date, int mask, Object marker) {
        if ((mask & 1) != 0) {
            date = store.todayKey();
        }
        return store.getDay(date);
    }

    public final Day getDay(String date) {
        // Re-reads and parses the whole Prefs entry on every call.
        Day day = (Day) loadDays().get(date);
        if (day == null) {
            // Mask 30 gives null sleep and wake times, a night-wake count of 0 and empty notes.
            return new Day(date, null, null, 0, null, 30, null);
        }
        return day;
    }

    /**
     * 每次保存自增的计数。
     */
    public int getSaveCount() {
        return saveCount;
    }

    /** 入睡到起床的时长文案；缺任一时刻时返回 null。 */
    @Nullable
    public final String formatDuration(@NonNull Day day) {
        Integer sleep = day.getSleepMinute();
        if (sleep != null) {
            Integer wake = day.getWakeMinute();
            if (wake != null) {
                int diff = wake - sleep;
                // Handles sleep that crosses midnight: sleep at 1380 (23:00) and wake at 390
                // (06:30) give -990 + 1440 = 450, shown as 7 hours 30 minutes.
                if (diff < 0) diff += 1440;
                return diff / 60 + " 小时 " + diff % 60 + " 分";
            }
        }
        return null;
    }

    public final Map loadDays() {
        Map days;
        try {
            String daysJson = Prefs.getString$default(Prefs.INSTANCE, KEY_DAYS, null, 2, null);
            Type type = new TypeToken<Map<String, ? extends Day>>() {}.getType();
            // Gson returns null for a missing (null) string, and that case becomes an empty map.
            Map map = gson.fromJson(daysJson, type);
            days = map != null ? map : MapsKt.emptyMap();
        } catch (Throwable th) {
            // Any parse failure reads as having no records, so the next updateToday writes a map
            // holding only today and replaces the stored data.
            days = MapsKt.emptyMap();
        }
        // Returns a mutable copy so updateToday can put into it.
        return MapsKt.toMutableMap(days);
    }

    public final int currentMinuteOfDay() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    public final void saveDays(Map map) {
        // The entire map is serialized on every write, so the cost grows with the number of stored
        // days.
        Prefs.INSTANCE.putString(KEY_DAYS, gson.toJson(map));
        saveCount++;
    }

    public final void setNightWake(int count) {
        updateToday(day -> withNightWake(count, day));
    }

    public final void markWake() {
        updateToday(LightSleepStore::withWakeNow);
    }

    public final void clearSleep() {
        updateToday(LightSleepStore::withoutSleep);
    }

    public final String todayKey() {
        // Uses the default time zone, and the yyyy-MM-dd pattern must match the keys already
        // stored.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    public final void clearWake() {
        updateToday(LightSleepStore::withoutWake);
    }

    public final void markSleep() {
        updateToday(LightSleepStore::withSleepNow);
    }

    /** 读出全部记录，改写今天那一条后整体写回。 */
    public final void updateToday(Function1<Day, Day> function) {
        Map map = loadDays();
        String today = todayKey();
        Day day = (Day) map.get(today);
        // If today has no entry, a blank Day carrying today's date is passed to the function.
        map.put(today, function.invoke(day == null ? new Day(today, null, null, 0, null, 30, null) : day));
        saveDays(map);
    }

    public static final class Day {

        /**
         * The single-letter JSON names are the stored format, so renaming them would stop existing
         * data from loading.
         */
        @SerializedName("a")
        @NonNull public final String date;
        @SerializedName("b")
        @Nullable public final Integer sleepMinute;
        @SerializedName("c")
        @Nullable public final Integer wakeMinute;
        @SerializedName("d")
        public final int nightWake;
        @SerializedName("e")
        public final List notes;

        public Day(@NonNull String date, @Nullable Integer sleepMinute, @Nullable Integer wakeMinute, int nightWake, List notes) {
            this.date = date;
            this.sleepMinute = sleepMinute;
            this.wakeMinute = wakeMinute;
            this.nightWake = nightWake;
            this.notes = notes;
        }

        public Day(String date, Integer sleepMinute, Integer wakeMinute, int nightWake, List notes, int mask, DefaultConstructorMarker marker) {
            // Bits 2, 4, 8 and 16 replace the arguments with defaults; no bit covers date, so it
            // is always required.
            this(date, (mask & 2) != 0 ? null : sleepMinute, (mask & 4) != 0 ? null : wakeMinute, (mask & 8) != 0 ? 0 : nightWake, (mask & 16) != 0 ? CollectionsKt.emptyList() : notes);
        }

        public static Day copy$default(Day day, String date, Integer sleepMinute, Integer wakeMinute, int nightWake, List notes, int mask, Object marker) {
            // Each set bit keeps this Day's own field and each clear bit takes the argument, so
            // callers pass placeholders for the kept fields.
            return day.copy((mask & 1) != 0 ? day.date : date, (mask & 2) != 0 ? day.sleepMinute : sleepMinute, (mask & 4) != 0 ? day.wakeMinute : wakeMinute,
                    (mask & 8) != 0 ? day.nightWake : nightWake, (mask & 16) != 0 ? day.notes : notes);
        }

        public final Day copy(String date, Integer sleepMinute, Integer wakeMinute, int nightWake, List notes) {
            return new Day(date, sleepMinute, wakeMinute, nightWake, notes);
        }

        public final int getNightWake() {
            return nightWake;
        }

        @Nullable
        public final Integer getSleepMinute() {
            return sleepMinute;
        }

        @Nullable
        public final Integer getWakeMinute() {
            return wakeMinute;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Day)) {
                return false;
            }
            Day day = (Day) other;
            if (!Objects.equals(date, day.date)) {
                return false;
            }
            if (!Objects.equals(sleepMinute, day.sleepMinute)) {
                return false;
            }
            if (!Objects.equals(wakeMinute, day.wakeMinute)) {
                return false;
            }
            if (nightWake != day.nightWake) {
                return false;
            }
            return Objects.equals(notes, day.notes);
        }

        @Override
        public int hashCode() {
            int result = date.hashCode() * 31;
            result = (result + (sleepMinute == null ? 0 : sleepMinute.hashCode())) * 31;
            return ((result + (wakeMinute != null ? wakeMinute.hashCode() : 0)) * 31 + Integer.hashCode(nightWake)) * 31 + notes.hashCode();
        }

        @Override
        public String toString() {
            return "Day(date=" + date + ", sleepMinute=" + sleepMinute + ", wakeMinute=" + wakeMinute + ", nightWake=" + nightWake + ", notes=" + notes
                    + ")";
        }
    }

}
