/*
 * Wraps a ListView of feedback together with a count label. The adapter is bound once in init to
 * an internal list that setData refills in place, so the adapter always reads from the same
 * backing list.
 */
package com.torritor.feedbacktool.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torritor.feedbacktool.sdk.R;
import com.torritor.feedbacktool.sdk.models.Feedback;

import java.util.ArrayList;

public class FeedbackListView extends FrameLayout {

    /**
     * Final and shared with the adapter; it must be changed in place, never replaced, or the
     * adapter would keep showing the old list.
     */
    private final ArrayList<Feedback> feedbackList = new ArrayList<>();
    private FeedbackListAdapter feedbackListAdapter;
    private TextView count;
    /**
     * Public so callers can reach the inflated container view directly.
     */
    public ViewGroup container;

    public FeedbackListView(Context context) {
        this(context, null);
    }

    public FeedbackListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedbackListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View view = inflate(getContext(), R.layout.balto_sdk_view_feedback_list_in_feedback, this);
        container = (ViewGroup) view.findViewById(R.id.container);
        count = (TextView) view.findViewById(R.id.lbl_feedback_count);
        feedbackListAdapter = new FeedbackListAdapter(getContext(), feedbackList);
        ListView feedbackListView = (ListView) view.findViewById(R.id.feedback_list);
        feedbackListView.setAdapter(feedbackListAdapter);
    }

    public void setData(ArrayList<Feedback> feedbacks){
        // A null argument leaves the current list and the count unchanged.
        if (feedbacks == null) {
            return;
        }
        // Copies the items into the internal list, so later changes to the caller's list show only
        // after setData is called again.
        feedbackList.clear();
        feedbackList.addAll(feedbacks);
        feedbackListAdapter.notifyDataSetChanged();
        count.setText(String.valueOf(feedbacks.size()));
    }
}
