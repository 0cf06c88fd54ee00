/*
 * Stand-in for the ElasticLayout of the elasticviews library (not served here): a frame that
 * shrinks and springs back when clicked, then runs its click listener.
 */
package com.skydoves.elasticviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ElasticLayout extends FrameLayout {

    public ElasticLayout(Context context) {
        super(context);
    }

    public ElasticLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        Elastic.animate(this);
        return super.performClick();
    }
}
