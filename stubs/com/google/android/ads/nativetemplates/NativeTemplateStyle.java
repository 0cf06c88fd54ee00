/*
 * Stand-in for the native ad templates of Google Mobile Ads (a source module, not served here):
 * a native ad shown as a box in the style's main background colour, with its headline.
 */
package com.google.android.ads.nativetemplates;

import android.graphics.drawable.ColorDrawable;

/**
 * Only withMainBackgroundColor keeps its value in this stub; every other with method ignores its
 * argument, unlike the Google Mobile Ads native templates, whose builder records each text size,
 * colour and background.
 */
public class NativeTemplateStyle {
    private ColorDrawable mainBackgroundColor;

    public ColorDrawable getMainBackgroundColor() {
        return mainBackgroundColor;
    }

    public static class Builder {
        private final NativeTemplateStyle style = new NativeTemplateStyle();

        public Builder withCallToActionTextSize(float size) {
            return this;
        }

        public Builder withCallToActionTypefaceColor(int color) {
            return this;
        }

        public Builder withCallToActionBackgroundColor(ColorDrawable color) {
            return this;
        }

        public Builder withPrimaryTextSize(float size) {
            return this;
        }

        public Builder withPrimaryTextTypefaceColor(int color) {
            return this;
        }

        public Builder withPrimaryTextBackgroundColor(ColorDrawable color) {
            return this;
        }

        public Builder withSecondaryTextSize(float size) {
            return this;
        }

        public Builder withSecondaryTextTypefaceColor(int color) {
            return this;
        }

        public Builder withSecondaryTextBackgroundColor(ColorDrawable color) {
            return this;
        }

        public Builder withTertiaryTextSize(float size) {
            return this;
        }

        public Builder withTertiaryTextTypefaceColor(int color) {
            return this;
        }

        public Builder withTertiaryTextBackgroundColor(ColorDrawable color) {
            return this;
        }

        public Builder withMainBackgroundColor(ColorDrawable color) {
            style.mainBackgroundColor = color;
            return this;
        }

        public NativeTemplateStyle build() {
            return style;
        }
    }
}
