/*
 * Checks the trial reminders, which imply a 30-day trial. A Trial alarm posts stage 1 three days
 * in, stage 2 at 27 days with 3 days left, and stage 3 at 30 days, each only once, tracked by
 * notification-state. A purchase, a later recorded stage or a too-early day suppresses them. The
 * alarm before a reminder day is a Trial alarm at 10:00, and a clock set back is counted from
 * last-day.
 */
package com.fenlerel.msdict.viewer;

import com.fenlerel.msdict.trial.TrialTracker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class TrialTest extends NotificatorTestCase {

    @Test
    public void trialRemindersPostEachStageOnce() throws Exception {
        startInstalledDaysAgo(3);
        deliver("Trial");
        assertEquals(app.getString(R.string.msg_trial_notification1_title), title());
        assertEquals(app.getString(R.string.msg_trial_notification1_text), text().toString());
        assertEquals(MainActivity.class.getName(), contentIntent().getComponent().getClassName());
        assertEquals("com.fenlerel.msdict.intent.action.BUY", contentIntent().getAction());
        // Stage 1 is recorded as notification-state 1.
        assertEquals(1, prefs.getInt("notification-state", 0));
        // The same stage is not posted a second time.
        deliver("Trial");
        assertNull(posted());

        // Preferences survive the restart, so notification-state stays 1 and stage 2 is next.
        startInstalledDaysAgo(27);
        deliver("Trial");
        // 30 - 27 leaves 3 days, which appear in the title.
        assertEquals("3 days of your trial left", title());
        deliver("Trial");
        assertNull(posted());

        startInstalledDaysAgo(30);
        deliver("Trial");
        assertEquals(app.getString(R.string.msg_trial_notification3_title), title());
        // Stage 3 is recorded as notification-state 3.
        assertEquals(3, prefs.getInt("notification-state", 0));
    }

    @Test
    public void reminderDayAlarmIsATrialAlarmAtTen() throws Exception {
        // Tomorrow is the third day, a reminder day; today's word-of-the-day slot is 08:00.
        startInstalledDaysAgo(2);
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        Calendar time = alarmTime(alarm);
        // Before 08:00 today's word-of-the-day slot is still ahead and comes first; later, the
        // next alarm is tomorrow's reminder at 10:00.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 8) {
            assertEquals("WOTD", alarmIntent(alarm).getAction());
            assertEquals(8, time.get(Calendar.HOUR_OF_DAY));
        } else {
            assertEquals("Trial", alarmIntent(alarm).getAction());
            assertEquals(10, time.get(Calendar.HOUR_OF_DAY));
        }
    }

    @Test
    public void noReminderWhenRegisteredOrAfterALaterStage() throws Exception {
        // The purchase is stored before the restart, so the stage 3 day posts nothing.
        prefs.edit().putBoolean("purchased", true).commit();
        startInstalledDaysAgo(30);
        deliver("Trial");
        assertNull(posted());

        // A recorded stage 3 blocks the earlier stage 2.
        prefs.edit().putBoolean("purchased", false).putInt("notification-state", 3).commit();
        startInstalledDaysAgo(27);
        deliver("Trial");
        assertNull(posted());

        // More than 27 days left: no stage yet.
        prefs.edit().putInt("notification-state", 0).commit();
        // One day in leaves 29 days, so no stage applies.
        startInstalledDaysAgo(1);
        deliver("Trial");
        assertNull(posted());
    }

    @Test
    public void clockSetBackDoesNotLengthenTheTrial() throws Exception {
        // The app last ran five days ahead of today's clock.
        prefs.edit().putInt("last-day", TrialTracker.getCurrentDay() + 5).commit();
        startInstalledDaysAgo(25);
        // Example: today 20000 gives first-day 19975 and last-day 20005, so max(20000, 20005) -
        // 19975 = 30.
        assertEquals(30, TrialTracker.getInstance().getDaysSinceInstall());
        deliver("Trial");
        // Thirty counted days reach stage 3, although only 25 calendar days have passed.
        assertEquals(app.getString(R.string.msg_trial_notification3_title), title());
    }
}
