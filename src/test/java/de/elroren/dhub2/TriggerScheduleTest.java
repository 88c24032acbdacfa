/*
 * Checks when DhubDaemon's private nextTimerTime fires next for daily, weekly, monthly and
 * monthly-weekday timers. Each case fills a fresh Trigger's timer fields and turns the start time
 * into epoch milliseconds in the system zone. It then invokes the method by reflection on a new
 * daemon and turns the result back into local time in that same zone, so expected values are
 * written as local times.
 */
package de.elroren.dhub2;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * When the daemon's timer triggers fire next, from a fixed now: Saturday, 12 December 2026, 15:00.
 */
class TriggerScheduleTest {
    private static final LocalDateTime NOW = LocalDateTime.of(2026, 12, 12, 15, 0);

    /**
     * Starts from NOW; the other overload takes any start time, as the clamping case needs.
     */
    private static LocalDateTime next(String mode, String time, String daysOfWeek, int weekOfMonth, String dayOfWeek, int dayOfMonth) throws Exception {
        return next(NOW, mode, time, daysOfWeek, weekOfMonth, dayOfWeek, dayOfMonth);
    }

    private static LocalDateTime next(LocalDateTime from, String mode, String time, String daysOfWeek, int weekOfMonth, String dayOfWeek, int dayOfMonth) throws Exception {
        Trigger trigger = new Trigger();
        trigger.timerMode = mode;
        trigger.timerTime = time;
        trigger.timerDaysOfWeek = daysOfWeek;
        trigger.timerWeekOfMonth = weekOfMonth;
        trigger.timerDayOfWeek = dayOfWeek;
        trigger.timerDayOfMonth = dayOfMonth;
        Method nextTimerTime = DhubDaemon.class.getDeclaredMethod("nextTimerTime", Trigger.class, long.class);
        nextTimerTime.setAccessible(true);
        long now = from.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // nextTimerTime is an instance method, so it runs on a daemon built over a
        // ServiceConfigStore made with null.
        long next = (long) nextTimerTime.invoke(new DhubDaemon(new ServiceConfigStore(null)), trigger, now);
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(next), ZoneId.systemDefault());
    }

    @Test
    void dailyRunsTodayWhileTheTimeIsAheadElseTomorrow() throws Exception {
        // 16:30 is still ahead of 15:00, so it fires the same day. The next line shows that mode
        // names ignore case and seconds are kept; 08:00:15 has passed, so it moves to the next
        // day.
        assertEquals(LocalDateTime.of(2026, 12, 12, 16, 30), next("DAILY", "16:30", "", 1, "", 1));
        assertEquals(LocalDateTime.of(2026, 12, 13, 8, 0, 15), next("daily", "08:00:15", "", 1, "", 1));
        // A time that does not parse means midnight.
        assertEquals(LocalDateTime.of(2026, 12, 13, 0, 0), next("DAILY", "8 o'clock", "", 1, "", 1));
    }

    @Test
    void weeklyTakesEnglishGermanAndNumberedDays() throws Exception {
        // From Saturday, Monday comes before Wednesday, so German names, two-letter names and a
        // semicolon list are all read, and the nearest day wins.
        assertEquals(LocalDateTime.of(2026, 12, 14, 9, 0), next("WEEKLY", "09:00", "Mittwoch; MO", 1, "", 1));
        // 7 is read as Sunday, the next day, which comes before Wednesday.
        assertEquals(LocalDateTime.of(2026, 12, 13, 9, 0), next("WEEKLY", "09:00", "7,wed", 1, "", 1));
        // Without days the trigger keeps to today's weekday: today while the time is ahead, else in a week.
        assertEquals(LocalDateTime.of(2026, 12, 12, 18, 0), next("WEEKLY", "18:00", "", 1, "", 1));
        // 09:00 has already passed on the same weekday, so it fires a week later.
        assertEquals(LocalDateTime.of(2026, 12, 19, 9, 0), next("WEEKLY", "09:00", "", 1, "", 1));
    }

    @Test
    void monthlyDaysAreClampedAndMonthlyWeekdaysSkipMonthsWithoutThem() throws Exception {
        // An empty time means midnight; day 31 still lies ahead in the current month.
        assertEquals(LocalDateTime.of(2026, 12, 31, 0, 0), next("MONTHLY", "", "", 1, "", 31));
        assertEquals(LocalDateTime.of(2027, 1, 10, 6, 0), next("MONTHLY", "06:00", "", 1, "", 10));
        // Starting in a 28-day month, day 31 is clamped to the 28th.
        assertEquals(LocalDateTime.of(2027, 2, 28, 6, 0), next(LocalDateTime.of(2027, 2, 10, 0, 0), "MONTHLY", "06:00", "", 1, "", 31));
        // Second Saturday of December 2026 is today, but 10:00 has passed.
        assertEquals(LocalDateTime.of(2027, 1, 9, 10, 0), next("MONTHLY_WEEKDAY", "10:00", "", 2, "saturday", 1));
        // SA is accepted; today is the second Saturday and 20:00 is still ahead.
        assertEquals(LocalDateTime.of(2026, 12, 12, 20, 0), next("MONTHLY_WEEKDAY", "20:00", "", 2, "SA", 1));
        // December 2026 to February 2027 have no fifth Monday; March 2027 does.
        assertEquals(LocalDateTime.of(2027, 3, 29, 0, 0), next("MONTHLY_WEEKDAY", "", "", 5, "MONDAY", 1));
        // An unknown day name means Monday.
        assertEquals(LocalDateTime.of(2026, 12, 21, 0, 0), next("MONTHLY_WEEKDAY", "", "", 3, "someday", 1));
    }
}
