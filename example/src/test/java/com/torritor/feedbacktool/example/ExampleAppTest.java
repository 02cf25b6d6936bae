/*
 * Drives ExampleActivity end to end. It starts BaltoApiStub on a free local port with
 * ExampleActivity.API_TOKEN and points balto.api.url at it. It then taps the screenshot, types a
 * comment, presses post and waits for the activity to finish, and finally reads what the server
 * stored.
 */
package com.torritor.feedbacktool.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.torritor.feedbacktool.sdk.R;
import com.torritor.feedbacktool.stubs.BaltoApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;

/**
 * Runs the example app as a user would: pin, comment, post to the stub Balto API on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleAppTest {

    @Test
    public void pinCommentAndPost() throws Exception {
        // Sends Log output, such as the activity's messages, to the console.
        ShadowLog.stream = System.out;
        // The thanks view spins forever: draw frames only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        File store = Files.createTempDirectory("feedbacks").toFile();
        BaltoApiStub stub = new BaltoApiStub(0, ExampleActivity.API_TOKEN, store);
        stub.start();
        System.setProperty("balto.api.url", "http://127.0.0.1:" + stub.getListeningPort());
        try {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            // Runs the fragment commit that onCreate queued.
            idle(500);
            View image = activity.findViewById(R.id.image_feedback);
            long now = SystemClock.uptimeMillis();
            // A tap at (100, 120): a down and an up at the same time and point.
            image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 120, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 120, 0));
            idle(500);

            ((EditText) activity.findViewById(R.id.txt_comment)).setText("The button overlaps the title");
            activity.findViewById(R.id.btn_post_issue).performClick();
            // Runs up to 100 rounds, each a real 50 ms sleep for the HTTP request followed by a
            // 100 ms clock step. onPosted finishes the activity, which ends the loop.
            for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
                Thread.sleep(50);
                idle(100);
            }
            assertTrue(activity.isFinishing());
            Properties fields = new Properties();
            // Folder 1, since both the store folder and the server are new in this test.
            fields.load(new FileInputStream(new File(store, "1/fields.properties")));
            System.out.println("The stub stored: " + fields);
            assertEquals("The button overlaps the title", fields.getProperty("body"));
            assertEquals("example-build", fields.getProperty("build_id"));
            // The uploaded screenshot must have been saved with some bytes.
            assertTrue(new File(store, "1/image.png").length() > 0);
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            stub.stop();
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
