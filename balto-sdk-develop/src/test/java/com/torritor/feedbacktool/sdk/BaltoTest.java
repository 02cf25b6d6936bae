/*
 * Checks under Robolectric that Balto.init from the develop SDK starts no service for an app that
 * is not debuggable. For a debuggable app it must start a service in the develop package carrying
 * the build ID, after which a started activity runs BaltoService until that activity stops.
 */
package com.torritor.feedbacktool.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class BaltoTest {

    @Test
    public void initTalksToTheDevelopAppOnlyWhenDebuggable() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // RuntimeEnvironment hands out one Application per test, so the debuggable bit is cleared
        // here and set again below on that same object.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        Balto.init(app);
        Robolectric.buildActivity(Activity.class).setup();
        assertNull(shadowApp.getNextStartedService());

        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Balto.init(app);
        Intent opened = shadowApp.getNextStartedService();
        assertEquals("com.torritor.feedbacktool.develop", opened.getComponent().getPackageName());
        assertEquals("build-1", opened.getStringExtra("com.torritor.feedbacktool.EXTRA_KEY_BUILD_ID"));

        // getNextStartedService takes intents in start order. The init intent was consumed above,
        // so this one comes from the activity's start.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Intent service = shadowApp.getNextStartedService();
        assertEquals("com.torritor.feedbacktool.service.BaltoService", service.getComponent().getClassName());
        controller.pause().stop();
        assertEquals(service.getComponent(), shadowApp.getNextStoppedService().getComponent());
    }
}
