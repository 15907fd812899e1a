/*
 * Checks the promotional notifications. A Personal alarm posts the remote title and a bold body
 * that opens the personal promo action. On the bulk date a WOTD or None alarm posts the bulk
 * notification, with a big picture only when its URL loads, and sets bulk-promo. A passed bulk
 * date clears that flag. The promo queries follow install age, the bulk values and purchase.
 */
package com.fenlerel.msdict.viewer;

import android.app.Notification;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PromoTest extends NotificatorTestCase {

    @Test
    public void personalAlarmPostsRemoteTitleAndBoldBody() throws Exception {
        // Seven days after install, the personal promo is due.
        startInstalledDaysAgo(7);
        publish("personal_promo_title=Just for you", "personal_promo_body=Half price today");
        deliver("Personal");
        assertEquals("Just for you", title());
        Spanned body = (Spanned) text();
        assertEquals("Half price today", body.toString());
        // The body carries exactly one StyleSpan, the bold styling.
        assertEquals(1, body.getSpans(0, body.length(), StyleSpan.class).length);
        assertEquals("com.fenlerel.msdict.intent.action.PERSONAL_PROMO", contentIntent().getAction());
    }

    @Test
    public void bulkDayPostsBulkPromoWithItsBigPicture() throws Exception {
        startInstalledDaysAgo(1);
        publish("bulk_notification_date=" + day(0), "bulk_notification_type=news",
                "bulk_notification_title=Big news", "bulk_notification_text=New words inside",
                "bulk_notification_big_picture=" + pngUrl());
        deliver("WOTD");
        assertEquals("Big news", title());
        assertEquals("New words inside", text().toString());
        assertNotNull(posted().extras.getParcelable(Notification.EXTRA_PICTURE));
        // Posting the bulk notification records that day's promo under bulk-promo.
        assertTrue(prefs.getBoolean("bulk-promo", false));

        // The second publish has no type and an unloadable picture URL; the notification is still
        // posted, without a picture, and this time on a None alarm.
        publish("bulk_notification_date=" + day(0), "bulk_notification_title=Big news",
                "bulk_notification_big_picture=not a url");
        deliver("None");
        assertEquals("Big news", title());
        assertNull(posted().extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void bulkFlagIsClearedOnceTheDayHasPassed() throws Exception {
        startInstalledDaysAgo(1);
        // The flag is set as if the bulk promo had already run.
        prefs.edit().putBoolean("bulk-promo", true).commit();
        publish("bulk_notification_date=" + day(-1), "bulk_notification_title=Big news");
        deliver("None");
        // The date is yesterday's, so nothing is posted and the flag is reset.
        assertNull(posted());
        assertFalse(prefs.getBoolean("bulk-promo", true));
    }

    @Test
    public void promoQueries() throws Exception {
        startInstalledDaysAgo(7);
        // Seven days in, the personal promo is active with the default 50 percent text.
        assertTrue(Notificator.isPromoActive(app));
        assertEquals(app.getString(R.string.personal_promo_50_off), Notificator.getPromoText(app));
        // Seven days after install, neither 0 nor 8 as the second argument qualifies.
        assertFalse(Notificator.shouldShowPersonalPromo(app, 0));
        assertFalse(Notificator.shouldShowPersonalPromo(app, 8));

        publishAndActivate("bulk_notification_date=" + day(0), "bulk_notification_type=promo",
                "bulk_notification_discount=15");
        // A promo without its product id is no bulk promo.
        assertFalse(Notificator.isBulkPromoActive(app));
        publishAndActivate("bulk_notification_date=" + day(0), "bulk_notification_type=promo",
                "bulk_notification_inapp=full_version", "bulk_notification_discount=15");
        assertTrue(Notificator.isBulkPromoActive(app));
        // The discount of 15 appears in the text as " 15% off!", with a leading space.
        assertEquals(" 15% off!", Notificator.getPromoText(app));

        // A recorded purchase switches every promo off, and the promo text becomes an empty
        // string.
        prefs.edit().putBoolean("purchased", true).commit();
        assertFalse(Notificator.isBulkPromoActive(app));
        assertFalse(Notificator.isPromoActive(app));
        assertEquals("", Notificator.getPromoText(app));
    }
}
