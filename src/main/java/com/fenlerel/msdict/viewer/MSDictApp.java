package com.fenlerel.msdict.viewer;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.dictionary.engine.query.ArticleQuery;
import com.fenlerel.msdict.viewer.config.AppConfig;
import com.fenlerel.msdict.viewer.config.dictionary.DictionaryInfo;

import java.util.Calendar;
import java.util.Random;

public class MSDictApp extends Application {
    private static final String ARTICLE_SCHEME = "msdict";

    @Override
    public void onCreate() {
        super.onCreate();
        // The alarm's type already reads Remote Config, so its defaults are needed from the start.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.default_config);
        Notificator.scheduleAlarms(this);
    }

    // The purchase check: registered only once a purchase has been recorded under "purchased".
    public static boolean isRegistered(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("purchased", false);
    }

    public static boolean isWordNet(Context context) {
        return context.getResources().getBoolean(R.bool.is_wordnet);
    }

    public static class RandomArticleOpener {
        protected String articleUrl;
        private DictionaryInfo[] dictionaries;
        private Random random;
        private AppConfig config;

        public RandomArticleOpener(DictionaryInfo[] dictionaries, Random random) {
            this.dictionaries = dictionaries;
            this.random = random;
        }

        // One value a day, yyyymmdd of the given date.
        public static long dayKey(Calendar date) {
            return date.get(Calendar.YEAR) * 10000L + (date.get(Calendar.MONTH) + 1) * 100
                    + date.get(Calendar.DAY_OF_MONTH);
        }

        // Picks a dictionary, then one of its articles; with no dictionary articleUrl stays null.
        public void open() {
            if (dictionaries.length > 0) {
                DictionaryInfo dictionary = dictionaries[random.nextInt(dictionaries.length)];
                articleUrl = ARTICLE_SCHEME + "://article?key=" + random.nextInt(dictionary.getArticleCount());
            }
        }

        public AppConfig getConfig() {
            return config;
        }

        public void setConfig(AppConfig config) {
            this.config = config;
        }

        // Article URLs are opened by the viewer itself; any other URL is blocked.
        public boolean isBlockedUrl(String url, Context context) {
            Uri uri = Uri.parse(url);
            return !(ARTICLE_SCHEME.equals(uri.getScheme()) && "article".equals(uri.getHost())
                    && ArticleQuery.parse(uri.getQuery()) != null);
        }
    }
}
