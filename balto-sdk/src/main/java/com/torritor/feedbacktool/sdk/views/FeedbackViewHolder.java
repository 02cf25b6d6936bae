/*
 * Looks up a feedback row's six child views once, so FeedbackListAdapter can rebind a recycled row
 * without repeating findViewById. The fields are final and set only in the constructor.
 */
package com.torritor.feedbacktool.sdk.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torritor.feedbacktool.sdk.R;

class FeedbackViewHolder {
    public final ImageView image;
    public final TextView date;
    public final TextView userName;
    public final TextView open;
    public final ImageView status;
    public final TextView desc;

    public FeedbackViewHolder(View itemView) {
        image = (ImageView) itemView.findViewById(R.id.image);
        open = (TextView) itemView.findViewById(R.id.lbl_open);
        date = (TextView) itemView.findViewById(R.id.lbl_date);
        desc = (TextView) itemView.findViewById(R.id.lbl_desc);
        userName = (TextView) itemView.findViewById(R.id.lbl_user_name);
        status = (ImageView) itemView.findViewById(R.id.ic_status);
    }
}
