/*
 * Shows a cached screenshot and lets the user mark a spot with a tap. On release, a 32 dp pin is
 * placed at the tap point. The send view is then captured into a new bitmap, stored in the cache,
 * and its key is passed to the host activity's onComment. The view scales down and back when it is
 * created.
 */
package com.torritor.feedbacktool.sdk.fragments;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.torritor.feedbacktool.sdk.FeedbackCallback;
import com.torritor.feedbacktool.sdk.R;
import com.torritor.feedbacktool.sdk.ScreenshotBitmapCache;
import com.torritor.feedbacktool.sdk.views.RoundImageView;

public class FeedbackPostFragment extends Fragment {
	private static final String ARG_FILE_NAME = "FeedbackPostFragment.ARG_1";

	private FeedbackCallback issueCallback;
	private FrameLayout sendView;
	private FrameLayout conPin;

	private String fileName;

	/**
	 * Touch-down coordinates within the image view, kept until the touch ends.
	 */
	private float x;
	private float y;


	public static FeedbackPostFragment newInstance(String fileName) {
		FeedbackPostFragment fragment = new FeedbackPostFragment();
		Bundle args = new Bundle();
		args.putString(ARG_FILE_NAME, fileName);
		fragment.setArguments(args);
		return fragment;
	}

	public FeedbackPostFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			fileName = getArguments().getString(ARG_FILE_NAME);
		}
		if (getActivity() instanceof FeedbackCallback) {
			issueCallback = (FeedbackCallback) getActivity();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.balto_sdk_fragment_feedback_post, container, false);
		RoundImageView imageIssue = (RoundImageView) view.findViewById(R.id.image_feedback);
		sendView = (FrameLayout) view.findViewById(R.id.send_view);
		conPin = (FrameLayout) view.findViewById(R.id.pin_container);
		conPin.setDrawingCacheEnabled(true);

		imageIssue.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					x = event.getX();
					y = event.getY();
				}

				// The pin uses the down point, not the release point. It is shifted 16 dp left and
				// up, half the 32 dp pin, so it centres on the touch. For example, at density 2 a
				// touch at (200,300) puts it at (168,268).
				if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					float adjust_top = dpToPixel(getActivity(), 16);
					float adjust_left = dpToPixel(getActivity(), 16);
					makePin(container, x - adjust_left, y - adjust_top);
					// Posting runs the capture on a later pass of the main thread, after the pin
					// has been added.
					sendView.post(new Runnable() {
						@Override
						public void run() {
							callEdit();
						}
					});
			}
				return false;
			}
		});
		imageIssue.setImageBitmap(ScreenshotBitmapCache.getBitmap(fileName));

		view.animate()
				.scaleX(0.85f)
				.scaleY(0.85f)
				.setDuration(150).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				bounceBack(view);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		})
				.setInterpolator(new AccelerateInterpolator())
		        .start();
		return view;
	}

	public void callEdit() {
		sendView.setDrawingCacheEnabled(true);
		if (sendView.getDrawingCache() == null || sendView.getDrawingCache().isRecycled()) {
			return;
		}

		Bitmap bitmap = sendView.getDrawingCache();
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}

		// The copy keeps the image after the drawing cache is disabled below, since disabling it
		// discards the cached bitmap.
		Bitmap copy = Bitmap.createBitmap(bitmap);
		if (copy == null || copy.isRecycled()) {
			return;
		}
		String key = ScreenshotBitmapCache.putBitmap(copy);
		if (issueCallback != null) {
			issueCallback.onComment(key);
		}
		sendView.setDrawingCacheEnabled(false);
	}

	private void bounceBack(View view) {
	    view.animate().scaleX(1f).scaleY(1f)
				.setDuration(150)
				.setListener(null)
				.setInterpolator(new OvershootInterpolator()).start();
	}

	private View makePin(ViewGroup container, float x, float y) {
		View pinView = LayoutInflater.from(getContext()).inflate(R.layout.balto_sdk_view_pin, container, false);
		pinView.setDrawingCacheEnabled(true);
		int pinSize = (int) dpToPixel(getActivity().getApplicationContext(), 32.0f);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pinSize, pinSize);
		pinView.setLayoutParams(params);
		pinView.setX(x);
		pinView.setY(y);
		// Removing the old pin first keeps at most one pin on the screenshot.
		conPin.removeAllViews();
		conPin.addView(pinView);
		return pinView;
	}

	/**
	 * Multiplies dp by screen density. For example, 16 dp at density 2.0 gives 32 px.
	 */
	private float dpToPixel(Context context, float dpValue) {
		float density = context.getResources().getDisplayMetrics().density;
		return dpValue * density;
	}
}
