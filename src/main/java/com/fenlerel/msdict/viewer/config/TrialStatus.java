package com.fenlerel.msdict.viewer.config;

import android.content.Context;

import com.fenlerel.msdict.trial.TrialTracker;

public class TrialStatus {
    private Context context;

    private TrialStatus(Context context) {
        this.context = context;
    }

    public static TrialStatus getInstance(Context context) {
        return new TrialStatus(context.getApplicationContext());
    }

    public int getDaysLeft() {
        int trialLength = AppConfig.getInstance(context).getTrialLength();
        TrialTracker tracker = TrialTracker.getInstance();
        // Before the tracker is set up no day of the trial has been counted yet.
        return tracker == null ? trialLength : trialLength - tracker.getDaysSinceInstall();
    }
}
