/*
 * Covers the light sleep diary under Robolectric: marking and clearing today's sleep and wake
 * times, clamping of the night-wake count, blank days for missing dates, an unreadable stored
 * value, and durations that cross midnight.
 */
package com.velrara.shenqiasleepdaily.data.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrara.shenqiasleepdaily.data.shell.LightSleepStore.Day;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import shared.Prefs;

@RunWith(RobolectricTestRunner.class)
public class LightSleepStoreTest {

    private final LightSleepStore store = LightSleepStore.INSTANCE;

    private Day today() {
        // Calls the default-argument entry with mask 1, which leaves the date argument to its
        // default.
        return LightSleepStore.getDay$default(store, null, 1, null);
    }

    private void assertNow(int before, Integer minute) {
        // Either minute is accepted because the clock may tick into the next minute between the
        // read and the mark.
        assertTrue(minute == before || minute == store.currentMinuteOfDay());
    }

    @Test
    public void markSleepIsKeptAndClearSleepUndoesIt() {
        int before = store.currentMinuteOfDay();
        store.markSleep();
        Integer minute = today().getSleepMinute();
        assertNow(before, minute);
        String json = Prefs.INSTANCE.getString("craftloop_light_sleep_v1", null);
        // The stored JSON must hold today's key followed by the sleep minute under its short field
        // names.
        assertTrue(json.contains("\"a\":\"" + store.todayKey() + "\",\"b\":" + minute));

        store.clearSleep();
        assertNull(today().getSleepMinute());
    }

    @Test
    public void markWakeIsKeptAndClearWakeUndoesIt() {
        store.markSleep();
        int before = store.currentMinuteOfDay();
        store.markWake();
        assertNow(before, today().getWakeMinute());

        store.clearWake();
        assertNull(today().getWakeMinute());
        // Clearing the wake time must leave the sleep mark in place.
        assertTrue(today().getSleepMinute() != null);
    }

    @Test
    public void nightWakeStaysWithinZeroToTwo() {
        store.setNightWake(1);
        assertEquals(1, today().getNightWake());
        // Values above 2 are expected to clamp to 2, and negative values to 0.
        store.setNightWake(5);
        assertEquals(2, today().getNightWake());
        store.setNightWake(-1);
        assertEquals(0, today().getNightWake());
    }

    @Test
    public void missingDateGivesBlankDayAndSavesNothing() {
        Day day = store.getDay("2020-01-01");
        assertEquals(new Day("2020-01-01", null, null, 0, null, 30, null), day);
        // Reading a missing date must not create an entry in the stored diary.
        assertTrue(store.loadDays().isEmpty());
    }

    @Test
    public void unreadableDiaryGivesEmptyMap() {
        Prefs.INSTANCE.putString("craftloop_light_sleep_v1", "not json");
        Map days = store.loadDays();
        assertTrue(days.isEmpty());
    }

    @Test
    public void durationCrossesMidnightAndNeedsBothTimes() {
        // 23:30 (1410) to 07:15 (435) crosses midnight: 30 + 435 = 465 minutes, or 7 h 45 min, the
        // same as 00:00 to 07:45.
        assertEquals("7 小时 45 分", store.formatDuration(new Day("d", 1410, 435, 0, null)));
        assertEquals("7 小时 45 分", store.formatDuration(new Day("d", 0, 465, 0, null)));
        // If either time is missing, the result is null instead of a duration.
        assertNull(store.formatDuration(new Day("d", 1410, null, 0, null)));
        assertNull(store.formatDuration(new Day("d", null, 435, 0, null)));
    }
}
