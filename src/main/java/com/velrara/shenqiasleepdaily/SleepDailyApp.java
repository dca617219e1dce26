/*
 * Startup order matters: Prefs.init must run before both scheduling calls, because each one reads
 * its saved settings through Prefs, which has no preferences handle until init.
 */
package com.velrara.shenqiasleepdaily;

import android.app.Application;

import com.velrara.shenqiasleepdaily.data.reminder.ReminderPlanner;

import shared.Prefs;

/**
 * 应用入口：打开偏好存储，并按已保存的设置重新排定就寝提醒与核心唤醒闹钟。
 */
public final class SleepDailyApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.INSTANCE.init(this);
        ReminderPlanner.INSTANCE.scheduleSleepReminder(this);
        ReminderPlanner.INSTANCE.scheduleWakeAlarm(this);
    }
}
