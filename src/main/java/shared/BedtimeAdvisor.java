/*
 * Returns a kotlin Pair of hour and minute, and puts late-evening and after-midnight times on one
 * continuous scale before averaging.
 */
package shared;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;

/**
 * 按入睡时刻算建议就寝时间。
 */
public final class BedtimeAdvisor {

    public static final BedtimeAdvisor INSTANCE = new BedtimeAdvisor();

    /** 入睡分钟数的均值（中午前的算作跨过午夜）；列表为空时返回 null。 */
    @Nullable
    public Pair<Integer, Integer> suggest(@NonNull List<Integer> minutesOfDay) {
        if (minutesOfDay.isEmpty()) return null;
        long sum = 0;
        for (int minute : minutesOfDay) {
            // Times before noon (720) are shifted forward a day, so 23:30 and 00:30 average to
            // (1410 + 1470) / 2 = 1440, and % 1440 gives 00:00 instead of 12:00.
            sum += minute < 720 ? minute + 1440 : minute;
        }
        int mean = (int) (Math.round((double) sum / minutesOfDay.size()) % 1440);
        return TuplesKt.to(mean / 60, mean % 60);
    }
}
