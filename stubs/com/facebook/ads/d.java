// Stand-in for the Facebook Audience Network SDK: the ad listener, under the SDK's own short names.
package com.facebook.ads;

public interface d {
    // The ad loaded.
    void a(Ad source);

    // The ad failed to load.
    void a(Ad source, AdError error);

    // The ad was clicked.
    void b(Ad source);
}
