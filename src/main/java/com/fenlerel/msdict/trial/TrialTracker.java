package com.fenlerel.msdict.trial;

import android.content.Context;

import java.util.Calendar;

public class TrialTracker {
    private static TrialTracker instance;

    private int firstDay;
    private int lastDay;

    private TrialTracker(int firstDay, int lastDay) {
        this.firstDay = firstDay;
        this.lastDay = lastDay;
    }

    // Days are counted as Notificator.parseDate counts them. The trial length and the last
    // argument are kept for the callers' signature; the trial length itself is read by TrialStatus.
    public static void init(Context context, short trialLength, short firstDay, short lastDay, short reserved) {
        instance = new TrialTracker(firstDay, lastDay);
    }

    public static TrialTracker getInstance() {
        return instance;
    }

    // Today's day number: noon local time in whole days since the epoch, as in Notificator.parseDate.
    public static int getCurrentDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        return (int) (calendar.getTimeInMillis() / 86400000L);
    }

    public int getInstallDay() {
        return firstDay;
    }

    public int getDaysSinceInstall() {
        // A clock set back before the last day the app ran counts as that day, so turning the
        // clock back never lengthens the trial.
        return Math.max(getCurrentDay(), lastDay) - firstDay;
    }
}
