/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served here): loads report loaded,
 * full-screen ads report shown and then dismissed, a rewarded ad gives its reward. No ad is
 * fetched from anywhere.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
