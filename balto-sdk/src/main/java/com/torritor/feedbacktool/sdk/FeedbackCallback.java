package com.torritor.feedbacktool.sdk;

/**
 * Implemented by the activity that hosts the feedback fragments.
 */
public interface FeedbackCallback {
    void onDismiss();

    void onComment(String key);
}
