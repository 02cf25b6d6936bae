/*
 * Shows an overlay whose centered card displays either a status code or a message in one label.
 * open makes the overlay fully opaque and bounces the card in. Tapping the background fades the
 * overlay out over 200 ms and then removes it from the parent that was saved when it attached, so
 * close relies on onAttachedToWindow having already run.
 */
package com.torritor.feedbacktool.sdk.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torritor.feedbacktool.sdk.BaltoUtils;
import com.torritor.feedbacktool.sdk.R;

public class ErrorView extends FrameLayout {

    /**
     * Set in onAttachedToWindow and used by close to detach this view once the fade ends.
     */
    private ViewGroup parentView;
    private TextView lblStatus;
    private RelativeLayout card;

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View view = inflate(getContext(), R.layout.balto_sdk_view_error, this);
        FrameLayout backGround = (FrameLayout)view.findViewById(R.id.back_ground);
        card = (RelativeLayout) view.findViewById(R.id.card);
        lblStatus = (TextView) view.findViewById(R.id.lbl_error);

        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        // The card is a square whose side is the screen width plus 64 dp converted to pixels by
        // BaltoUtils. For example, on a 1080 px wide screen where the conversion gives 192 px, the
        // side is 1272 px, wider than the screen and centered by Gravity.CENTER.
        int ovalLength = size.x + (int) BaltoUtils.convertDpToPixel(getContext(), 64);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ovalLength, ovalLength, Gravity.CENTER);
        card.setLayoutParams(layoutParams);

        // Only taps on the background view trigger close.
        backGround.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Caches the parent so close can remove this view without looking it up again.
        parentView = (ViewGroup) getParent();
    }

    /**
     * Shares lblStatus with setMessage, so whichever of the two is called last decides the text
     * shown.
     */
    public void setStatusCode(int statusCode) {
        lblStatus.setText(String.valueOf(statusCode));
    }

    public void setMessage(String message) {
        lblStatus.setText(message);
    }

    public void open() {
        // Restores full opacity, because close fades the view to alpha 0.
        setAlpha(1.0f);
        BaltoUtils.bounceIn(card);
    }

    private void close() {
        // Starts the fade from full opacity even if an earlier animation left alpha lower.
        setAlpha(1.0f);
        animate()
                .alpha(0.0f)
                .setDuration(200)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Removing the view from the stored parent ends the overlay; showing it
                        // again requires adding it back to a parent.
                        parentView.removeView(ErrorView.this);
                    }
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                }).start();
    }
}
