/*
 * Tests the word-of-the-day notification: delivering a "WOTD" alarm posts a notification titled
 * from a string resource, with a dictionary headword as its text, set bold to its end. A second
 * delivery on the same day must repeat the same word. Choosing a word depends only on the date,
 * through a RandomArticleOpener seeded with dayKey. The notification still posts with no active
 * network and stops once the "word_day" preference is false. Further checks cover how ArticleQuery
 * parses an article query and which URLs the opener blocks.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.fenlerel.msdict.dictionary.engine.query.ArticleQuery;
import com.fenlerel.msdict.viewer.config.AppConfig;

import org.junit.Test;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WordOfTheDayTest extends NotificatorTestCase {

    @Test
    public void wotdAlarmPostsTheDaysHeadwordInBold() throws Exception {
        startInstalledDaysAgo(1);
        deliver("WOTD");
        assertEquals(app.getString(R.string.msg_word_day_notification_title), title());
        assertEquals("com.fenlerel.msdict.intent.action.WOTD", contentIntent().getAction());
        Spanned word = (Spanned) text();
        StyleSpan[] spans = word.getSpans(0, word.length(), StyleSpan.class);
        // Only the first span is checked: it must be bold and end at the text's end; its start is
        // not asserted.
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals(word.length(), word.getSpanEnd(spans[0]));
        assertTrue(headwords().contains(word.toString()));

        // Same day, same seed, so a second alarm must give the identical word.
        deliver("WOTD");
        assertEquals(word.toString(), text().toString());
    }

    @Test
    public void otherDaysGiveOtherWords() throws Exception {
        Set<String> words = new HashSet<>();
        Calendar date = Calendar.getInstance();
        for (int i = 0; i < 5; i++) {
            date.add(Calendar.DATE, 1);
            words.add(headwordOf(date));
            // An equal but separate Calendar must give the same word, so the pick depends on the
            // date's value alone.
            assertEquals(headwordOf(date), headwordOf((Calendar) date.clone()));
        }
        // Only asks that at least two of the five days differ, since two days may still draw the
        // same article.
        assertTrue(words.size() > 1);
    }

    @Test
    public void wotdFollowsThePreferenceAndWorksOffline() throws Exception {
        startInstalledDaysAgo(1);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        deliver("WOTD");
        assertEquals(app.getString(R.string.msg_word_day_notification_title), title());

        // The preference is read at delivery time, so the next alarm must post nothing.
        prefs.edit().putBoolean("word_day", false).commit();
        deliver("WOTD");
        assertNull(posted());
    }

    @Test
    public void articleUrlRules() {
        // The key comes from the query even among other parameters; null, a missing key, a
        // non-numeric key or a negative key all give null.
        assertEquals(12, ArticleQuery.parse("key=12").getKey());
        assertEquals(3, ArticleQuery.parse("dict=en&key=3").getKey());
        assertNull(ArticleQuery.parse(null));
        assertNull(ArticleQuery.parse("word=apple"));
        assertNull(ArticleQuery.parse("key=apple"));
        assertNull(ArticleQuery.parse("key=-1"));

        MSDictApp.RandomArticleOpener opener = new MSDictApp.RandomArticleOpener(null, null);
        // Only an msdict article URL carrying a key passes; a word parameter or another scheme and
        // host is blocked even with a key.
        assertFalse(opener.isBlockedUrl("msdict://article?key=4", app));
        assertTrue(opener.isBlockedUrl("msdict://article?word=apple", app));
        assertTrue(opener.isBlockedUrl("https://example.com/article?key=4", app));
    }

    /**
     * Gathers the headword of every key from 0 to the article count minus one; duplicates collapse
     * in the set.
     */
    private Set<String> headwords() {
        AppConfig config = AppConfig.getInstance(app);
        Set<String> words = new HashSet<>();
        for (int key = 0; key < config.getDictionaryInfo().getArticleCount(); key++) {
            words.add(config.getHeadword(key));
        }
        return words;
    }

    private String headwordOf(Calendar date) {
        final AppConfig config = AppConfig.getInstance(app);
        // The one-element array lets the anonymous opener hand its result back; it stays null
        // unless open() runs before openRandomArticle returns.
        final String[] headword = new String[1];
        config.openRandomArticle(new MSDictApp.RandomArticleOpener(config.getDictionaries(),
                new Random(MSDictApp.RandomArticleOpener.dayKey(date))) {
            @Override
            public void open() {
                super.open();
                headword[0] = config.getHeadword(ArticleQuery.parse(articleUrl.split("\\?")[1]).getKey());
            }
        });
        return headword[0];
    }
}
