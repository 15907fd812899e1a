/*
 * Checks the native-ad path. When today is the published ad date and ads are enabled, a served ad
 * is posted on a WOTD alarm, and its content intent opens FacebookAdActivity with the same texts.
 * With no ad served, a WOTD alarm falls back to the word of the day and a None alarm posts
 * nothing. shouldShowFacebookAd also needs the matching date, the enabled flag and no purchase.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.fenlerel.monetization.FacebookAdActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FacebookAdTest extends NotificatorTestCase {

    @Test
    public void servedAdIsPostedAndOpensTheAdScreen() throws Exception {
        startInstalledDaysAgo(1);
        // publish only names the values file; the values reach Notificator while the alarm is
        // handled.
        publish("ad_notification_date=" + day(0), "ad_notification_enabled=true");
        // serve sets the ad the next load returns, here with an icon taken from the launcher PNG.
        NativeAd.serve("Learn faster", "Flash cards for every word", pngUrl(), null);
        deliver("WOTD");
        assertEquals("Learn faster", title());
        assertEquals("Flash cards for every word", text().toString());
        // The large icon is present only if the icon URL was downloaded and decoded.
        assertNotNull(posted().getLargeIcon());

        // The activity is built from the notification's own content intent, and setup runs
        // onCreate, so AdCache must still hold the served ad.
        Activity activity = Robolectric.buildActivity(FacebookAdActivity.class, contentIntent()).setup().get();
        assertEquals("Learn faster", ((TextView) activity.findViewById(R.id.ad_title)).getText().toString());
        assertEquals("Flash cards for every word", ((TextView) activity.findViewById(R.id.ad_body)).getText().toString());
    }

    @Test
    public void noFillFallsBackToTheWordOfTheDayOnlyOnAWotdAlarm() throws Exception {
        startInstalledDaysAgo(1);
        publish("ad_notification_date=" + day(0), "ad_notification_enabled=true");
        // No serve call here: resetProcess served nulls, so the ad load finds nothing.
        deliver("WOTD");
        assertEquals(app.getString(R.string.msg_word_day_notification_title), title());
        // A None alarm has no word of the day to fall back on.
        deliver("None");
        assertNull(posted());
    }

    @Test
    public void adRules() throws Exception {
        startInstalledDaysAgo(1);
        // Nothing has been published or activated, so the defaults give false.
        assertFalse(Notificator.shouldShowFacebookAd(app));
        // publishAndActivate is needed because this query reads activated values directly, without
        // an alarm.
        publishAndActivate("ad_notification_date=" + day(0), "ad_notification_enabled=true");
        assertTrue(Notificator.shouldShowFacebookAd(app));
        // Tomorrow's date does not match today.
        publishAndActivate("ad_notification_date=" + day(1), "ad_notification_enabled=true");
        assertFalse(Notificator.shouldShowFacebookAd(app));
        publishAndActivate("ad_notification_date=" + day(0), "ad_notification_enabled=false");
        assertFalse(Notificator.shouldShowFacebookAd(app));

        publishAndActivate("ad_notification_date=" + day(0), "ad_notification_enabled=true");
        // commit writes synchronously, so the next check already sees the purchase that
        // isRegistered reads.
        prefs.edit().putBoolean("purchased", true).commit();
        assertFalse(Notificator.shouldShowFacebookAd(app));
    }
}
