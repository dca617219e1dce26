/*
 * Immutable pair of a diary date key and the epoch-millisecond time of falling asleep, as built by
 * SleepStore.loadRecords.
 */
package shared;

import androidx.annotation.NonNull;

/**
 * 一条入睡记录：日期键与入睡时刻（毫秒）。
 */
public final class SleepRecord {

    @NonNull
    private final String date;
    private final long sleepAt;

    public SleepRecord(@NonNull String date, long sleepAt) {
        this.date = date;
        this.sleepAt = sleepAt;
    }

    /** yyyy-MM-dd 日期键。 */
    @NonNull
    public String getDate() {
        return date;
    }

    public long getSleepAt() {
        return sleepAt;
    }
}
