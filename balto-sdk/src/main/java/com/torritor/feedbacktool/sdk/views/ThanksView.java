/*
 * Animates a "sending" card while feedback is posted. startRotation spins the paper image without
 * end, and startBounce loops a double-pulse scale sequence on the card until isEnd is set.
 * showThumbUp then cancels the bounce, shrinks the card, fades out the people and paper images,
 * reveals and bounces the thumb-up, and 250 ms after that calls FeedbackPostCallback.onPosted.
 * While attached, the view tells CanGoBackCallback that going back is not allowed, and it allows
 * it again on detach.
 */
package com.torritor.feedbacktool.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torritor.feedbacktool.sdk.BaltoUtils;
import com.torritor.feedbacktool.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class ThanksView extends FrameLayout {
    /**
     * Null when the view is built from XML; only the four-argument constructor sets the two
     * callbacks.
     */
    private CanGoBackCallback canGoBackCallback;
    private FeedbackPostCallback feedbackPostCallback;

    private ImageView people;
    private ImageView paper;
    private TextView sending;
    public RelativeLayout cardThanks;
    private ImageView thumbUp;
    /**
     * Initialized here so showThumbUp can cancel it even if startBounce never ran.
     */
    private AnimatorSet animationSet = new AnimatorSet();
    /**
     * Set to false by startRotation and to true by showThumbUp. The bounce listener restarts the
     * set only while it is false. startBounce does not reset it, so a startBounce after
     * showThumbUp, with no startRotation in between, plays once.
     */
    private boolean isEnd;

    public ThanksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThanksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * size becomes the card's width. The cast assumes the card's layout params are FrameLayout
     * params, and Context.getDrawable(int) needs API level 21 or higher.
     */
    public ThanksView(final Context context, final int size, CanGoBackCallback callback, FeedbackPostCallback feedbackPostCallback) {
        super(context);
        init();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cardThanks.getLayoutParams();
        params.width = size;
        cardThanks.setLayoutParams(params);
        cardThanks.setBackground(getContext().getDrawable(R.drawable.bg_thanks));
        this.canGoBackCallback = callback;
        this.feedbackPostCallback = feedbackPostCallback;
    }

    private void init() {
        View view = inflate(getContext(), R.layout.balto_sdk_view_thanks, this);
        people = (ImageView) view.findViewById(R.id.img_people);
        paper = (ImageView) view.findViewById(R.id.img_paper);
        sending = (TextView) view.findViewById(R.id.label);
        cardThanks = (RelativeLayout) view.findViewById(R.id.card_thanks);
        thumbUp = (ImageView) view.findViewById(R.id.img_thumbup);
    }

    public void startRotation() {
        isEnd = false;
        // The rotation comes from the rotate animation resource; INFINITE with RESTART replays it
        // from its start on every cycle.
        Animation rotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        rotateAnim.setAnimationListener(null);
        rotateAnim.setRepeatMode(Animation.RESTART);
        rotateAnim.setRepeatCount(Animation.INFINITE);
        paper.startAnimation(rotateAnim);
    }

    public void startBounce() {
        // Each of the six pulse steps lasts 80 ms: two pulses of 1 to 0.9 to 1.03 to 1 take 480
        // ms, and the final 1000 ms step makes one cycle 1480 ms long.
        int duration = 80;
        List<Animator> animatorList = new ArrayList<>();
        PropertyValuesHolder pvhX1 = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.9f);
        PropertyValuesHolder pvhY1 = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.9f);
        ObjectAnimator scaleXy1 = ObjectAnimator.ofPropertyValuesHolder(cardThanks, pvhX1, pvhY1);
        scaleXy1.setDuration(duration);
        scaleXy1.setInterpolator(new AccelerateInterpolator());


        PropertyValuesHolder pvhX2 = PropertyValuesHolder.ofFloat("scaleX", 0.9f, 1.03f);
        PropertyValuesHolder pvhY2 = PropertyValuesHolder.ofFloat("scaleY", 0.9f, 1.03f);
        ObjectAnimator scaleXy2 = ObjectAnimator.ofPropertyValuesHolder(cardThanks, pvhX2, pvhY2);
        scaleXy2.setDuration(duration);
        scaleXy2.setInterpolator(new DecelerateInterpolator());

        PropertyValuesHolder pvhX3 = PropertyValuesHolder.ofFloat("scaleX", 1.03f, 1.0f);
        PropertyValuesHolder pvhY3 = PropertyValuesHolder.ofFloat("scaleY", 1.03f, 1.0f);
        ObjectAnimator scaleXy3 = ObjectAnimator.ofPropertyValuesHolder(cardThanks, pvhX3, pvhY3);
        scaleXy3.setDuration(duration);
        scaleXy3.setInterpolator(new AccelerateInterpolator());

        PropertyValuesHolder pvhX4 = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.9f);
        PropertyValuesHolder pvhY4 = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.9f);
        ObjectAnimator scaleXy4 = ObjectAnimator.ofPropertyValuesHolder(cardThanks, pvhX4, pvhY4);
        scaleXy4.setDuration(duration);
        scaleXy4.setInterpolator(new AccelerateInterpolator());


        PropertyValuesHolder pvhX5 = PropertyValuesHolder.ofFloat("scaleX", 0.9f, 1.03f);
        PropertyValuesHolder pvhY5 = PropertyValuesHolder.ofFloat("scaleY", 0.9f, 1.03f);
        ObjectAnimator scaleXy5 = ObjectAnimator.ofPropertyValuesHolder(cardThanks, pvhX5, pvhY5);
        scaleXy5.setDuration(duration);
        scaleXy5.setInterpolator(new DecelerateInterpolator());

        PropertyValuesHolder pvhX6 = PropertyValuesHolder.ofFloat("scaleX", 1.03f, 1.0f);
        PropertyValuesHolder pvhY6 = PropertyValuesHolder.ofFloat("scaleY", 1.03f, 1.0f);
        ObjectAnimator scaleXy6 = ObjectAnimator.ofPropertyValuesHolder(cardThanks, pvhX6, pvhY6);
        scaleXy6.setDuration(duration);
        scaleXy6.setInterpolator(new AccelerateInterpolator());

        // Animates from 1.0 to 1.0, so it changes nothing and acts as a one-second pause before
        // the cycle restarts.
        PropertyValuesHolder pvhX7 = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.0f);
        PropertyValuesHolder pvhY7 = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.0f);
        ObjectAnimator scaleXy7 = ObjectAnimator.ofPropertyValuesHolder(cardThanks, pvhX7, pvhY7);
        scaleXy7.setDuration(1000);
        scaleXy7.setInterpolator(new AccelerateInterpolator());
        animatorList.add(scaleXy1);
        animatorList.add(scaleXy2);
        animatorList.add(scaleXy3);
        animatorList.add(scaleXy4);
        animatorList.add(scaleXy5);
        animatorList.add(scaleXy6);
        animatorList.add(scaleXy7);
        // A new set replaces the field on each call, so showThumbUp cancels only the newest one.
        // An older set still running stops restarting at the end of its current cycle once isEnd
        // is true.
        animationSet = new AnimatorSet();
        animationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restarting from the end listener is how the sequence loops. Canceling an
                // AnimatorSet also fires onAnimationEnd, so isEnd must already be true when it is
                // canceled.
                if (!isEnd) {
                    animation.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animationSet.playSequentially(animatorList);
        animationSet.start();
    }

    public void showThumbUp() {
        // post runs the work on the card's UI thread, so showThumbUp can be called from another
        // thread.
        cardThanks.post(new Runnable() {

            @Override
            public void run() {
                // Must come before animationSet.cancel, so the end listener the cancel triggers
                // sees isEnd and does not restart the bounce.
                isEnd = true;
                paper.animate().cancel();
                animationSet.cancel();

                // Shrinks the card to nothing over 300 ms, then hides it so it no longer draws.
                cardThanks.animate()
                        .scaleX(0)
                        .scaleY(0)
                        .setDuration(300)
                        .setInterpolator(new AccelerateInterpolator())
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                cardThanks.setVisibility(INVISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        }).start();
                // The people and paper images fade out over the same 300 ms as the card shrinks;
                // setListener(null) clears any listener left on these animators.
                people.animate()
                        .alpha(0)
                        .setDuration(300)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setListener(null)
                        .start();
                paper.animate()
                        .alpha(0)
                        .setDuration(300)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setListener(null)
                        .start();

                sending.setVisibility(INVISIBLE);

                thumbUp.setVisibility(VISIBLE);

                // Rotates the thumb-up to 0 degrees from whatever rotation it had, bouncing over
                // 600 ms; its end starts the delayed post callback.
                thumbUp.animate()
                        .rotation(0)
                        .setDuration(600)
                        .setInterpolator(new BounceInterpolator())
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // onPosted therefore runs about 850 ms after the posted work
                                // starts: 600 ms of thumb-up animation plus a 250 ms delay.
                                BaltoUtils.runDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Views built from XML have no callback, so the check
                                        // avoids calling through null.
                                        if (feedbackPostCallback != null) {
                                            feedbackPostCallback.onPosted();
                                        }
                                    }
                                }, 250);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        }).start();

            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Going back is blocked for as long as this view is attached.
        if (canGoBackCallback != null) {
            canGoBackCallback.setCanGoBack(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching always allows going back again, whether or not the post animation finished.
        if (canGoBackCallback != null) {
            canGoBackCallback.setCanGoBack(true);
        }
    }

    /**
     * Called once per showThumbUp, after the thumb-up animation and the extra delay.
     */
    public interface FeedbackPostCallback {
        void onPosted();
    }
    /**
     * Receives false when the view attaches and true when it detaches.
     */
    public interface CanGoBackCallback {
        void setCanGoBack(boolean canGoBack);
    }


}
