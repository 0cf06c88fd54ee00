/*
 * Part of the elasticviews stand-in: the shrink-and-spring-back animation of its views.
 */
package com.skydoves.elasticviews;

import android.view.View;

final class Elastic {
    private static final float SCALE = 0.9f;
    private static final long DURATION_MS = 100;

    static void animate(View view) {
        view.animate().scaleX(SCALE).scaleY(SCALE).setDuration(DURATION_MS)
                .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f).setDuration(DURATION_MS).start())
                .start();
    }
}
