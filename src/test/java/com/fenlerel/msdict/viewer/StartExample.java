/*
 * Prints the alarm scheduled by the app's start and the notification, if any, that handling it
 * posts. Nothing is asserted, so the test fails only by throwing.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

// Starts the app under Robolectric, its host here: Robolectric creates MSDictApp from the
// manifest; this example then plays AlarmManager's part and delivers the alarm to Notificator.
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // This needs the start to have scheduled an alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // The trigger time is printed with Date, in the JVM's local time zone.
        System.out.println("Alarm: " + new Date(alarm.getTriggerAtMs()) + ", action " + intent.getAction()
                + ", INSTALL_DAY " + intent.getIntExtra("INSTALL_DAY", 0));

        // The saved intent is delivered directly, as AlarmManager would deliver it when the alarm
        // fires.
        new Notificator().onReceive(app, intent);
        // A single idle, unlike deliver's waiting loop, can miss notifications that background
        // threads post later.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under id 1, the id Notificator posts under in these tests.
        Notification notification = shadowOf(notificationManager).getNotification(1);
        if (notification == null) {
            System.out.println("Notification: none for this alarm");
        } else {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
