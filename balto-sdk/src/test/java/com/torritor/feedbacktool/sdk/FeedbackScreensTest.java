/*
 * Tests the SDK's pin and comment fragments inside Host, a bare FragmentActivity that records each
 * callback it receives in a field. setUp pauses the choreographer and runs Balto.init for a
 * debuggable app. It also starts BaltoApiStub on a free port over a new temporary folder and
 * points balto.api.url at it; tearDown stops that server. The helpers cache a new screenshot, show
 * a fragment with commitNow and move the main-looper clock so animations and queued work run.
 * postAndWait mixes real sleeps with clock steps until the post ends one way or the other.
 */
package com.torritor.feedbacktool.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torritor.feedbacktool.sdk.fragments.FeedbackCommentEditFragment;
import com.torritor.feedbacktool.sdk.fragments.FeedbackPostFragment;
import com.torritor.feedbacktool.sdk.models.Feedback;
import com.torritor.feedbacktool.sdk.models.User;
import com.torritor.feedbacktool.sdk.views.ErrorView;
import com.torritor.feedbacktool.sdk.views.FeedbackListView;
import com.torritor.feedbacktool.sdk.views.ThanksView;
import com.torritor.feedbacktool.stubs.BaltoApiStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * The pin and comment screens in a host activity, posting to the stub Balto API.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackScreensTest {
    private static final String TOKEN = "test-token";

    public static class Host extends FragmentActivity implements FeedbackCallback,
            ThanksView.CanGoBackCallback, ThanksView.FeedbackPostCallback {
        String commentKey;
        boolean dismissed;
        boolean posted;
        boolean blockedBack;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(1);
            setContentView(container);
        }

        void show(Fragment fragment) {
            // commitNow attaches the fragment's views at once, so findViewById works right after
            // show.
            getSupportFragmentManager().beginTransaction().replace(1, fragment).commitNow();
        }

        @Override public void onComment(String key) { commentKey = key; }
        @Override public void onDismiss() { dismissed = true; }
        @Override public void onPosted() { posted = true; }
        /**
         * OR-ing keeps the flag true once back was blocked, even if back is allowed again later.
         */
        @Override public void setCanGoBack(boolean canGoBack) { blockedBack |= !canGoBack; }
    }

    private Host host;
    private BaltoApiStub stub;
    private File store;

    @Before
    public void setUp() throws Exception {
        // The thanks view spins forever: frames are drawn only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        Balto.init(BaltoTest.debuggableApp(true));
        store = Files.createTempDirectory("feedbacks").toFile();
        // Port 0 lets the system choose a free port, and getListeningPort then reports the port
        // that was bound.
        stub = new BaltoApiStub(0, TOKEN, store);
        stub.start();
        // BaltoApi reads this property on every post, so posts from this test reach the local
        // server.
        System.setProperty("balto.api.url", "http://127.0.0.1:" + stub.getListeningPort());
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static String screenshot() {
        return ScreenshotBitmapCache.putBitmap(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888));
    }

    /** Moves the clock in steps, so that each step draws a frame of the running animations. */
    private static void idle(long millis) {
        // Rounds up to whole 50 ms steps: 500 gives 10 steps, while 120 gives 3 steps, or 150 ms
        // in all.
        for (long step = 0; step < millis; step += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private EditText comment() {
        host.show(FeedbackCommentEditFragment.newInstance(screenshot(), TOKEN, null));
        idle(500);
        return host.findViewById(R.id.txt_comment);
    }

    private void postAndWait(String text) throws InterruptedException {
        comment().setText(text);
        host.findViewById(R.id.btn_post_issue).performClick();
        // Runs up to 60 rounds. The real 50 ms sleep gives the HTTP request and the server thread
        // time to run, and the 100 ms clock step runs anything then queued on the main looper. The
        // loop ends early once Host has got onPosted or an ErrorView has appeared.
        for (int i = 0; i < 60 && !host.posted && errorView() == null; i++) {
            Thread.sleep(50);
            idle(100);
        }
    }

    private ErrorView errorView() {
        ViewGroup thanks = host.findViewById(R.id.thanks_container);
        // Only direct children of thanks_container are checked; null means no error is showing.
        for (int i = 0; i < thanks.getChildCount(); i++) {
            if (thanks.getChildAt(i) instanceof ErrorView) return (ErrorView) thanks.getChildAt(i);
        }
        return null;
    }

    @Test
    public void tapPinsAndHandsTheCapturedScreenshotOn() {
        host.show(FeedbackPostFragment.newInstance(screenshot()));
        idle(500);
        View image = host.findViewById(R.id.image_feedback);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point, (50, 60), form a tap on the screenshot.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 60, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 60, 0));
        idle(100);

        // The tap is expected to add one pin view and to hand onComment a key that still resolves
        // in ScreenshotBitmapCache.
        assertEquals(1, ((ViewGroup) host.findViewById(R.id.pin_container)).getChildCount());
        assertNotNull(ScreenshotBitmapCache.getBitmap(host.commentKey));
    }

    @Test
    public void emptyCommentWarnsUntilTextIsTyped() {
        EditText text = comment();
        host.findViewById(R.id.btn_post_issue).performClick();
        idle(100);
        // An empty post turns the hint into a warning and adds nothing to thanks_container.
        assertEquals("You should write comment.", text.getHint().toString());
        assertEquals(0, ((ViewGroup) host.findViewById(R.id.thanks_container)).getChildCount());

        text.setText("x");
        assertEquals("Your comment", text.getHint().toString());
    }

    @Test
    public void postSendsTheFeedbackWithTheBuildIdAndThanks() throws Exception {
        postAndWait("The title is cut off on small screens");

        assertTrue(host.posted);
        // Back must have been blocked at some point during the post.
        assertTrue(host.blockedBack);
        int screenWidth = host.getResources().getDisplayMetrics().widthPixels;
        // The thanks card is expected to be narrower than the screen.
        assertTrue(host.findViewById(R.id.card_thanks).getLayoutParams().width < screenWidth);
        Properties fields = new Properties();
        // Folder 1 belongs to this post, because setUp creates both a new store folder and a new
        // server whose count starts at zero.
        fields.load(new FileInputStream(new File(store, "1/fields.properties")));
        assertEquals("build-1", fields.getProperty("build_id"));
        // The title is expected to be the first 10 characters of the body, "The title " with its
        // trailing space.
        assertEquals("The title ", fields.getProperty("title"));
        assertEquals("The title is cut off on small screens", fields.getProperty("body"));
    }

    @Test
    public void refusedPostShowsAnErrorThatATapCloses() throws Exception {
        stub.stop();
        // A server with another token answers 401, so the post fails.
        stub = new BaltoApiStub(0, "another-token", store);
        stub.start();
        System.setProperty("balto.api.url", "http://127.0.0.1:" + stub.getListeningPort());
        postAndWait("Crash on save");

        assertFalse(host.posted);
        ErrorView error = errorView();
        assertEquals("error", ((TextView) error.findViewById(R.id.lbl_error)).getText().toString());
        // Tapping the error's background is expected to remove the error view within the 300 ms
        // that the clock moves next.
        error.findViewById(R.id.back_ground).performClick();
        idle(300);
        assertEquals(null, errorView());
    }

    @Test
    public void closeDismisses() {
        comment();
        host.findViewById(R.id.fab_close).performClick();
        assertTrue(host.dismissed);
    }

    @Test
    public void feedbackListShowsCountAndOpenOrClosedRows() throws Exception {
        FeedbackListView list = new FeedbackListView(host);
        list.setData(new ArrayList<>(Arrays.asList(feedback(false), feedback(true))));
        // setData(null) is expected to leave the two items set before, so the count below still
        // reads 2.
        list.setData(null);

        assertEquals("2", ((TextView) list.findViewById(R.id.lbl_feedback_count)).getText().toString());
        ListView rows = list.findViewById(R.id.feedback_list);
        assertEquals("Open", label(rows, 0));
        assertEquals("Closed", label(rows, 1));

        // An item with its thumbnail set can still be serialized, as into an intent extra.
        Feedback item = feedback(false);
        item.thumbnail = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // The test passes only if writeObject throws nothing.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(item);
    }

    private static String label(ListView rows, int position) {
        // A null convertView makes the adapter build a new row for the position.
        View row = rows.getAdapter().getView(position, null, rows);
        return ((TextView) row.findViewById(R.id.lbl_open)).getText().toString();
    }

    private static Feedback feedback(boolean closed) {
        Feedback feedback = new Feedback();
        feedback.closed = closed;
        feedback.body = "body";
        feedback.insertedAt = "2017-05-01T12:34:56";
        feedback.user = new User();
        feedback.user.name = "tester";
        return feedback;
    }
}
