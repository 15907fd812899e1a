// Stand-in for the Facebook Audience Network SDK, an ad service this build cannot reach: an ad.
package com.facebook.ads;

public interface Ad {
}
