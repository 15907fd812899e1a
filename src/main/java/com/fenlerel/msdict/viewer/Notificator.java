/*
 * Runs a daily notification cycle. scheduleAlarms sets an alarm whose action names a
 * NotificationType chosen from days since install and remote config. When the alarm fires,
 * onReceive refreshes remote config and then handleIntent shows a bulk promo, trial reminder,
 * personal promo, native ad or word-of-the-day notification, and schedules the next alarm. The
 * instance field action carries the alarm's type from handleIntent to the asynchronous ad
 * callbacks. The preference keys "notification-state" and "bulk-promo" persist state between runs.
 * Every notification is posted with ID 1, so each one replaces the previous.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.d;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.monetization.AdCache;
import com.fenlerel.monetization.Analytics;
import com.fenlerel.monetization.FacebookAdActivity;
import com.fenlerel.msdict.dictionary.engine.query.ArticleQuery;
import com.fenlerel.msdict.trial.TrialTracker;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.util.ImageUtils;
import com.fenlerel.msdict.util.NetworkUtils;
import com.fenlerel.msdict.viewer.config.AppConfig;
import com.fenlerel.msdict.viewer.config.TrialStatus;
import com.fenlerel.msdict.viewer.config.dictionary.DictionaryInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;

public class Notificator extends BroadcastReceiver {
    /**
     * Set by handleIntent before any ad work starts; retryWotd reads it later from the ad
     * callbacks, so it must not be read before handleIntent runs.
     */
    private String action;

    /**
     * Constant names double as alarm intent actions through toString(), so renaming one changes
     * the action string; alarms still pending with the old name would then fail isUnknownAction
     * and be dropped.
     */
    private enum NotificationType {
        Trial,
        Personal,
        WOTD,
        None
    }

    /**
     * Reads the ad date from remote config and converts it through parseDate, so a missing or
     * malformed value gives day 0.
     */
    private static int getAdNotificationDay() {
        String dateString = FirebaseRemoteConfig.getInstance().getString("ad_notification_date");
        return parseDate(dateString);
    }

    // Converts a "yyyy-MM-dd" string to a day number (noon of that day), or 0 if it cannot be parsed.
    private static int parseDate(String dateString) {
        int res = 0;
        String[] dateParts = dateString.split("-");
        // Any string without exactly three dash-separated parts, or with a non-numeric part,
        // leaves res at 0.
        if (dateParts.length == 3) {
            try {
                int year = Integer.parseInt(dateParts[0]);
                int month = Integer.parseInt(dateParts[1]);
                int day = Integer.parseInt(dateParts[2]);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                // Calendar months are zero-based, so the configured month 1 becomes index 0.
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                // Fixing the hour at noon keeps the quotient on the same date for zones within
                // twelve hours of UTC. Minutes and seconds keep their current values, but the
                // division discards them.
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                // Divides epoch milliseconds by the milliseconds in a day; for example, noon UTC
                // on the second day of the epoch is 129600000 ms, giving day 1.
                res = (int) (calendar.getTimeInMillis() / 86400000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Returns today's date at the type's hour on the hour: 10 for Trial and Personal, 8 for WOTD
     * and None. Seconds and milliseconds keep their current values. For example, at 9:30 a Trial
     * alarm resolves to 10:00 today, which is still ahead, while a WOTD alarm resolves to 8:00,
     * which has already passed.
     */
    private static long getAlarmTime(NotificationType nt) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        int hours;
        switch (nt) {
            case None:
                hours = 8;
                break;
            case Trial:
                hours = 10;
                break;
            case WOTD:
                hours = 8;
                break;
            case Personal:
                hours = 10;
                break;
            default:
                hours = 8;
                break;
        }
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        return calendar.getTimeInMillis();
    }

    /**
     * Same hour table as getAlarmTime, but one day ahead; Calendar.add carries the date over month
     * and year ends.
     */
    private static long getAlarmTimeTomorrow(NotificationType nt) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.MINUTE, 0);
        int hours;
        switch (nt) {
            case None:
                hours = 8;
                break;
            case Trial:
                hours = 10;
                break;
            case WOTD:
                hours = 8;
                break;
            case Personal:
                hours = 10;
                break;
            default:
                hours = 8;
                break;
        }
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        return calendar.getTimeInMillis();
    }

    /**
     * Starts the alarm chain. When no TrialTracker exists it tries to build one; if that throws or
     * still yields null, no alarm is set.
     */
    public static void scheduleAlarms(Context context) {
        TrialTracker trialTracker = TrialTracker.getInstance();

        if (trialTracker == null) {
            try {
                initTrialData(context);
                trialTracker = TrialTracker.getInstance();
            } catch (Exception ignored) {
            }
        }

        if (trialTracker != null) {
            scheduleAlarm(context, trialTracker.getInstallDay());
        }
    }

    /**
     * Uses today's slot while its hour for today's type is still ahead; otherwise schedules
     * tomorrow's slot with tomorrow's type.
     */
    private static void scheduleAlarm(Context context, int firstDay) {
        if (isBeforeAlarm(context, firstDay)) {
            setAlarm(context, firstDay);
        } else {
            scheduleNextAlarm(context, firstDay);
        }
    }

    private static boolean isBeforeAlarm(Context context, int firstDay) {
        NotificationType nt = getNotificationType(context, firstDay);
        long alarmTime = getAlarmTime(nt);
        return System.currentTimeMillis() < alarmTime;
    }

    /**
     * Checks run in priority order: Trial, then Personal, then WOTD, with None as the fallback.
     * With firstDay 100 and current day 107, daysInstalled is 7.
     */
    private static NotificationType getNotificationType(Context context, int firstDay) {
        NotificationType nt = NotificationType.None;
        int currentDay = TrialTracker.getCurrentDay();
        int daysInstalled = currentDay - firstDay;
        if (shouldShowTrial(context, daysInstalled)) {
            nt = NotificationType.Trial;
        } else if (shouldShowPersonalPromo(context, daysInstalled)) {
            nt = NotificationType.Personal;
        } else if (shouldShowWotd(context, daysInstalled)) {
            nt = NotificationType.WOTD;
        }
        return nt;
    }

    private static NotificationType getNextNotificationType(Context context, int firstDay) {
        NotificationType nt = NotificationType.None;
        int currentDay = TrialTracker.getCurrentDay();
        // The +1 evaluates the rules for tomorrow, matching the alarm that scheduleNextAlarm
        // places on the next day.
        int daysInstalled = currentDay - firstDay + 1;
        if (shouldShowTrial(context, daysInstalled)) {
            nt = NotificationType.Trial;
        } else if (shouldShowPersonalPromo(context, daysInstalled)) {
            nt = NotificationType.Personal;
        } else if (shouldShowWotd(context, daysInstalled)) {
            nt = NotificationType.WOTD;
        }
        return nt;
    }

    private static boolean shouldShowTrial(Context context, int daysInstalled) {
        boolean trialOn = AppConfig.getInstance(context).isTrialNotificationEnabled();
        int trialDay = AppConfig.getInstance(context).getTrialLength() - daysInstalled;
        // With a trial length of 30, trialDay is 0, 3 or 27 when daysInstalled is 30, 27 or 3, so
        // those are the only days a trial alarm is chosen.
        return trialOn && !MSDictApp.isRegistered(context) && (trialDay == 0 || trialDay == 3 || trialDay == 7 * 4 - 1);
    }

    /**
     * True only on the configured ad day, when both Facebook ids are non-empty and the app is
     * unregistered or isWordNet holds.
     */
    public static boolean shouldShowFacebookAd(Context context) {
        boolean isEnabled = FirebaseRemoteConfig.getInstance().getBoolean("ad_notification_enabled");
        int currentDay = TrialTracker.getCurrentDay();
        int notificationDay = getAdNotificationDay();
        String appId = AppConfig.getInstance(context).getFacebookAppId();
        String placementId = AppConfig.getInstance(context).getFacebookPlacementId();
        boolean isValidIds = !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(placementId);
        return isEnabled
                && (!MSDictApp.isRegistered(context)
                || MSDictApp.isWordNet(context))
                && currentDay == notificationDay
                && isValidIds;
    }

    /**
     * Only the install day is excluded; the user's "word_day" preference is checked later in
     * showWotd.
     */
    private static boolean shouldShowWotd(Context context, int daysInstalled) {
        boolean isFirstDay = (daysInstalled == 0);
        boolean enabled = AppConfig.getInstance(context).isWordOfTheDayEnabled();
        return enabled && !isFirstDay;
    }

    /**
     * A bulk promo on its date decides the answer alone, and the answer is true only when its type
     * is "promo". Otherwise the personal promo rule is applied to the tracker's days since
     * install; with no tracker the result is false.
     */
    public static boolean isPromoActive(Context context) {
        boolean res = false;
        if (isBulkPromoActive(context)) {
            String bulkType = FirebaseRemoteConfig.getInstance().getString("bulk_notification_type");
            res = bulkType.equals("promo");
        } else {
            TrialTracker trialTracker = TrialTracker.getInstance();
            if (trialTracker != null) {
                res = shouldShowPersonalPromo(context, trialTracker.getDaysSinceInstall());
            }
        }
        return res;
    }

    private static int getBulkNotificationDay() {
        String dateString = FirebaseRemoteConfig.getInstance().getString("bulk_notification_date");
        return parseDate(dateString);
    }

    /**
     * The interval falls back to 7 if reading it throws. With 7, the promo fires on days 7, 14, 21
     * and so on, and never on install day 0.
     */
    public static boolean shouldShowPersonalPromo(Context context, int daysInstalled) {
        int interval = 7;
        try {
            interval = (int) FirebaseRemoteConfig.getInstance().getLong("personal_promo_interval");
        } catch (Exception e) {
            Log.e("Notificator", "Error parsing personal promo interval");
        }
        return !MSDictApp.isRegistered(context)
                && daysInstalled != 0
                && daysInstalled % interval == 0;
    }

    /**
     * A bulk promo of type "promo" also needs a non-empty in-app id. Any other type passes with
     * only the registration and date checks.
     */
    public static boolean isBulkPromoActive(Context context) {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String promoType = config.getString("bulk_notification_type");
        String iapId = config.getString("bulk_notification_inapp");
        boolean isPromoType = promoType != null && promoType.equals("promo");
        boolean isValidPromoData = !TextUtils.isEmpty(iapId);
        boolean validateProductId = !isPromoType || isValidPromoData;

        int currentDay = TrialTracker.getCurrentDay();
        int notificationDay = getBulkNotificationDay();
        return !MSDictApp.isRegistered(context)
                && currentDay == notificationDay
                && validateProductId;
    }

    /**
     * Returns an empty string when no promo is active. A bulk promo gives " N% off!" with a
     * leading space, for example " 30% off!" for a discount of 30; otherwise the personal promo
     * string resource is returned.
     */
    public static String getPromoText(Context context) {
        String res = "";
        if (isPromoActive(context)) {
            if (isBulkPromoActive(context)) {
                FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
                try {
                    String discount = String.valueOf(config.getLong("bulk_notification_discount"));
                    res = " " + discount + "% off!";
                } catch (Exception e) {
                    Log.e("Notificator", "Cannot parse discount.");
                }
            } else {
                res = context.getString(R.string.personal_promo_50_off);
            }
        }
        return res;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Defaults are set before the fetch so the getters still return values when the fetch
        // fails.
        config.setDefaults(R.xml.default_config);

        config.fetch().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                // Fetched values are activated only on success, but handleIntent runs either way,
                // so a failed fetch falls back to the previously active values or the defaults.
                if (task.isSuccessful()) {
                    config.activateFetched();
                }
                handleIntent(context, intent);
            }
        });
    }

    private void handleIntent(Context context, Intent intent) {
        this.action = intent.getAction();
        // Unknown actions return here, before clearBulkFlag and scheduleAlarm, so such a broadcast
        // does not continue the chain.
        if (isUnknownAction(action)) {
            return;
        }

        // A missing extra gives install day 0, which then feeds every day-count rule and the next
        // alarm.
        int firstDay = intent.getIntExtra("INSTALL_DAY", 0);
        // A bulk promo on its date overrides the alarm's own type. The ad check comes before the
        // WOTD branch, so on the ad day an alarm of type WOTD or None loads the ad instead.
        if (isBulkPromoActive(context)) {
            markBulkPromo(context);
            showBulkPromo(context);
        } else if (action.equals(NotificationType.Trial.toString())) {
            handleTrial(context);
        } else if (action.equals(NotificationType.Personal.toString())) {
            showPersonalPromo(context);
        } else if (shouldShowFacebookAd(context)) {
            loadFacebookAd(context);
        } else if (action.equals(NotificationType.WOTD.toString())) {
            try {
                showWotd(context, Calendar.getInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // These run after every known action. Ad loading is asynchronous, so the next alarm is set
        // before the ad notification appears.
        clearBulkFlag(context);
        scheduleAlarm(context, firstDay);
    }

    /**
     * None counts as known, so None alarms still reach the bulk and ad checks and keep
     * rescheduling.
     */
    private boolean isUnknownAction(String action) {
        return !NotificationType.Trial.toString().equals(action) &&
                !NotificationType.Personal.toString().equals(action) &&
                !NotificationType.WOTD.toString().equals(action) &&
                !NotificationType.None.toString().equals(action);
    }

    private void clearBulkFlag(Context context) {
        int currentDay = TrialTracker.getCurrentDay();
        int notificationDay = getBulkNotificationDay();
        // An unparseable bulk date gives day 0, so the flag is cleared on every run in that case.
        if (currentDay > notificationDay) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("bulk-promo", false);
            editor.apply();
        }
    }

    private void markBulkPromo(Context context) {
        int currentDay = TrialTracker.getCurrentDay();
        int notificationDay = getBulkNotificationDay();
        // handleIntent calls this only when isBulkPromoActive, which already requires the current
        // day to equal the bulk day, so in practice the flag is set on that day.
        if (currentDay <= notificationDay) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("bulk-promo", true);
            editor.apply();
        }
    }

    private void handleTrial(Context context) {
        if (!MSDictApp.isRegistered(context)) {
            checkTrialStatus(context);
        }
    }

    private void showPersonalPromo(Context context) {
        if (!MSDictApp.isRegistered(context)) {
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            String title = config.getString("personal_promo_title");
            // The configured body is parsed as HTML and wrapped in bold tags.
            String body = "<b>" + config.getString("personal_promo_body") + "</b>";
            showNotification(context, title, Html.fromHtml(body), "com.fenlerel.msdict.intent.action.PERSONAL_PROMO");
            Analytics.logNotificationShown(context, "Personal");
        }
    }

    private void showBulkPromo(Context context) {
        if (!MSDictApp.isRegistered(context)) {
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            String title = config.getString("bulk_notification_title");
            String body = "<b>" + config.getString("bulk_notification_text") + "</b>";
            showNotification(context, title, Html.fromHtml(body), "com.fenlerel.msdict.intent.action.BULK_PROMO");
            Analytics.logNotificationShown(context, "Bulk");
        }
    }

    /**
     * Loads the big picture off the calling thread, then posts the notify back to the Handler. A
     * Handler built with no arguments binds to the looper of the thread that constructs it, so the
     * constructor must run on a thread with a looper.
     */
    private class BulkPromoThread extends Thread {
        private Context context;
        private NotificationCompat.Builder builder;
        private CharSequence summary;
        private Handler handler;

        private BulkPromoThread(Context context, NotificationCompat.Builder builder, CharSequence summary) {
            this.context = context;
            this.builder = builder;
            this.summary = summary;
            handler = new Handler();
        }

        private void attachBigPicture(NotificationCompat.Builder builder, final CharSequence summary) {
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            String url = config.getString("bulk_notification_big_picture");
            // No picture is attached when the URL is empty or on API level 18.
            if (!TextUtils.isEmpty(url) && Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
                URL bigPictureUrl = null;
                try {
                    bigPictureUrl = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                // A malformed URL leaves the builder unchanged, so a plain notification is still
                // posted. The target size is 400 by 256 dp, converted to pixels.
                if (bigPictureUrl != null) {
                    NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle();
                    int width = (int) DisplayUtils.dpToPx(400f);
                    int height = (int) DisplayUtils.dpToPx(256f);
                    Bitmap b = ImageUtils.loadBitmap(bigPictureUrl, width, height);
                    bigPicture.bigPicture(b);
                    bigPicture.setSummaryText(summary);
                    builder.setStyle(bigPicture);
                    // Maximum priority is applied only when a picture is attached.
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                }
            }
        }

        @Override
        public void run() {
            attachBigPicture(builder, summary);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(1, builder.build());
                }
            });
        }
    }

    private void checkTrialStatus(final Context context) {
        if (NetworkUtils.isOnline(context) || MainActivity.isDictionaryInstalled(context)) {
            Calendar today = Calendar.getInstance();
            final AppConfig dataStore = AppConfig.getInstance(context);
            // The seed depends only on the day, so repeated runs on the same day replay the same
            // random sequence.
            Random rand = new Random(MSDictApp.RandomArticleOpener.dayKey(today));
            if (dataStore.getDictionaries().length > 1) {
                // advances the generator before the article is picked
                rand.nextInt(2);
            }

            dataStore.openRandomArticle(new MSDictApp.RandomArticleOpener(dataStore.getDictionaries(), rand) {
                @Override
                public void open() {
                    super.open();
                    // If the config is not yet initialized, the whole check restarts; it repeats
                    // until the config reports itself initialized.
                    if (getConfig().isInitialized()) {
                        showTrialNotifications(context);
                    } else {
                        checkTrialStatus(context);
                    }
                }
            });
        }
    }

    /**
     * notification-state records the last stage shown, from 0 to 3, so each stage appears at most
     * once. The day ranges do not overlap, so at most one stage shows per call. For example, with
     * 2 days left and state 0, the first stage is skipped because 2 is not above 3, the second is
     * shown, and the state becomes 2.
     */
    private void showTrialNotifications(Context context) {
        AppConfig dataStore = AppConfig.getInstance(context);
        TrialStatus trialInfo = TrialStatus.getInstance(context);
        // Ensures the tracker exists before days left are read; initTrialData does nothing when
        // one already exists.
        initTrialData(context);
        int trialDays;
        int notificationState;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        notificationState = prefs.getInt("notification-state", 0);
        trialDays = trialInfo.getDaysLeft();
        if (!MSDictApp.isRegistered(context)) {
            if (trialDays <= 7 * 4 - 1 && trialDays > 3 &&
                    notificationState == 0) {
                showNotification(context, context.getString(R.string.msg_trial_notification1_title), context.getString(R.string.msg_trial_notification1_text),
                        "com.fenlerel.msdict.intent.action.BUY");
                notificationState = 1;
            }
            if (trialDays <= 3 && trialDays > 0) {
                // The second stage is skipped for a trial length of 1 or less, leaving only the
                // final stage for that case.
                if (notificationState < 2 && dataStore.getTrialLength() > 1) {
                    showNotification(context, String.format(context.getString(R.string.msg_trial_notification2_title), trialDays),
                            context.getString(R.string.msg_trial_notification2_text),
                            "com.fenlerel.msdict.intent.action.BUY");
                    notificationState = 2;
                }
            }
            if (trialDays <= 0 && notificationState < 3) {
                showNotification(context, context.getString(R.string.msg_trial_notification3_title), context.getString(R.string.msg_trial_notification3_text),
                        "com.fenlerel.msdict.intent.action.BUY");
                notificationState = 3;
            }
            // The event is logged whenever the app is unregistered, even if no stage was shown.
            Analytics.logNotificationShown(context, "Trial");
            prefs.edit().putInt("notification-state", notificationState).apply();
        }
    }

    private void loadFacebookAd(final Context context) {
        String placementId = AppConfig.getInstance(context).getFacebookPlacementId();
        final NativeAd ad = new NativeAd(context, placementId);
        // The overload taking only an Ad caches the ad and starts the image loader, the overload
        // with an AdError falls back to WOTD, and the one-argument b logs a click.
        ad.setAdListener(new d() {
            @Override
            public void a(Ad source) {
                AdCache.getInstance().setNativeAd(ad);
                new AdImageLoader(context, ad).start();
            }

            @Override
            public void a(Ad source, AdError error) {
                retryWotd(context);
            }

            @Override
            public void b(Ad source) {
                Analytics.logEvent(context, "Facebook_Ad_Click");
            }
        });
        ad.b();
    }

    /**
     * Fetches the ad's image on a worker thread, then shows the notification through a Handler
     * bound to the creating thread's looper.
     */
    private class AdImageLoader extends Thread {
        private Handler handler;
        private Context context;
        private NativeAd ad;

        private AdImageLoader(Context context, NativeAd ad) {
            this.context = context;
            this.handler = new Handler();
            this.ad = ad;
        }

        private Bitmap loadAdBitmap() {
            String url = null;
            if (ad.d() != null) {
                url = ad.d().a();
            }
            // The URL from ad.e() is used only when ad.d() yields none.
            if (url == null && ad.e() != null) {
                url = ad.e().a();
            }

            Bitmap bitmap = null;
            // With no URL, or a malformed one, the bitmap stays null and the notification is
            // posted without a large icon.
            if (url != null) {
                try {
                    bitmap = ImageUtils.loadBitmap(new URL(url), 100, 100);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            return bitmap;
        }

        @Override
        public void run() {
            final Bitmap bitmap = loadAdBitmap();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showFacebookAd(context, ad, bitmap);
                }
            });
        }
    }

    /**
     * The tap opens FacebookAdActivity; the ad itself was stored in AdCache before the image load
     * began.
     */
    private void showFacebookAd(Context context, NativeAd ad, Bitmap bitmap) {
        if (ad != null) {
            Intent intent = new Intent(context, FacebookAdActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).
                    setSmallIcon(R.drawable.ic_statusbar_info).
                    setLargeIcon(bitmap).
                    setContentTitle(ad.f()).
                    setContentText(ad.g()).
                    setAutoCancel(true).
                    setShowWhen(true).
                    setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1, builder.build());

            Analytics.logNotificationShown(context, "AD");
        } else {
            // A null ad falls back to the word of the day, subject to the same action check as
            // retryWotd.
            retryWotd(context);
        }
    }

    private void retryWotd(Context context) {
        // The fallback applies only when the alarm itself was WOTD; after an ad failure on a None
        // alarm, nothing is shown.
        if (action.equals(NotificationType.WOTD.toString())) {
            try {
                showWotd(context, Calendar.getInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showWotd(final Context context, final Calendar date) {
        if (context == null)
            return;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The user preference defaults to on when never set.
        boolean on = prefs.getBoolean("word_day", true);
        if (on && (NetworkUtils.isOnline(context) || MainActivity.isDictionaryInstalled(context))) {
            final AppConfig dataStore = AppConfig.getInstance(context);
            // The same day-based seed as checkTrialStatus, so the date passed in fixes which
            // article is chosen.
            Random rand = new Random(MSDictApp.RandomArticleOpener.dayKey(date));
            if (dataStore.getDictionaries().length > 1) {
                // advances the generator before the article is picked
                rand.nextInt(2);
            }

            dataStore.openRandomArticle(new MSDictApp.RandomArticleOpener(dataStore.getDictionaries(), rand) {
                @Override
                public void open() {
                    super.open();
                    // A null articleUrl ends the attempt without a notification.
                    if (articleUrl != null) {
                        // Only URLs that are not blocked produce a notification;
                        // a blocked URL starts another pick from the same generator.
                        if (!isBlockedUrl(articleUrl, context)) {
                            ArticleQuery query = ArticleQuery.parse(Uri.parse(articleUrl).getQuery());
                            // A URL whose query does not parse leaves the notification unshown;
                            // otherwise the headword for the query key becomes the bold body.
                            if (query != null) {
                                String queryResult = dataStore.getHeadword(query.getKey());
                                String title = context.getString(R.string.msg_word_day_notification_title);
                                String html = "<b>" + queryResult + "</b>";
                                Spanned text = Html.fromHtml(html);
                                showNotification(context, title, text, "com.fenlerel.msdict.intent.action.WOTD");
                                Analytics.logNotificationShown(context, "WOTD");
                            }
                        } else {
                            open();
                        }
                    }
                }
            });
        }
    }

    /**
     * Every notification uses ID 1 and request code 0, with FLAG_UPDATE_CURRENT, so a new one
     * replaces whatever is showing. The bulk promo is posted later, after BulkPromoThread finishes
     * loading its picture.
     */
    private void showNotification(Context context, CharSequence title, CharSequence summary, String actionString) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(actionString);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).
                setSmallIcon(R.drawable.ic_status_wotd).
                setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher)).
                setContentTitle(title).
                setContentText(summary).
                setAutoCancel(true).
                setShowWhen(true).
                setContentIntent(pendingIntent);

        if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(actionString)) {
            new BulkPromoThread(context, builder, summary).start();
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1, builder.build());
        }
    }

    /**
     * Does nothing when a tracker already exists. It initializes AppConfig if needed, then prefers
     * the dictionary's own first and last days over the config values. Each value is narrowed to
     * short, so values above 32767 wrap.
     */
    private static void initTrialData(Context context) {
        if (TrialTracker.getInstance() == null) {
            AppConfig dataStore = AppConfig.getInstance(context);
            if (!dataStore.isInitialized()) {
                dataStore.initialize();
            }
            if (dataStore.isInitialized()) {
                int trialLen = dataStore.getTrialLength();
                int firstDay = dataStore.getFirstDay();
                int lastDay = dataStore.getLastDay();
                DictionaryInfo dictInfo = dataStore.getDictionaryInfo();
                if (dictInfo != null) {
                    firstDay = dictInfo.getFirstDay();
                    lastDay = dictInfo.getLastDay();
                }
                TrialTracker.init(context, (short) trialLen, (short) firstDay, (short) lastDay,
                        (short) 7);
            }
        }
    }

    /**
     * Cancels the matching pending alarm before setting a new one for today's slot. setExact is
     * used from API 19 because set is inexact there. RTC alarms do not wake a sleeping device.
     */
    private static void setAlarm(Context context, int firstDay) {
        NotificationType nt = getNotificationType(context, firstDay);
        long nextNotificationTime = getAlarmTime(nt);

        Intent intentAlarm = new Intent(context, Notificator.class);
        intentAlarm.setAction(nt.toString());
        intentAlarm.putExtra("INSTALL_DAY", firstDay);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC, nextNotificationTime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC, nextNotificationTime, pendingIntent);
        }
    }

    /**
     * Same as setAlarm, but uses tomorrow's notification type and tomorrow's hour.
     */
    private static void scheduleNextAlarm(Context context, int firstDay) {
        NotificationType nt = getNextNotificationType(context, firstDay);
        long nextNotificationTime = getAlarmTimeTomorrow(nt);

        Intent intentAlarm = new Intent(context, Notificator.class);
        intentAlarm.setAction(nt.toString());
        intentAlarm.putExtra("INSTALL_DAY", firstDay);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC, nextNotificationTime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC, nextNotificationTime, pendingIntent);
        }
    }
}
