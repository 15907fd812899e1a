// Stand-in for the Facebook Audience Network SDK's native ad, under the SDK's own short names. It
// reaches no network: a load answers no fill unless a test's own call to serve() gave it an ad.
package com.facebook.ads;

import android.content.Context;

public class NativeAd implements Ad {
    private static String servedTitle;
    private static String servedBody;
    private static String servedIconUrl;
    private static String servedImageUrl;

    private d listener;
    private String title;
    private String body;
    private Image icon;
    private Image image;

    public NativeAd(Context context, String placementId) {
    }

    // The ad that the next loads receive; a null title serves none.
    public static void serve(String title, String body, String iconUrl, String imageUrl) {
        servedTitle = title;
        servedBody = body;
        servedIconUrl = iconUrl;
        servedImageUrl = imageUrl;
    }

    public void setAdListener(d listener) {
        this.listener = listener;
    }

    // Loads the ad.
    public void b() {
        if (servedTitle == null) {
            listener.a(this, new AdError());
            return;
        }
        title = servedTitle;
        body = servedBody;
        icon = servedIconUrl == null ? null : new Image(servedIconUrl);
        image = servedImageUrl == null ? null : new Image(servedImageUrl);
        listener.a(this);
    }

    // The icon.
    public Image d() {
        return icon;
    }

    // The cover image.
    public Image e() {
        return image;
    }

    // The title.
    public String f() {
        return title;
    }

    // The body.
    public String g() {
        return body;
    }

    public static class Image {
        private String url;

        private Image(String url) {
            this.url = url;
        }

        // The image's URL.
        public String a() {
            return url;
        }
    }
}
