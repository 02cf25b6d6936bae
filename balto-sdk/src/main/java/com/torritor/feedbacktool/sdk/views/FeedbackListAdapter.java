/*
 * Binds Feedback items to list rows, reusing recycled rows through a FeedbackViewHolder kept in
 * each row's tag. The two status colors are resolved once in the constructor. Each getView call
 * fills the row with the thumbnail, a date made from insertedAt relative to the current time, the
 * user's name, an open or closed icon with a matching label and color, and the body.
 */
package com.torritor.feedbacktool.sdk.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torritor.feedbacktool.sdk.BaltoUtils;
import com.torritor.feedbacktool.sdk.R;
import com.torritor.feedbacktool.sdk.models.Feedback;

import java.util.List;

class FeedbackListAdapter extends ArrayAdapter<Feedback> {
    private final LayoutInflater inflater;
    private final int colorActive;
    private final int colorInActive;

    public FeedbackListAdapter(Context context, List<Feedback> objects) {
        // The resource id is 0 because getView inflates its own row layout instead of using the
        // ArrayAdapter default.
        super(context, 0, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        colorActive = ContextCompat.getColor(context, R.color.sdkColorAccent);
        colorInActive = ContextCompat.getColor(context, R.color.sdkText_2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        FeedbackViewHolder viewHolder;
        if (view == null) {
            // Passing parent with attachToRoot false applies the parent's layout params while
            // leaving the ListView to add the row itself.
            view = inflater.inflate(R.layout.balto_sdk_list_item_feedback, parent, false);
            viewHolder = new FeedbackViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (FeedbackViewHolder) view.getTag();
        }

        Feedback feedback = getItem(position);

        viewHolder.image.setImageBitmap(feedback.thumbnail);
        Log.d("balto", feedback.insertedAt);
        // BaltoUtils turns insertedAt into a timestamp, and getDateString formats it against the
        // current time, so the same item can show different text as time passes.
        long ts = BaltoUtils.getTimeStamp(feedback.insertedAt);
        String date = BaltoUtils.getDateString(System.currentTimeMillis(), ts);
        viewHolder.date.setText(date);

        // feedback.user is dereferenced here, so each item needs a non-null user.
        viewHolder.userName.setText(feedback.user.name);

        // A closed item gets the close icon, the label "Closed" and the inactive color; an open
        // item gets the open icon, "Open" and the accent color.
        viewHolder.status.setImageResource(feedback.closed ? R.drawable.ic_close_issue : R.drawable.ic_open_issue);
        viewHolder.open.setText(feedback.closed ? "Closed" : "Open");
        viewHolder.open.setTextColor(feedback.closed ? colorInActive : colorActive);

        viewHolder.desc.setText(feedback.body);

        return view;
    }
}
