/*
 * Clips an ImageView to a rounded rectangle through its outline.
 */
package com.torritor.feedbacktool.sdk.views;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.torritor.feedbacktool.sdk.BaltoUtils;

/**
 * ImageView clipped to a rectangle with rounded corners.
 */
public class RoundImageView extends ImageView {
    private static final float RADIUS_DP = 8;

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 8 dp radius is turned into pixels once; at a density of 2 it is 16 px.
        final float radius = BaltoUtils.convertDpToPixel(context, RADIUS_DP);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        // Without this the outline would only shape shadows, and the image would draw unclipped.
        setClipToOutline(true);
    }
}
