/*
 * Holds the article key taken from an article URL's query. Instances come only from parse, so a
 * stored key is never negative.
 */
package com.fenlerel.msdict.dictionary.engine.query;

public class ArticleQuery {
    private int key;

    private ArticleQuery(int key) {
        this.key = key;
    }

    // Parses an article URL's query ("key=12", among other parameters); null when it names no
    // article.
    public static ArticleQuery parse(String query) {
        if (query == null) {
            return null;
        }
        // Only the first "key=" parameter counts: a bad or negative value there gives null even
        // when a later one is valid. Example: "x=1&key=-3&key=5" gives null.
        for (String param : query.split("&")) {
            if (param.startsWith("key=")) {
                try {
                    // substring(4) drops the four characters of "key="; a bare "key=" leaves ""
                    // and ends in the NumberFormatException branch.
                    int key = Integer.parseInt(param.substring(4));
                    return key >= 0 ? new ArticleQuery(key) : null;
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    public int getKey() {
        return key;
    }
}
