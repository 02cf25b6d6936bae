/*
 * Robolectric tests of what Balto.init is expected to do for a debuggable app. It should start
 * PostAppOpenedService with the build ID, save that ID in shared preferences, keep BaltoService
 * running from an activity's start to its stop, and below API 21 answer a screenshot broadcast by
 * opening EditScreenshotActivity. debuggableApp, which FeedbackScreensTest also uses, switches
 * FLAG_DEBUGGABLE on the one Application that Robolectric gives each test.
 */
package com.torritor.feedbacktool.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BaltoTest {
    /**
     * The same key names both the intent extra and the shared-preferences entry.
     */
    private static final String KEY_BUILD_ID = "com.torritor.feedbacktool.EXTRA_KEY_BUILD_ID";

    static Application debuggableApp(boolean debuggable) {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();
        // Sets or clears only the debuggable bit and keeps every other flag as it was.
        info.flags = debuggable ? info.flags | ApplicationInfo.FLAG_DEBUGGABLE : info.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
        return app;
    }

    @Test
    public void initStartsTheOpenedServiceAndStoresTheBuildIdOnlyWhenDebuggable() {
        Application app = debuggableApp(false);
        Balto.init(app);
        assertNull(shadowOf(app).getNextStartedService());

        // debuggableApp returns the same Application as app, so shadowOf(app) sees the service
        // that this init starts.
        Balto.init(debuggableApp(true));
        Intent opened = shadowOf(app).getNextStartedService();
        assertEquals("com.torritor.feedbacktool.service.PostAppOpenedService", opened.getComponent().getClassName());
        assertEquals("build-1", opened.getStringExtra(KEY_BUILD_ID));
        assertEquals("build-1", app.getSharedPreferences("com.torritor.feedbacktool.sdk", Context.MODE_PRIVATE).getString(KEY_BUILD_ID, null));
    }

    @Test
    public void serviceRunsWhileAnActivityIsStarted() {
        Application app = debuggableApp(true);
        Balto.init(app);
        ShadowApplication shadowApp = shadowOf(app);
        // Drops the PostAppOpenedService start made by init, so the next started service is the
        // activity's.
        shadowApp.clearStartedServices();

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Intent service = shadowApp.getNextStartedService();
        assertEquals("com.torritor.feedbacktool", service.getComponent().getPackageName());
        assertEquals("com.torritor.feedbacktool.service.BaltoService", service.getComponent().getClassName());

        // setup leaves the activity resumed, so it is paused before it is stopped.
        controller.pause().stop();
        assertEquals(service.getComponent(), shadowApp.getNextStoppedService().getComponent());
    }

    @Test
    public void screenshotBroadcastOpensTheEditorBelowAndroid5() {
        // SDK_INT 19 is below Android 5 (API 21), which is the case this test covers.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        Application app = debuggableApp(true);
        Balto.init(app);
        Robolectric.buildActivity(Activity.class).setup();

        app.sendBroadcast(new Intent("com.torritor.feedbacktool.ACTION_BALTO_SCREENSHOT"));
        // The broadcast is only delivered once the main looper runs its queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals("com.torritor.feedbacktool.presentation.activity.EditScreenshotActivity", editor.getComponent().getClassName());
        assertEquals("build-1", editor.getStringExtra(KEY_BUILD_ID));
        assertNotNull(editor.getByteArrayExtra("com.torritor.feedbacktool.EXTRA_KEY_SCREENSHOT"));
    }
}
