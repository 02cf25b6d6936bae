/*
 * Shows a comment card with a thumbnail of a cached screenshot and makes sure a comment is typed
 * before posting. On post, it writes the screenshot to a PNG in the app's files directory and
 * sends it with device details on an AsyncTask. The uuid from the arguments is the screenshot's
 * cache key, and the two tokens go to BaltoApi; onCreate reads them and takes the host activity as
 * the callback. A post swaps a ThanksView into the thanks container. The task's result then either
 * shows a thumbs-up or puts an ErrorView in that same container. Destroying the view drops the
 * screenshot from the cache.
 */
package com.torritor.feedbacktool.sdk.fragments;

import android.animation.Animator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torritor.feedbacktool.sdk.BaltoPostFeedbackRequest;
import com.torritor.feedbacktool.sdk.BaltoUtils;
import com.torritor.feedbacktool.sdk.FeedbackCallback;
import com.torritor.feedbacktool.sdk.R;
import com.torritor.feedbacktool.sdk.ScreenshotBitmapCache;
import com.torritor.feedbacktool.sdk.networks.BaltoApi;
import com.torritor.feedbacktool.sdk.views.ErrorView;
import com.torritor.feedbacktool.sdk.views.ThanksView;

import java.io.File;
import java.io.FileOutputStream;

public class FeedbackCommentEditFragment extends Fragment {
	private static final String TAG = FeedbackCommentEditFragment.class.getSimpleName();
	private static final String KEY_API_TOKEN = "com.torritor.feedbacktool.sdk.KEY_API_TOKEN";
	private static final String KEY_GITHUB_TOKEN = "com.torritor.feedbacktool.sdk.KEY_GITHUB_TOKEN";

	private FeedbackCallback issueCallback;
	private RelativeLayout con_thanks;
	private FrameLayout cardView;

	private ImageView thumbNail;
	private EditText txtComment;
	private Button btnPost;
	/**
	 * These two flags stay true and false until the first bounceBack finishes. After that the
	 * thumbnail is set and the keyboard opened at most once, even though bounceBack runs again for
	 * the thanks card.
	 */
	private boolean isBitmapLoaded;
	private boolean isInit = true;

	// view_comment_warn
	private int colorBgWarn;
	private int colorTextWarn;
	private int colorWhite;
	private int colorTextNormal;
	/**
	 * True while the card shows the empty-comment warning. The text watcher clears it on the first
	 * typed character.
	 */
	private boolean stateWarn;

	// loading view
	private ThanksView thanksView;
	/**
	 * Screen width minus MARGIN dp in pixels, handed to ThanksView. For example, 1080 px at
	 * density 3 gives 1080 - 120 = 960.
	 */
	private int width;
	private static final int MARGIN = 40;

	// for Balto API SDK
	private String uuid;
	private String apiToken;
	private String githubToken;
	private ErrorView errorView;

	public static FeedbackCommentEditFragment newInstance(String uuid, String apiToken, String githubToken) {
		FeedbackCommentEditFragment fragment = new FeedbackCommentEditFragment();
		Bundle args = new Bundle();
		// The uuid is stored under the TAG string as its key, and onCreate reads it back with the
		// same key, so the two must stay in step.
		args.putString(TAG, uuid);
		args.putString(KEY_API_TOKEN, apiToken);
		args.putString(KEY_GITHUB_TOKEN, githubToken);
		fragment.setArguments(args);
		return fragment;
	}

