/*
 * Holds the app's settings: resource-backed values such as the trial length and ad ids, and the
 * state that initialize builds. initialize stores the first and last day numbers in default
 * SharedPreferences and loads the bundled word list into a single DictionaryInfo.
 * openRandomArticle runs initialize on demand and then hands this config to a RandomArticleOpener.
 * Until a load succeeds, the dictionary array is empty, getDictionaryInfo returns null, and
 * getHeadword cannot be used.
 */
package com.fenlerel.msdict.viewer.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.trial.TrialTracker;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.config.dictionary.DictionaryInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AppConfig {
    private static AppConfig instance;

    private Context context;
    /**
     * Set only after the headwords have loaded. An IOException leaves it false, so the next
     * openRandomArticle call runs initialize again.
     */
    private boolean initialized;
    private int firstDay;
    private int lastDay;
    /**
     * Starts empty rather than null, so callers can check its length before initialize has run.
     */
    private DictionaryInfo[] dictionaries = new DictionaryInfo[0];

    private AppConfig(Context context) {
        this.context = context;
    }

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so the singleton holds no
            // activity reachable.
            instance = new AppConfig(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Resource values are read on each call rather than cached.
     */
    public int getTrialLength() {
        return context.getResources().getInteger(R.integer.trial_length);
    }

    public boolean isTrialNotificationEnabled() {
        return context.getResources().getBoolean(R.bool.trial_notification_enabled);
    }

    public boolean isWordOfTheDayEnabled() {
        return context.getResources().getBoolean(R.bool.word_of_the_day_enabled);
    }

    public String getFacebookAppId() {
        return context.getString(R.string.facebook_app_id);
    }

    public String getFacebookPlacementId() {
        return context.getString(R.string.facebook_placement_id);
    }

    public void initialize() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Uses TrialTracker's day numbering, so stored days and the tracker's current day can be
        // compared directly.
        int today = TrialTracker.getCurrentDay();
        // The first day is recorded once; the last day only moves forward, so a clock set back
        // does not move it.
        firstDay = prefs.getInt("first-day", today);
        // Example: with last-day stored as 20005 and today 20003, lastDay stays 20005; when today
        // is 20007, it becomes 20007.
        lastDay = Math.max(prefs.getInt("last-day", today), today);
        // Both values are written back on every initialize, so a first start fixes first-day at
        // today. apply writes in the background.
        prefs.edit().putInt("first-day", firstDay).putInt("last-day", lastDay).apply();
        try {
            // The dictionary ships with the app as a word list, one headword a line.
            dictionaries = new DictionaryInfo[]{new DictionaryInfo(readHeadwords(), firstDay, lastDay)};
            initialized = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private List<String> readHeadwords() throws IOException {
        List<String> headwords = new ArrayList<>();
        // The raw resource is decoded as UTF-8 whatever the platform default charset is.
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.dictionary), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank and whitespace-only lines are dropped, so article keys count non-blank
                // lines only: the lines "a", "", "b" give key 0 "a" and key 1 "b".
                String headword = line.trim();
                if (!headword.isEmpty()) {
                    headwords.add(headword);
                }
            }
        } finally {
            // The stream is closed in finally, even when readLine throws.
            reader.close();
        }
        return headwords;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getFirstDay() {
        return firstDay;
    }

    public int getLastDay() {
        return lastDay;
    }

    public DictionaryInfo[] getDictionaries() {
        return dictionaries;
    }

    public DictionaryInfo getDictionaryInfo() {
        // The first dictionary is the app's one dictionary. MainActivity treats a null result here
        // as no dictionary installed.
        return dictionaries.length > 0 ? dictionaries[0] : null;
    }

    public void openRandomArticle(MSDictApp.RandomArticleOpener opener) {
        if (!initialized) {
            initialize();
        }
        // The opener receives this config before open picks the article.
        opener.setConfig(this);
        opener.open();
    }

    public String getHeadword(int key) {
        // The key must lie in 0 to getArticleCount() - 1, or List.get throws
        // IndexOutOfBoundsException.
        return getDictionaryInfo().getHeadword(key);
    }
}
