/*
 * Checks that the manifest's launcher intent starts MainActivity and that SDK auto-tracking reacts
 * to that activity's lifecycle. The second test builds the SDK with app start, app end and page
 * view auto-tracking. It then drives the activity through Robolectric and waits for each event at
 * a local collection server. On the way, it switches ignoring the activity for page views on and
 * off.
 */
package com.garbetec.wlyd_flutter_template;

import static com.daldanor.analytics.Records.await;
import static com.daldanor.analytics.Records.find;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import collection.CollectionServer;
import com.daldanor.analytics.DaldaNorSDK;
import com.daldanor.analytics.IAutoTrackEventType;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivity() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager's view of the manifest, so this checks
        // the manifest declares MainActivity as the launcher.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // After setup() the lifecycle monitor must report the activity as RESUMED.
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
    }

    @Test
    public void autoTracksAppEvents() throws Exception {
        CollectionServer server = new CollectionServer(0);
        // A pend size of 1 sends each event on its own, so the auto-tracked events arrive with no
        // flush call. The event types are OR-ed together into one value.
        new DaldaNorSDK.Builder().setServerUrl(server.url()).setFlushPendSize(1).setAutoTrackEventType(IAutoTrackEventType.APP_START
                        | IAutoTrackEventType.APP_END | IAutoTrackEventType.APP_VIEW_SCREEN)
                .build(RuntimeEnvironment.getApplication());
        DaldaNorSDK sdk = DaldaNorSDK.getInstance();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(server, "$AppStart");
        JSONObject screen = await(server, "$AppViewScreen").getJSONObject("properties");
        assertEquals(MainActivity.class.getCanonicalName(), screen.getString("$screen_name"));
        // Ignoring and then resuming the activity must each show in SensorsDataAPI's page-view
        // ignore check.
        sdk.ignoreAutoTrackActivities(List.of(MainActivity.class));
        assertTrue(SensorsDataAPI.sharedInstance().isActivityAutoTrackAppViewScreenIgnored(MainActivity.class));
        sdk.resumeAutoTrackActivities(List.of(MainActivity.class));
        assertFalse(SensorsDataAPI.sharedInstance().isActivityAutoTrackAppViewScreenIgnored(MainActivity.class));
        // Pausing and stopping the only activity puts the app in the background, which leads to
        // $AppEnd.
        controller.pause().stop();
        for (int i = 0; i < 100 && find(server, "$AppEnd") == null; i++) {
            // Each pass moves Robolectric's system clock on by 31 seconds and waits 100 ms, up to
            // 100 passes. This way $AppEnd is looked for after clock time has passed, not only
            // real time.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
            Thread.sleep(100);
        }
        assertNotNull(find(server, "$AppEnd"));
        server.stop();
    }
}
