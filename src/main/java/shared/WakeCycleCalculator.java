/*
 * Cycle count and cycle length are read from SleepStore on every call, so a change to the saved
 * settings takes effect on the next computation without any cached state.
 */
package shared;

import androidx.annotation.NonNull;

import com.velrara.shenqiasleepdaily.data.sleep.SleepStore;

import java.util.Calendar;

import kotlin.Pair;
import kotlin.TuplesKt;

/**
 * 核心唤醒：唤醒窗口与睡眠周期边界的计算。
 */
public final class WakeCycleCalculator {

    public static final WakeCycleCalculator INSTANCE = new WakeCycleCalculator();

    /** 开始时刻晚于 [now] 的下一个唤醒窗口（起、止，毫秒）：今天的已开始则取明天的。 */
    @NonNull
    public Pair<Long, Long> resolveWindow(int startMinute, int endMinute, long now) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(now);
        start.set(Calendar.HOUR_OF_DAY, startMinute / 60);
        start.set(Calendar.MINUTE, startMinute % 60);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        if (start.getTimeInMillis() <= now) {
            start.add(Calendar.DAY_OF_YEAR, 1);
        }
        // The end takes the start's date, so an end minute at or before the start minute gives an
        // end no later than the start; the end does not wrap past midnight.
        Calendar end = (Calendar) start.clone();
        end.set(Calendar.HOUR_OF_DAY, endMinute / 60);
        end.set(Calendar.MINUTE, endMinute % 60);
        return TuplesKt.to(start.getTimeInMillis(), end.getTimeInMillis());
    }

    /** 第 N 个周期边界，移到窗口内最近的边界；窗口内没有边界时取窗口结束。 */
    public long pickTriggerAt(long sleepAt, long windowStart, long windowEnd) {
        long cycle = cycleMillis();
        long target = sleepAt + SleepStore.INSTANCE.getWakeCycles() * cycle;
        if (target < windowStart) {
            // Ceiling division finds the first boundary not before the window start. With
            // 90-minute cycles from 23:10 and a 06:30–07:00 window, 4 cycles lands at 05:10 and
            // moves up to 06:40.
            target = sleepAt + Math.floorDiv(windowStart - sleepAt + cycle - 1, cycle) * cycle;
        } else if (target > windowEnd) {
            // Floor division finds the last boundary not after the window end; in the same
            // example, 6 cycles (08:10) moves down to 06:40.
            target = sleepAt + Math.floorDiv(windowEnd - sleepAt, cycle) * cycle;
        }
        // Rounding can step over the whole window. For 100-minute cycles from 23:00 the boundaries
        // are 05:40 and 07:20, so windowEnd is returned.
        return target >= windowStart && target <= windowEnd ? target : windowEnd;
    }

    /** 两时刻之间完整的睡眠周期数。 */
    public int countCycles(long sleepAt, long triggerAt) {
        // Integer division truncates: 480 minutes at 100 minutes a cycle gives 4.
        return (int) ((triggerAt - sleepAt) / cycleMillis());
    }

    private static long cycleMillis() {
        return SleepStore.INSTANCE.getMinutesPerCycle() * 60_000L;
    }
}
