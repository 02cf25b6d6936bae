/*
 * Walks through the SDK's two feedback screens in one container. onCreate caches a light-gray
 * bitmap and shows FeedbackPostFragment with its key, and onComment swaps in
 * FeedbackCommentEditFragment for the key it receives. onDismiss or onPosted finishes the
 * activity, and back presses are ignored while the thanks view has turned canGoBack off.
 */
package com.torritor.feedbacktool.example;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.FrameLayout;

import com.torritor.feedbacktool.sdk.FeedbackCallback;
import com.torritor.feedbacktool.sdk.ScreenshotBitmapCache;
import com.torritor.feedbacktool.sdk.fragments.FeedbackCommentEditFragment;
import com.torritor.feedbacktool.sdk.fragments.FeedbackPostFragment;
import com.torritor.feedbacktool.sdk.views.ThanksView;

/**
 * Shows a screenshot to pin, then the comment screen, which posts the feedback.
 */
public class ExampleActivity extends FragmentActivity implements FeedbackCallback,
        ThanksView.CanGoBackCallback, ThanksView.FeedbackPostCallback {
    /**
     * Public so that ExampleAppTest can start its server with the same token.
     */
    public static final String API_TOKEN = "example-token";
    private static final String TAG = "BaltoExample";
    /**
     * The container is made in code rather than from a layout, so the fragment transactions find
     * it by this id.
     */
    private static final int CONTAINER_ID = 1;
    private boolean canGoBack = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        Bitmap screenshot = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        screenshot.eraseColor(Color.LTGRAY);
        String key = ScreenshotBitmapCache.putBitmap(screenshot);
        getSupportFragmentManager().beginTransaction()
                .replace(CONTAINER_ID, FeedbackPostFragment.newInstance(key)).commit();
    }

    @Override
    public void onComment(String key) {
        Log.i(TAG, "pinned; screenshot cached as " + key);
        getSupportFragmentManager().beginTransaction()
                .replace(CONTAINER_ID, FeedbackCommentEditFragment.newInstance(key, API_TOKEN, null)).commit();
    }

    @Override
    public void onDismiss() {
        Log.i(TAG, "dismissed");
        finish();
    }

    @Override
    public void setCanGoBack(boolean canGoBack) {
        this.canGoBack = canGoBack;
    }

    @Override
    public void onPosted() {
        Log.i(TAG, "feedback posted");
        finish();
    }

    @Override
    public void onBackPressed() {
        if (canGoBack) {
            // canGoBack starts true, so back works until setCanGoBack(false) arrives.
            super.onBackPressed();
        }
    }
}
