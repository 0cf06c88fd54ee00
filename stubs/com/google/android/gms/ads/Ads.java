/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served here): loads report loaded,
 * full-screen ads report shown and then dismissed, a rewarded ad gives its reward. No ad is
 * fetched from anywhere.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** The stand-in's ad service: answers arrive later on the main thread, as the SDK's do. */
public final class Ads {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Ads() {
    }

    public static void later(Runnable answer) {
        MAIN.post(answer);
    }
}