	public FeedbackCommentEditFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			uuid = getArguments().getString(TAG);
			apiToken = getArguments().getString(KEY_API_TOKEN);
			githubToken = getArguments().getString(KEY_GITHUB_TOKEN);
		}
		// If the activity does not implement FeedbackCallback, issueCallback stays null and the
		// close button does nothing.
		if (getActivity() instanceof FeedbackCallback) {
			issueCallback = (FeedbackCallback) getActivity();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.balto_sdk_fragment_edit_comment, container, false);

		con_thanks = (RelativeLayout) view.findViewById(R.id.thanks_container);
		RelativeLayout bg = (RelativeLayout) view.findViewById(R.id.bg);
		txtComment = (EditText) view.findViewById(R.id.txt_comment);

		thumbNail = (ImageView) view.findViewById(R.id.img_thumbnail);
		btnPost = (Button) view.findViewById(R.id.btn_post_issue);
		ImageButton fabClose = (ImageButton) view.findViewById(R.id.fab_close);
		cardView = (FrameLayout) view.findViewById(R.id.card);

		btnPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPostClicked();
			}
		});

		fabClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCloseClicked();
			}
		});

		colorBgWarn = ContextCompat.getColor(getContext(), R.color.sdkBgWarn);
		colorTextWarn = ContextCompat.getColor(getContext(), R.color.sdkTextWarn);
		colorWhite = ContextCompat.getColor(getContext(), R.color.sdkWhite);
		colorTextNormal = ContextCompat.getColor(getContext(), R.color.sdkText_2);

		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		Point size = new Point();
		disp.getSize(size);
		width = size.x - (int) BaltoUtils.convertDpToPixel(getContext(), MARGIN);
		// The host activity must implement both ThanksView callback interfaces, or these casts
		// throw ClassCastException.
		thanksView = new ThanksView(getContext(), width,
				(ThanksView.CanGoBackCallback) getActivity(),
				(ThanksView.FeedbackPostCallback) getActivity()
		);

		// The background starts fully transparent so that the following animation fades it in over
		// 300 ms.
		bg.setAlpha(0f);

		bg.animate()
				.alpha(1)
				.setDuration(300)
				.setInterpolator(new OvershootInterpolator())
				.setListener(null)
				.start();
		// The thumbnail and keyboard are deferred to the end of this bounce, not set here.
		bounceIn(cardView);
		textListener(txtComment);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// clear bitmap cache
		ScreenshotBitmapCache.removeBitmap(uuid);
		BaltoUtils.hideKeyboard(getContext(), txtComment);
	}

	private void textListener(EditText editText) {
		if (editText == null) {
			return;
		}
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The normal look comes back only if the warning is showing and text is present.
				// Typing when no warning was shown changes nothing.
				if (s.length() > 0 && stateWarn) {
					cardView.setBackgroundColor(colorWhite);
					txtComment.setHintTextColor(colorTextNormal);
					txtComment.setHint("Your comment");
					stateWarn = false;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Shrinks the view to 85% over 150 ms and chains bounceBack when that ends. It is also used
	 * for the thanks card, so bounceBack's end listener fires more than once per fragment.
	 */
	private void bounceIn(final View view) {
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
	}

	private void bounceBack(View view) {
		view.animate().scaleX(1f).scaleY(1f)
				.setDuration(150)
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {

						if (!isBitmapLoaded) {
							thumbNail.setImageBitmap(ScreenshotBitmapCache.getBitmap(uuid));
							isBitmapLoaded = true;
						}
						if (isInit) {
							BaltoUtils.openKeyBoard(getActivity(), txtComment);
							isInit = false;
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				})
				.setInterpolator(new OvershootInterpolator()).start();
	}

	private void onCloseClicked() {
		if (issueCallback != null) {
			issueCallback.onDismiss();
		}
	}

	private void onPostClicked() {
		String text = txtComment.getText().toString();
		// TextUtils.isEmpty treats a whitespace-only comment as non-empty, so such a comment is
		// posted.
		if (TextUtils.isEmpty(text)) {
			cardView.post(new Runnable() {
				@Override
				public void run() {
					cardView.setBackgroundColor(colorBgWarn);
					txtComment.setHintTextColor(colorTextWarn);
					txtComment.setHint("You should write comment.");
					stateWarn = true;
				}
			});
		} else {
			BaltoUtils.hideKeyboard(getContext(), btnPost);
			// thanksView is normally built in onCreateView; this rebuilds it only if it is null.
			if (thanksView == null) {
				thanksView = new ThanksView(getContext(), width,
						(ThanksView.CanGoBackCallback)
								getActivity(),
						(ThanksView.FeedbackPostCallback)
								getActivity()
				);
			}
			// Clearing first removes any earlier ThanksView or ErrorView, so a second post never
			// stacks views.
			con_thanks.removeAllViews();
			con_thanks.addView(thanksView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			bounceIn(thanksView.cardThanks);
			Runnable task = new Runnable() {
				@Override
				public void run() {
					thanksView.startRotation();
					thanksView.startBounce();
				}
			};
			// The 600 ms delay starts the spinner after the thanks card's 150 + 150 ms bounce has
			// finished.
			BaltoUtils.runDelayed(task, 600);
			BaltoPostFeedbackRequest request = makeRequest();
			// A null request means the screenshot could not be written or no context was
			// available. The thanks view is removed and the message branch of showErrorView is
			// used, so status code 0 is not shown.
			if (request == null) {
				con_thanks.removeAllViews();
				showErrorView(0, true, "Application Error");
			} else {
				new PostFeedbackAsyncTask().execute(request);
			}
		}
	}

	/**
	 * Returns null when writing the PNG fails. A missing cached bitmap also lands there, because
	 * compress on null throws and the catch returns null.
	 */
	private BaltoPostFeedbackRequest makeRequest() {
		BaltoPostFeedbackRequest request = new BaltoPostFeedbackRequest();
		Bitmap imageBitmap = ScreenshotBitmapCache.getBitmap(uuid);

		// One fixed file name, so each post overwrites the previous screenshot file.
		String fileName = "cacheFile.png";
		try {
			File root = getContext().getFilesDir();
			try (FileOutputStream fos = new FileOutputStream(
					new File(root, fileName))) {
				imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
		} catch (Exception e) {
			Log.e("Error", e.toString());
			return null;
		}

		Context context = getContext();
		if (context == null) {
			return null;
		}

		File fileDir = context.getFilesDir();
		if (fileDir == null) {
			return null;
		}
		Log.d("fileDir", fileDir.getPath());
		// This is the same file just written, and it is used for both the image and the thumbnail.
		File file = new File(fileDir.getPath() + "/" + fileName);

		request.image = file;
		request.thumbnail = file;
		String comment = txtComment.getText().toString();
		// The title is the first 10 characters. For example, "Button is broken" (16 chars) becomes
		// "Button is ".
		if (comment.length() > 10) {
			request.title = comment.substring(0, 10);
		} else {
			request.title = comment;
		}
		request.body = comment;
		request.osVer = Build.VERSION.RELEASE;
		request.device = Build.DEVICE;
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Width and height in pixels joined with '*', for example "1080*1920".
		request.deviceSize = size.x + "*" + size.y;
		request.region = "Japan";
		return request;
	}

	/**
	 * Reuses a single ErrorView. If it is already attached it is removed first, so adding it again
	 * does not fail on an existing parent.
	 */
	private void showErrorView(int statusCode, boolean isNetwork, final String message) {
		if (errorView == null) {
			errorView = new ErrorView(getContext());
		}
		if (errorView.isAttachedToWindow()) {
			con_thanks.removeView(errorView);
		}

		// isNetwork picks the text branch, and an empty message falls back to "Offline". Otherwise
		// only the status code is set.
		if (isNetwork) {
			if (TextUtils.isEmpty(message)) {
				errorView.setMessage("Offline");
			} else {
				errorView.setMessage(message);
			}
		} else {
			errorView.setStatusCode(statusCode);
		}
		con_thanks.addView(errorView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// open is posted so it runs after the view has been added to the container.
		errorView.post(new Runnable() {
			@Override
			public void run() {
				errorView.open();
			}
		});
	}

	private class PostFeedbackAsyncTask extends AsyncTask<BaltoPostFeedbackRequest, Void, Boolean> {
		@Override
		protected Boolean doInBackground(BaltoPostFeedbackRequest... params) {
			SharedPreferences sharedPreferences = getContext().getSharedPreferences(
					"com.torritor.feedbacktool.sdk", Context.MODE_PRIVATE);
			// Written by Balto.init; null if no build id has been stored under this key.
			String buildId = sharedPreferences.getString("com.torritor.feedbacktool.EXTRA_KEY_BUILD_ID", null);
			BaltoPostFeedbackRequest request = params[0];
			// Runs off the main thread and returns whether the post succeeded. The result reaches
			// onPostExecute on the main thread.
			return BaltoApi.getInstance().postFeedback(apiToken, githubToken, buildId, request);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				thanksView.showThumbUp();
			} else {
				// Because isNetwork is true, the message branch is taken, so the view shows
				// "error" and not the 400 code.
				showErrorView(400, true, "error");
			}
		}
	}
}
