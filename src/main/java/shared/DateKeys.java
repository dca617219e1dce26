/*
 * Produces the lookup key for a diary day counted back from the current date.
 */
package shared;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * yyyy-MM-dd 日期键，格式与时区同 LightSleepStore.todayKey。
 */
public final class DateKeys {

    public static final DateKeys INSTANCE = new DateKeys();

    /** [days] 天前的日期键。 */
    @NonNull
    public String daysAgoKey(int days) {
        Calendar cal = Calendar.getInstance();
        // DAY_OF_YEAR arithmetic rolls across month and year boundaries; 0 gives today's key.
        cal.add(Calendar.DAY_OF_YEAR, -days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(cal.getTime());
    }
}
