/*
 * Pairs the headword list with the first and last day numbers that AppConfig recorded. An article
 * key is an index into the list, so valid keys run from 0 to getArticleCount() - 1.
 */
package com.fenlerel.msdict.viewer.config.dictionary;

import java.util.List;

public class DictionaryInfo {
    private List<String> headwords;
    private int firstDay;
    private int lastDay;

    public DictionaryInfo(List<String> headwords, int firstDay, int lastDay) {
        // The list is kept as given, so later changes to it by the caller show through here.
        this.headwords = headwords;
        this.firstDay = firstDay;
        this.lastDay = lastDay;
    }

    public int getFirstDay() {
        return firstDay;
    }

    public int getLastDay() {
        return lastDay;
    }

    public int getArticleCount() {
        return headwords.size();
    }

    public String getHeadword(int key) {
        return headwords.get(key);
    }
}
