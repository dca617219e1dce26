package com.velrara.shenqiasleepdaily.data.reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import shared.ReminderScheduler;

/**
 * 就寝提醒与核心唤醒闹钟到点：发出通知，并排上下一次。
 */
public final class ReminderReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "sleep_reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than the bedtime one, including the wake action, is handled as the wake
        // alarm.
        boolean bedtime = ReminderScheduler.ACTION_BEDTIME.equals(intent.getAction());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not add a second channel, so the channel
        // is ensured on every broadcast before notify is called.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "睡眠提醒", NotificationManager.IMPORTANCE_HIGH));
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(bedtime ? "该准备睡觉了" : "该起床了")
                .setContentText(bedtime ? "到就寝时间了，放下手机早点休息" : "正处在睡眠周期的边界，现在起床更轻松")
                .build();
        // Fixed ids 1 and 2 keep one notification per kind, so a new bedtime notice replaces the
        // previous bedtime notice instead of stacking.
        manager.notify(bedtime ? 1 : 2, notification);

        ReminderPlanner planner = ReminderPlanner.INSTANCE;
        if (bedtime) {
            // The fire time is recorded before re-arming; the planner test expects a positive
            // remind_last_fired_at afterwards. Exact alarms are one-shot, so each branch schedules
            // its own next occurrence.
            planner.recordLastFired(context);
            planner.scheduleSleepReminder(context);
        } else {
            planner.scheduleWakeAlarm(context);
        }
    }
}
