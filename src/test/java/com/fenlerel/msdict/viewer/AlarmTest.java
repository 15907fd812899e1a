/*
 * Checks the alarm that the app schedules for Notificator under Robolectric, through
 * NotificatorTestCase's helpers. A start leaves one RTC alarm at 08:00 with today's day number as
 * INSTALL_DAY. Handling a known action schedules a replacement, while an unknown action leaves no
 * alarm.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlarmManager;
import android.content.Intent;

import com.fenlerel.msdict.trial.TrialTracker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmTest extends NotificatorTestCase {

    @Test
    public void startSchedulesOneDailyAlarm() {
        // onlyAlarm also asserts that the start scheduled exactly one alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        Intent intent = alarmIntent(alarm);
        Calendar time = alarmTime(alarm);
        Calendar now = Calendar.getInstance();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // No first-day is stored before this test, so the install day is expected to be today.
        assertEquals(TrialTracker.getCurrentDay(), intent.getIntExtra("INSTALL_DAY", 0));
        assertEquals(Notificator.class.getName(), intent.getComponent().getClassName());
        assertEquals(8, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, time.get(Calendar.MINUTE));
        // On the install day nothing is due; from the next day on the word of the day is.
        if (now.get(Calendar.HOUR_OF_DAY) < 8) {
            assertEquals("None", intent.getAction());
            assertEquals(now.get(Calendar.DAY_OF_YEAR), time.get(Calendar.DAY_OF_YEAR));
        } else {
            assertEquals("WOTD", intent.getAction());
            // Calendar.add rolls over month ends, so at 09:00 on a 31st the alarm is expected on
            // the next month's 1st.
            now.add(Calendar.DATE, 1);
            assertEquals(now.get(Calendar.DAY_OF_YEAR), time.get(Calendar.DAY_OF_YEAR));
        }
    }

    @Test
    public void handledAlarmIsRescheduledAndUnknownOneIgnored() throws Exception {
        startInstalledDaysAgo(1);
        // The start's alarm is cancelled, so the single alarm found afterwards is the one that
        // handling the alarm scheduled.
        alarmManager.cancel(onlyAlarm().operation);
        // No published file: the fetch fails as offline and the defaults apply.
        deliver("None");
        assertNull(posted());
        // The replacement keeps the stored first day, one day back, rather than today.
        assertEquals(TrialTracker.getCurrentDay() - 1, alarmIntent(onlyAlarm()).getIntExtra("INSTALL_DAY", 0));

        alarmManager.cancel(onlyAlarm().operation);
        // An action Notificator does not know posts nothing.
        deliver("com.example.OTHER");
        assertNull(posted());
        // Nothing is scheduled for it, and the earlier alarm was cancelled, so none remains.
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }
}
