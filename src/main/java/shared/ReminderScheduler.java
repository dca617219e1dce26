/*
 * Two exact, idle-allowed RTC_WAKEUP alarms deliver broadcasts to ReminderReceiver, and their
 * PendingIntents differ only by action string. Scheduling again with the same action replaces the
 * earlier alarm, and cancelling by action removes it. The alarms are one-shot; the receiver
 * re-arms them after each firing.
 */
package shared;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.velrara.shenqiasleepdaily.data.reminder.ReminderReceiver;

import java.util.Calendar;

/**
 * 用 AlarmManager 排定就寝提醒与核心唤醒闹钟，两路各占一个 PendingIntent。
 */
public final class ReminderScheduler {

    public static final ReminderScheduler INSTANCE = new ReminderScheduler();

    public static final String ACTION_BEDTIME = "com.velrara.shenqiasleepdaily.action.BEDTIME_REMINDER";
    public static final String ACTION_WAKE = "com.velrara.shenqiasleepdaily.action.WAKE_ALARM";

    /** 在 [now] 之后最近的 hour:minute:00 排上就寝提醒。 */
    public void scheduleBedtimeReminder(@NonNull Context context, int hour, int minute, long now) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Using <= moves a time equal to now to tomorrow. For example, now at exactly 22:30:00.000
        // with 22:30 arms tomorrow's 22:30, so an alarm that has just fired is not re-armed for
        // the same instant.
        if (cal.getTimeInMillis() <= now) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        arm(context, ACTION_BEDTIME, cal.getTimeInMillis());
    }

    /** 默认参数入口：mask 第 8 位置位时 now 取当前时刻。 */
    public static void scheduleBedtimeReminder$default(ReminderScheduler scheduler, Context context, int hour, int minute, long now, int mask, Object marker) {
        // Bit 8 set means now was omitted, so the current wall-clock time is used.
        scheduler.scheduleBedtimeReminder(context, hour, minute, (mask & 8) != 0 ? System.currentTimeMillis() : now);
    }

    public void cancelBedtimeReminder(@NonNull Context context) {
        context.getSystemService(AlarmManager.class).cancel(pendingIntent(context, ACTION_BEDTIME));
    }

    public void scheduleWakeAlarm(@NonNull Context context, long triggerAt) {
        arm(context, ACTION_WAKE, triggerAt);
    }

    public void cancelWakeAlarm(@NonNull Context context) {
        context.getSystemService(AlarmManager.class).cancel(pendingIntent(context, ACTION_WAKE));
    }

    private static void arm(Context context, String action, long triggerAt) {
        context.getSystemService(AlarmManager.class)
                .setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent(context, action));
    }

    private static PendingIntent pendingIntent(Context context, String action) {
        Intent intent = new Intent(context, ReminderReceiver.class).setAction(action);
        // Request code 0 is shared, and filterEquals compares the action, so each action maps to
        // one PendingIntent that FLAG_UPDATE_CURRENT reuses.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
