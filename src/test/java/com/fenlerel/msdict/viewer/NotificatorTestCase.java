/*
 * Base class for the Notificator tests under Robolectric. It fetches the app's system services,
 * imitates a new process by clearing singletons, delivers alarm intents by hand, reads back the
 * notification posted with id 1, and publishes Remote Config values through a temporary file named
 * by a system property. A test usually calls startInstalledDaysAgo, then optionally publish, then
 * deliver, then inspects posted, title, text or contentIntent. SharedPreferences are not cleared
 * between restarts within a test, so stored state such as notification-state carries over as it
 * would across real processes.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.facebook.ads.NativeAd;
import com.fenlerel.monetization.AdCache;
import com.fenlerel.msdict.trial.TrialTracker;
import com.fenlerel.msdict.viewer.config.AppConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public abstract class NotificatorTestCase {
    /**
     * TemporaryFolder deletes the published files after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected SharedPreferences prefs;
    protected AlarmManager alarmManager;
    protected NotificationManager notificationManager;

    @Before
    public void setUp() {
        // Robolectric has already created the application and run its onCreate before setUp.
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Under Robolectric the app's singletons outlive a test; a new process starts without them.
    @After
    public void resetProcess() throws Exception {
        // Each listed class needs a static field named instance; otherwise getDeclaredField throws
        // NoSuchFieldException and the test fails.
        for (Class<?> type : new Class<?>[]{AppConfig.class, TrialTracker.class, FirebaseRemoteConfig.class, AdCache.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // With the property cleared, no values are published, so the next fetch fails as offline
        // and the defaults apply.
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        // Serving all nulls leaves no ad for the next load.
        NativeAd.serve(null, null, null, null);
    }

    // Starts the app again in a new process, its first day daysBack days ago.
    protected void startInstalledDaysAgo(int daysBack) throws Exception {
        // Old alarms are cancelled so that the restart's new alarm is the only one, as onlyAlarm
        // requires.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        // Singletons are cleared before onCreate so that AppConfig and TrialTracker are rebuilt
        // from the stored preferences.
        resetProcess();
        // Example: on day 20000 with daysBack 3, first-day is stored as 19997. commit makes it
        // visible before onCreate reads it.
        prefs.edit().putInt("first-day", TrialTracker.getCurrentDay() - daysBack).commit();
        // Runs the application start again: Remote Config defaults, then alarm scheduling.
        app.onCreate();
    }

    protected ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        // Fails the test unless exactly one alarm is scheduled.
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    protected Intent alarmIntent(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    protected Calendar alarmTime(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar time = Calendar.getInstance();
        // The trigger time is read into a local-time Calendar, so hour checks compare against the
        // device time zone.
        time.setTimeInMillis(alarm.getTriggerAtMs());
        return time;
    }

    // Delivers an alarm with this action to Notificator as AlarmManager does, then runs the main
    // looper until what it posts from other threads has arrived.
    protected void deliver(String action) throws InterruptedException {
        // Earlier notifications are cleared, so posted() reflects only this delivery and returns
        // null when nothing was posted.
        notificationManager.cancelAll();
        Intent intent = new Intent(app, Notificator.class).setAction(action)
                .putExtra("INSTALL_DAY", TrialTracker.getInstance().getInstallDay());
        new Notificator().onReceive(app, intent);
        // Twenty-five rounds of idling and 20 ms sleeps give background work such as fetches and
        // image downloads about half a second to post back to the main looper.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Notification posted() {
        // Each path checked here posts under id 1; null means nothing was posted.
        return shadowOf(notificationManager).getNotification(1);
    }

    protected String title() {
        // String.valueOf turns a missing title into the text "null" instead of throwing.
        return String.valueOf(posted().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    protected CharSequence text() {
        // The text is returned as a CharSequence so its spans survive; PromoTest checks these
        // spans.
        return posted().extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    protected Intent contentIntent() {
        return shadowOf(posted().contentIntent).getSavedIntent();
    }

    // Publishes Remote Config values ("key=value" lines) through the replacement's local file.
    protected void publish(String... lines) throws Exception {
        File file = folder.newFile();
        // The lines are joined with newlines into one UTF-8 file, one key=value pair per line.
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        // Later fetches read whichever file this property names last, so a second publish replaces
        // the first.
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.getPath());
    }

    // Publishes the values and fetches them, as the app's screens would find them after an alarm.
    protected void publishAndActivate(String... lines) throws Exception {
        publish(lines);
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // The fetch completes on the main looper, so it is idled before activateFetched.
        config.fetch();
        shadowOf(Looper.getMainLooper()).idle();
        config.activateFetched();
    }

    protected String day(int daysFromToday) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, daysFromToday);
        // The US locale keeps the digits ASCII whatever the default locale is. Example: day(-1)
        // gives yesterday as yyyy-MM-dd.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date.getTime());
    }

    protected String pngUrl() {
        // The path is relative to the working directory, which must be the module root for the PNG
        // to load.
        return new File("src/main/res/drawable/ic_launcher.png").getAbsoluteFile().toURI().toString();
    }
}
