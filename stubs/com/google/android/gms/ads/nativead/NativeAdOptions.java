/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served here): loads report loaded,
 * full-screen ads report shown and then dismissed, a rewarded ad gives its reward. No ad is
 * fetched from anywhere.
 */
package com.google.android.gms.ads.nativead;

public class NativeAdOptions {
    public static final int ADCHOICES_BOTTOM_LEFT = 3;

    public static class Builder {
        public Builder setAdChoicesPlacement(int placement) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
