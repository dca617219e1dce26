/*
 * Works out when the bedtime reminder and the core wake alarm should fire, using settings and
 * sleep records from SleepStore, and passes the times to ReminderScheduler. For bedtime, recent
 * sleep-onset minutes go to BedtimeAdvisor, and resolveBedtime uses that suggestion when auto mode
 * is on. For waking, computeWakeInfo turns the stored minute window into absolute times, estimates
 * when sleep began, and lets WakeCycleCalculator pick the trigger and count the cycles. The save
 * methods write to SleepStore before rescheduling, because both schedule methods read their
 * settings back from the store.
 */
package com.velrara.shenqiasleepdaily.data.reminder;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velrara.shenqiasleepdaily.data.sleep.SleepStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;

import shared.BedtimeAdvisor;
import shared.DateKeys;
import shared.Prefs;
import shared.ReminderScheduler;
import shared.SleepRecord;
import shared.WakeCycleCalculator;

/**
 * 就寝提醒与核心唤醒闹钟：时间计算、设置保存与排定。
 */
public final class ReminderPlanner {

    public static final ReminderPlanner INSTANCE = new ReminderPlanner();

    // ---- 最近入睡分钟（供建议时间用） ----

    /** 最近 [days] 天入睡记录的入睡时刻（当日分钟数），供建议就寝时间用。 */
    @NonNull
    public List<Integer> collectSleepMinutes(@NonNull Context context, int days) {
        // Dates are compared as strings, so this relies on date keys sorting in date order; with
        // days = 7 the threshold is the key from six days ago, and >= keeps it, so seven keys
        // qualify.
        String threshold = DateKeys.INSTANCE.daysAgoKey(days - 1);
        List<SleepRecord> recent = new ArrayList<>();
        for (SleepRecord record : SleepStore.INSTANCE.loadRecords(context)) {
            if (record.getDate().compareTo(threshold) >= 0) {
                recent.add(record);
            }
        }
        List<Integer> minutes = new ArrayList<>(recent.size());
        for (SleepRecord record : recent) {
            // Uses the default time zone and reduces each timestamp to a minute of the day in
            // 0..1439, so 23:40 becomes 1420.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(record.getSleepAt());
            minutes.add(cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE));
        }
        return minutes;
    }

    /** 默认参数入口：mask 第 2 位置位时取 7 天窗口。 */
    public static List collectSleepMinutes$default(ReminderPlanner planner, Context context, int days, int mask, Object marker) {
        // Bit 2 set means the caller left days out, so the window becomes 7; suggestBedtime passes
        // 0 with mask 2, which gives 7.
        return planner.collectSleepMinutes(context, (mask & 2) != 0 ? 7 : days);
    }

    // ---- 唤醒信息 ----

    /**
     * 唤醒信息：触发时刻 + 睡眠周期数。
     */
    public static final class WakeInfo {
        /**
         * Epoch millis at which the wake alarm should fire.
         */
        public final long triggerAt;
        /**
         * Number of sleep cycles counted from the estimated sleep onset to triggerAt.
         */
        public final int cycles;

        public WakeInfo(long triggerAt, int cycles) {
            this.triggerAt = triggerAt;
            this.cycles = cycles;
        }

        public int getCycles() {
            return cycles;
        }

        public long getTriggerAt() {
            return triggerAt;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof WakeInfo)) {
                return false;
            }
            WakeInfo info = (WakeInfo) other;
            if (triggerAt != info.triggerAt) {
                return false;
            }
            return cycles == info.cycles;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(triggerAt) * 31 + Integer.hashCode(cycles);
        }

        @Override
        public String toString() {
            return "WakeInfo(triggerAt=" + triggerAt + ", cycles=" + cycles + ")";
        }
    }

    /**
     * 按唤醒窗口与估算的入睡时刻算出核心唤醒时刻。
     * 窗口不足 15 分钟时返回 null。
     */
    @Nullable
    public WakeInfo computeWakeInfo(@NonNull Context context) {
        long now = System.currentTimeMillis();
        SleepStore store = SleepStore.INSTANCE;
        int windowStartMinute = store.getWakeWindowStart();
        int windowEndMinute = store.getWakeWindowEnd();

        // 唤醒时间校验：间隔至少 15 分钟
        int diff = windowEndMinute - windowStartMinute;
        // Uses raw minutes of the day: a window from 390 to 420 gives 30 and continues, while 400
        // to 410 gives 10 and returns null.
        if (diff < 15) return null;

        // 解析窗口
        WakeCycleCalculator wake = WakeCycleCalculator.INSTANCE;
        Pair<Long, Long> window = wake.resolveWindow(windowStartMinute, windowEndMinute, now);
        long windowStart = window.component1();
        long windowEnd = window.component2();

        // 真入睡时刻估算
        long sleepEstimate = estimateSleepAt(context, windowEnd);

        // 周期焦点选择
        long triggerAt = wake.pickTriggerAt(sleepEstimate, windowStart, windowEnd);

        // 周期数
        int cycles = wake.countCycles(sleepEstimate, triggerAt);

        return new WakeInfo(triggerAt, cycles);
    }

    /**
     * 估算入睡时刻：最近一条入睡记录在窗口结束前 36 小时内时，取其时分对齐到窗口结束之前；
     * 否则取窗口结束前 8 小时。
     */
    public long estimateSleepAt(@NonNull Context context, long windowEnd) {
        SleepRecord lastSleep = CollectionsKt.lastOrNull(SleepStore.INSTANCE.loadRecords(context));
        if (lastSleep != null) {
            // The gap is in millis and must be from 1 ms up to 36 h; a record at or after
            // windowEnd, or one older than 36 h, drops to the fallback.
            long gap = windowEnd - lastSleep.getSleepAt();
            // 入睡记录不早于窗口结束或离窗口太远则不可信
            if (gap >= 1 && gap <= 36L * 3600_000) {
                // Takes only the record's hour and minute. For example, a 23:30 sleep with the
                // window ending at 07:00 aligns to 23:30 on the evening before.
                long aligned = alignTimeOfDay(lastSleep.getSleepAt(), windowEnd);
                if (aligned < windowEnd) return aligned;
            }
        }
        // Fallback when there is no usable record: a window ending at 07:00 gives an estimated
        // onset of 23:00.
        return windowEnd - 8L * 3600_000;
    }

    public void recordLastFired(@NonNull Context context) {
        // Stores the current wall-clock time under a fixed Prefs key and overwrites the previous
        // value.
        Prefs.INSTANCE.putLong("remind_last_fired_at", System.currentTimeMillis());
    }

    public void saveSleepSettings(@NonNull Context context, boolean enabled, int hour, int minute, boolean bedtimeReminder) {
        // Must come before scheduling, because scheduleSleepReminder reads the enabled flag and
        // time from SleepStore rather than from these arguments.
        SleepStore.INSTANCE.saveBedtimeSettings(enabled, hour, minute, bedtimeReminder);
        scheduleSleepReminder(context);
    }

    public void saveWakeSettings(@NonNull Context context, boolean enabled, int cycles, int minutesPerCycle) {
        // Same order as the bedtime path: scheduleWakeAlarm reads these values back from
        // SleepStore.
        SleepStore.INSTANCE.saveWakeSettings(enabled, cycles, minutesPerCycle);
        scheduleWakeAlarm(context);
    }

    /**
     * 把 [template] 的时分套到 [anchor] 当天（秒与毫秒清零），若不早于
     * [anchor] 则退到前一天的同时刻。
     */
    public long alignTimeOfDay(long template, long anchor) {
        Calendar source = Calendar.getInstance();
        source.setTimeInMillis(template);
        Calendar aligned = Calendar.getInstance();
        aligned.setTimeInMillis(anchor);
        aligned.set(Calendar.HOUR_OF_DAY, source.get(Calendar.HOUR_OF_DAY));
        aligned.set(Calendar.MINUTE, source.get(Calendar.MINUTE));
        aligned.set(Calendar.SECOND, 0);
        aligned.set(Calendar.MILLISECOND, 0);
        // Using >= makes the result strictly earlier than anchor. With anchor 07:00, a 23:30
        // template moves back to the previous day, while a 06:00 template stays on the same day.
        if (aligned.getTimeInMillis() >= anchor) {
            aligned.add(Calendar.DAY_OF_YEAR, -1);
        }
        return aligned.getTimeInMillis();
    }

    // ---- 两路的排定，以 SleepStore 中的设置为准 ----

    /**
     * 把就寝提醒排上（或取消）。
     */
    public void scheduleSleepReminder(@NonNull Context context) {
        SleepStore store = SleepStore.INSTANCE;
        // Turning the reminder off cancels any pending one, so a stale reminder cannot fire after
        // the setting changes.
        if (!store.isBedtimeReminderEnabled()) {
            ReminderScheduler.INSTANCE.cancelBedtimeReminder(context);
            return;
        }
        Pair<Integer, Integer> bedtime = resolveBedtime(context);
        // Mask 8 leaves the long argument to ReminderScheduler's own default, so the 0L passed
        // here is ignored.
        ReminderScheduler.scheduleBedtimeReminder$default(ReminderScheduler.INSTANCE, context, bedtime.component1(), bedtime.component2(), 0L, 8, null);
    }

    /**
     * 把核心唤醒闹钟排上（或取消）。
     */
    public void scheduleWakeAlarm(@NonNull Context context) {
        SleepStore store = SleepStore.INSTANCE;
        if (!store.isWakeAlarmEnabled()) {
            ReminderScheduler.INSTANCE.cancelWakeAlarm(context);
            return;
        }
        WakeInfo wake = computeWakeInfo(context);
        // 窗口不足 15 分钟：不排新的，并取消先前排上的闹钟
        if (wake == null) {
            ReminderScheduler.INSTANCE.cancelWakeAlarm(context);
            return;
        }
        // Only the trigger time is scheduled; the cycle count is used only for display through
        // getWakeInfoIfEnabled.
        ReminderScheduler.INSTANCE.scheduleWakeAlarm(context, wake.getTriggerAt());
    }

    /**
     * 取「当前即时展示」的唤醒信息。
     * null = 核心唤醒未启用或窗口无效。
     */
    @Nullable
    public WakeInfo getWakeInfoIfEnabled(@NonNull Context context) {
        SleepStore store = SleepStore.INSTANCE;
        // Unlike scheduleWakeAlarm, this neither cancels nor schedules anything, so it is safe to
        // call on every screen refresh.
        if (!store.isWakeAlarmEnabled()) return null;
        return computeWakeInfo(context);
    }

    /**
     * 解析当前生效的就寝时刻：启用自动建议时取建议时间，没有建议则回退到保存的时刻。
     */
    @NonNull
    public Pair<Integer, Integer> resolveBedtime(@NonNull Context context) {
        SleepStore store = SleepStore.INSTANCE;
        if (store.isBedtimeAuto()) {
            Pair<Integer, Integer> suggested = suggestBedtime(context);
            // When auto mode is on but the advisor returns null, this falls back to the saved hour
            // and minute.
            return suggested != null ? suggested : TuplesKt.to(store.getBedtimeHour(), store.getBedtimeMinute());
        }
        return TuplesKt.to(store.getBedtimeHour(), store.getBedtimeMinute());
    }

    /**
     * 按最近 7 天的入睡时刻算出建议就寝时间，供就寝提醒与灰提示共用。
     */
    @Nullable
    public Pair<Integer, Integer> suggestBedtime(@NonNull Context context) {
        // This is computed fresh from the last 7 days of records on every call. Mask bit 2 sets the
        // 7-day window.
        return BedtimeAdvisor.INSTANCE.suggest(collectSleepMinutes$default(this, context, 0, 2, null));
    }

    /**
     * 给灰提示拼展示文案。
     * 没有建议时间时返回 null。
     */
    @Nullable
    public String buildAdviceText(@NonNull Context context) {
        Pair<Integer, Integer> advice = suggestBedtime(context);
        if (advice == null) return null;
        // %02d keeps both parts two digits, for example 22:05. The "7 nights" wording matches the
        // window in suggestBedtime.
        return String.format("按你近 7 晚的入睡时间，建议 %02d:%02d 熄灯", advice.getFirst(), advice.getSecond());
    }

}
