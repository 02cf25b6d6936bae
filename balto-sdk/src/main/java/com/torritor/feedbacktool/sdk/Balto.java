/*
 * Connects a debuggable app to an external feedback app by starting components in that app's
 * package by explicit class name. init reads a build id from the bundled balto.json asset, starts
 * an external service with it, saves it in private preferences and registers lifecycle callbacks.
 * The callbacks read the saved id. On each resume they start a second external service unless a
 * named overlay service is running, and they stop it once no activity is started. Below Android
 * 5.0, each started activity also gets a receiver that turns a screenshot broadcast into a cropped
 * PNG, which it sends to an external editing activity.
 */
package com.torritor.feedbacktool.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Balto {

    private static final String BALTO_ACTIVITY = "com.torritor.feedbacktool.presentation.activity.EditScreenshotActivity";
    private static final String BALTO_SERVICE = "com.torritor.feedbacktool.service.BaltoService";
    private static final String BALTO_SERVICE_NAME = "com.torritor.feedbacktool.service.PostAppOpenedService";

    private static final String ACTION_SCREENSHOT =
            "com.torritor.feedbacktool.ACTION_BALTO_SCREENSHOT";

    private static final String EXTRA_KEY_BUILD_ID =
            "com.torritor.feedbacktool.EXTRA_KEY_BUILD_ID";
    private static final String EXTRA_KEY_SCREENSHOT =
            "com.torritor.feedbacktool.EXTRA_KEY_SCREENSHOT";

    /**
     * For builds without the debuggable flag, nothing is registered, started or stored. Otherwise
     * the callbacks are registered before the asset is read, so they run even if reading fails.
     */
    public static void init(Application application) {
        // Forces the SDK to work only in debug.
        if (0 == (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            return;
        }

        application.registerActivityLifecycleCallbacks(new BaltoLifecycleCallbacks());

        AssetManager am = application.getResources().getAssets();

        // Lines are joined without separators, which JSON parsing tolerates. If the asset is
        // absent, an IOException is logged and nothing is started or stored.
        try (InputStream is = am.open("balto.json");
             BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder json = new StringBuilder();
            String str;
            while ((str = br.readLine()) != null) {
                json.append(str);
            }
            JSONObject root = new JSONObject(json.toString());
            // getString throws JSONException when the key is absent, so the catch below skips
            // starting the service and saving the id.
            String buildId = root.getString("buildId");
            if (buildId == null) {
                return;
            }

            Intent i = new Intent();
            i.setClassName("com.torritor.feedbacktool", BALTO_SERVICE_NAME);
            i.putExtra(EXTRA_KEY_BUILD_ID, buildId);
            application.startService(i);

            // The callbacks read the id back from this file, so it must use the same name and key.
            // Preferences persist, so an id saved by an earlier run can still be found.
            SharedPreferences pref = application.getSharedPreferences("com.torritor.feedbacktool.sdk", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(EXTRA_KEY_BUILD_ID, buildId);
            edit.apply();
        } catch (IOException e) {
            Log.e("Balto", "Cannot read balto.json", e);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One instance serves every activity of the app, so its fields hold state shared across all of
     * them.
     */
    private static class BaltoLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        /**
         * Keyed by activity instance so that onActivityStopped can unregister exactly the receiver
         * registered in onActivityStarted.
         */
        private final Map<Activity, BroadcastReceiver> screenshotEventReceiverMap = new HashMap<>();

        /**
         * Holds the intent of the last start, so the service can be stopped later; it is null when
         * nothing has been started.
         */
        private Intent baltoService;
        /**
         * Counts started minus stopped activities. For example, A starts (1), B starts (2), A
         * stops (1) and the service keeps running; B stops (0) and it is stopped.
         */
        private int running = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Incremented before any early return, so every start is paired with the decrement in
            // onActivityStopped.
            running++;
            // Below Android 5.0: screenshot
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                SharedPreferences pref = activity.getSharedPreferences(
                        "com.torritor.feedbacktool.sdk",
                        Context.MODE_PRIVATE);

                final String buildId = pref.getString(EXTRA_KEY_BUILD_ID, null);
                // With no saved id, no receiver is registered, so nothing is left for
                // onActivityStopped to remove.
                if (buildId == null) {
                    return;
                }

                BroadcastReceiver screenShotEventReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        Rect rect = new Rect();
                        Window window = activity.getWindow();
                        final View view = window.getDecorView();
                        view.getWindowVisibleDisplayFrame(rect);

                        // The top of the visible frame is taken as the status bar height. For
                        // example, a 1080x1920 cache with top 63 yields a 1080x1857 bitmap that
                        // starts at row 63.
                        int statusBarHeight = rect.top;

                        view.setDrawingCacheEnabled(true);
                        view.buildDrawingCache(true);
                        Bitmap bitmap = view.getDrawingCache();//view.getDrawingCache()で渡されるbitmapは加工不可のbitmapなのでいったんコピー
                        Bitmap transcription = Bitmap.createBitmap(bitmap, 0, statusBarHeight, bitmap.getWidth(), bitmap.getHeight() - statusBarHeight);
                        view.setDrawingCacheEnabled(false); // キャッシュを無効化（標準ではfalseなので実際には無くてもいい）
                        view.destroyDrawingCache(); // キャッシュを消す（明示的に消さないとキャッシュはメモリに残り続ける）

                        Intent i = new Intent();
                        i.setClassName("com.torritor.feedbacktool", BALTO_ACTIVITY);
                        // Launches the editor in a new task and clears any existing task of that
                        // activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra(EXTRA_KEY_BUILD_ID, buildId);

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value is ignored; the whole encoded
                        // image travels in the intent extras.
                        transcription.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        byte[] b = baos.toByteArray();
                        i.putExtra(EXTRA_KEY_SCREENSHOT, b);
                        context.startActivity(i);
                    }
                };

                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_SCREENSHOT);
                activity.registerReceiver(screenShotEventReceiver, filter);

                // Remembered so the receiver can be unregistered when this activity stops.
                screenshotEventReceiverMap.put(activity, screenShotEventReceiver);
            }

        }

        @Override
        public void onActivityResumed(Activity activity) {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
            // If the overlay service is running, this resume starts nothing and leaves
            // baltoService unchanged.
            for (ActivityManager.RunningServiceInfo service : services) {
                if (service.service.getClassName().equals("com.torritor.feedbacktool.service.MovieOverlayService")) {
                    return;
                }
            }

            SharedPreferences pref = activity.getSharedPreferences("com.torritor.feedbacktool.sdk", Context.MODE_PRIVATE);
            String buildId = pref.getString(EXTRA_KEY_BUILD_ID, null);
            // Each resume builds a new intent and calls startService again; for a service that is
            // already running, this delivers another start command.
            if (buildId != null) {
                baltoService = new Intent();
                baltoService.setClassName("com.torritor.feedbacktool", BALTO_SERVICE);
                baltoService.putExtra(EXTRA_KEY_BUILD_ID, buildId);
                activity.startService(baltoService);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            running--;
            if (running == 0) {
                // The service is stopped only when the count reaches zero and a start has been
                // recorded. The field is then cleared so a later resume starts it afresh.
                if (baltoService != null) {
                    activity.stopService(baltoService);
                    baltoService = null;
                }
            }

            BroadcastReceiver screenshotEventReceiver = screenshotEventReceiverMap.get(activity);
            if (screenshotEventReceiver != null) {
                activity.unregisterReceiver(screenshotEventReceiver);
                // Removing the entry keeps the map from holding stopped activities and prevents a
                // second unregister.
                screenshotEventReceiverMap.remove(activity);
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
