/*
 * Connects a debuggable app to a separate feedback-tool app by starting services in that package.
 * init checks the debug flag, registers lifecycle callbacks, reads a build id from the balto.json
 * asset, starts the app-opened service with it and saves it in private shared preferences. The
 * callbacks read that saved id when an activity resumes to start the main service, unless the
 * overlay service is running. They stop it when no started activities remain.
 */
package com.torritor.feedbacktool.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class Balto {

    private static final String BALTO_PACKAGE_NAME = "com.torritor.feedbacktool.develop";
    private static final String BALTO_SERVICE_NAME = "com.torritor.feedbacktool.service.PostAppOpenedService";
    private static final String BALTO_SERVICE = "com.torritor.feedbacktool.service.BaltoService";

    /**
     * The same key names the intent extra and the shared-preferences entry.
     */
    private static final String EXTRA_KEY_BUILD_ID = "com.torritor.feedbacktool.EXTRA_KEY_BUILD_ID";

    /**
     * Initialize Balto.
     * This method must call at the first of application life cycle like onCreate on Application.
     * Balto will work only on debuggable builds.
     *
     * @param application the application to register the lifecycle callbacks on
     */
    public static void init(Application application) {
        // Do nothing when the application is not debuggable
        if (0 == (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            // Non-debuggable builds get no callbacks, no service start and no stored id.
            return;
        }

        // The callbacks are registered before the asset is read, so they exist even if balto.json
        // is missing. They then do nothing unless an earlier run stored an id.
        application.registerActivityLifecycleCallbacks(new BaltoLifecycleCallbacks());

        /**
         * Load balto.json from the assets.
         */
        AssetManager assetManager = application.getResources().getAssets();
        try (InputStream in = assetManager.open("balto.json");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, and the JSON parser does not need them between
                // tokens.
                builder.append(line);
            }
            JSONObject json = new JSONObject(builder.toString());
            // A missing buildId key throws JSONException, so control goes to the catch below and
            // no service is started.
            String buildId = json.getString("buildId");
            if (null == buildId) {
                return;
            }

            Intent intent = new Intent();
            // An explicit component in the other app's package, so the intent only reaches that
            // service.
            intent.setClassName(BALTO_PACKAGE_NAME, BALTO_SERVICE_NAME);
            intent.putExtra(EXTRA_KEY_BUILD_ID, buildId);
            application.startService(intent);

            // The preference file name must match the one read in onActivityResumed.
            SharedPreferences pref = application.getSharedPreferences("com.torritor.feedbacktool.sdk", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putString(EXTRA_KEY_BUILD_ID, buildId);
            // apply writes to disk asynchronously, but later reads in this process see the new
            // value at once.
            prefEditor.apply();
        } catch (IOException e) {
            Log.e("Balto", "Cannot read balto.json", e);
        } catch (JSONException e) {
            // A malformed file is only logged, and nothing is stored.
            e.printStackTrace();
        }
    }

    private static class BaltoLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Counts started activities minus stopped ones.
         */
        private int running = 0;
        /**
         * Keeps the intent last started so that onActivityStopped can stop the same component.
         */
        private Intent baltoService;
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            running++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // Scans every running service the system reports. A running overlay service suppresses
            // the start below.
            for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
                if ("com.torritor.feedbacktool.service.MovieOverlayService".equals(service.service.getClassName()))
                    return; // Balto overlay service is still running.
            }

            // Read buildId from SharedPreferences
            SharedPreferences pref = activity.getSharedPreferences("com.torritor.feedbacktool.sdk", Context.MODE_PRIVATE);
            String buildId = pref.getString(EXTRA_KEY_BUILD_ID, null);
            if (buildId == null) {
                return;
            }

            // Every qualifying resume builds a new intent and calls startService again.
            baltoService = new Intent();
            baltoService.setClassName(BALTO_PACKAGE_NAME, BALTO_SERVICE);
            baltoService.putExtra(EXTRA_KEY_BUILD_ID, buildId);
            activity.startService(baltoService);
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // For example, A starts (1), B starts (2), A stops (1), B stops (0), and only then is
            // the service stopped. It is stopped only if one was started.
            if (--running == 0 && baltoService != null) {
                activity.stopService(baltoService);
                baltoService = null;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
