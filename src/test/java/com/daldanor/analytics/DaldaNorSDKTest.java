/*
 * Checks the analytics facade against a local collection server: each test drives the SDK through
 * its own methods, then waits for the posted records or reads settings back from SensorsDataAPI.
 * The server and SDK are made once, in the first setup, and the records list is emptied before
 * every test. Tests that change shared settings set them back themselves, because later tests
 * reuse the same SDK. Nothing guarantees test order, so each test must not rely on events from
 * another test.
 */
package com.daldanor.analytics;

import static com.daldanor.analytics.Records.await;
import static com.daldanor.analytics.Records.find;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Fragment;
import android.os.SystemClock;
import android.widget.Button;

import collection.CollectionServer;
import com.sensorsdata.analytics.android.sdk.SALog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI.AutoTrackEventType;
import com.sensorsdata.analytics.android.sdk.exceptions.SensorsDataExceptionHandler;
import com.sensorsdata.analytics.android.sdk.util.SAViewUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

import javax.net.ssl.SSLContext;

/** The jobs on one SDK start with the plain settings, which the SDK keeps for the whole JVM. */
@RunWith(RobolectricTestRunner.class)
public class DaldaNorSDKTest {
    /**
     * Static because JUnit makes a new test object for every test, while the SDK is built only
     * once and must keep posting to this same server.
     */
    private static CollectionServer server;
    /**
     * Taken from the first "started" record, before the records list is first cleared, so
     * builderSettingsTakeEffect can still check it later.
     */
    private static String startDeviceId;
    private final DaldaNorSDK sdk = DaldaNorSDK.getInstance();
    private SensorsDataAPI api;

    @Before
    public void startOnce() throws Exception {
        // Only the first test to run builds the SDK. Every later test skips the builder and reuses
        // the same server and SDK.
        if (server == null) {
            server = new CollectionServer(0);
            new DaldaNorSDK.Builder().setServerUrl(server.url()).setDeviceUId("device-1")
                    .setFlushPendSize(50).setFlushInterval(60000).setMaxCacheSize(64L << 20)
                    .setNetworkTypePolicy(ISendNetworkType.TYPE_ALL).setInstantEvents(List.of("buy"))
                    .enableLog(true).enablePushAutoTrack(true).enableJSBridge(true)
                    .setSSLSocketFactory(SSLContext.getDefault().getSocketFactory())
                    .enableTrackScreenOrientation(true).enableTrackAppCrash()
                    .build(RuntimeEnvironment.getApplication());
            sdk.track("started");
            sdk.flush();
            // The await blocks for up to ten seconds, so the device id the builder set is known
            // before any test runs.
            startDeviceId = await(server, "started").getString("distinct_id");
        }
        // Emptying the list lets find and await in a test see only the records that test posted.
        server.records.clear();
        api = SensorsDataAPI.sharedInstance();
    }

    @Test
    public void builderSettingsTakeEffect() {
        // Reads back the builder values through the library's API. 64L << 20 is 67,108,864 bytes,
        // the same expression the builder was given.
        assertEquals(server.url(), api.getServerUrl());
        assertEquals(50, api.getFlushBulkSize());
        assertEquals(60000, api.getFlushInterval());
        assertEquals(64L << 20, api.getMaxCacheSize());
        assertEquals("device-1", startDeviceId);
    }

    @Test
    public void tracksEventsWithProperties() throws Exception {
        sdk.track("opened");
        sdk.track("searched", new JSONObject(Map.of("query", "shoes")));
        sdk.flush();
        await(server, "opened");
        assertEquals("shoes", await(server, "searched").getJSONObject("properties").getString("query"));
    }

    @Test
    public void timedEventCarriesItsDuration() throws Exception {
        // Two timers run at once, so one timed event must not end or reset the other.
        sdk.trackTimerStart("watch");
        sdk.trackTimerStart("listen");
        // After a 2000 ms sleep, both events must carry event_duration 2.0, in seconds, to within
        // 0.01. This holds for "listen" as well, though it ends after "watch".
        SystemClock.sleep(2000);
        sdk.trackTimerEnd("watch", new JSONObject(Map.of("video", "intro")));
        sdk.trackTimerEnd("listen");
        sdk.flush();
        JSONObject watch = await(server, "watch").getJSONObject("properties");
        assertEquals(2.0, watch.getDouble("event_duration"), 0.01);
        assertEquals("intro", watch.getString("video"));
        assertEquals(2.0, await(server, "listen").getJSONObject("properties").getDouble("event_duration"), 0.01);
    }

    @Test
    public void instantEventIsSentWithoutFlushAndOthersWait() throws Exception {
        sdk.track("browse");
        // The setup's pend size of 50 and interval of 60000 ms do not trigger a send in 1.5 s, so
        // "browse" must still be queued.
        Thread.sleep(1500);
        assertNull(find(server, "browse"));
        // "buy" is on the builder's instant list, so tracking it posts without a flush, and the
        // queued "browse" is expected to arrive along with it.
        sdk.track("buy");
        await(server, "buy");
        await(server, "browse");
    }

    @Test
    public void sendingControl() throws Exception {
        sdk.setFlushPendSize(60);
        sdk.setFlushInterval(70000);
        sdk.setMaxCacheSize(32L << 20);
        assertEquals(60, api.getFlushBulkSize());
        assertEquals(70000, api.getFlushInterval());
        assertEquals(32L << 20, api.getMaxCacheSize());
        // With requests off, the flush must send nothing. clear() then drops "held", so it reaches
        // neither server after requests are turned back on.
        sdk.enableNetworkRequest(false);
        sdk.track("held");
        sdk.flush();
        Thread.sleep(1000);
        assertNull(find(server, "held"));
        sdk.clear();
        sdk.enableNetworkRequest(true);
        sdk.setFlushNetworkPolicy(ISendNetworkType.TYPE_ALL);
        CollectionServer other = new CollectionServer(0);
        // The URL is changed only to show rerouting, and it is set back before the end because
        // later tests post to the shared server.
        sdk.setServerUrl(other.url());
        sdk.track("rerouted");
        sdk.flush();
        await(other, "rerouted");
        sdk.setServerUrl(server.url());
        other.stop();
        assertNull(find(other, "held"));
        assertNull(find(server, "rerouted"));
    }

    @Test
    public void deviceId() throws Exception {
        // Changes the device id that every later test in this JVM will send as its distinct_id.
        sdk.setDeviceUId("device-2");
        sdk.track("as-device");
        sdk.flush();
        assertEquals("device-2", await(server, "as-device").getString("distinct_id"));
        assertEquals("device-2", sdk.getDeviceUId());
    }

    @Test
    public void logInAndOut() throws Exception {
        sdk.setUserUId("user-1");
        sdk.loginWithKey("phone", "555");
        sdk.loginWithKey("$identity_login_id", "user-2", new JSONObject(Map.of("from", "test")));
        sdk.cleanUserUId();
        sdk.track("as-guest");
        sdk.flush();
        // After cleanUserUId, events fall back to the device id as distinct_id.
        assertEquals(sdk.getDeviceUId(), await(server, "as-guest").getString("distinct_id"));
        // Builds one string per track_signup record: the distinct_id, a space, then the "from"
        // property. optString gives "" when the property is absent.
        List<String> signUps = new ArrayList<>();
        for (JSONObject record : server.records) {
            if ("track_signup".equals(record.getString("type"))) {
                signUps.add(record.getString("distinct_id") + " " + record.getJSONObject("properties").optString("from"));
            }
        }
        // One signup per login call, in call order. loginWithKey("phone", "555") logs in as
        // "phone+555", and only the third call passed a "from" property. The expected list has no
        // entry for cleanUserUId.
        assertEquals(List.of("user-1 ", "phone+555 ", "user-2 test"), signUps);
    }

    @Test
    public void identities() throws Exception {
        sdk.bind("$identity_email", "a@b.c");
        sdk.flush();
        // bind posts a $BindID record whose identities object holds the bound key, and
        // getIdentities shows it locally as well.
        assertEquals("a@b.c", await(server, "$BindID").getJSONObject("identities").getString("$identity_email"));
        assertEquals("a@b.c", sdk.getIdentities().getString("$identity_email"));
        sdk.unbind("$identity_email", "a@b.c");
        sdk.flush();
        await(server, "$UnbindID");
        // unbind removes the key locally, and a $UnbindID record is posted.
        assertFalse(sdk.getIdentities().has("$identity_email"));
    }

    @Test
    public void pushId() throws Exception {
        sdk.setPushUId("jpush_id", "reg-1");
        // The SDK queues the profile_set from within its own task, after a flush asked for now.
        for (int i = 0; i < 100 && find(server, "profile_set") == null; i++) {
            // Flushes again on each pass, because the record may be queued only after an earlier
            // flush has run. The loop stops after 100 passes of 100 ms.
            sdk.flush();
            Thread.sleep(100);
        }
        assertEquals("reg-1", find(server, "profile_set").getJSONObject("properties").getString("jpush_id"));
    }

    @Test
    public void userProfile() throws Exception {
        sdk.userSet("a", 1);
        sdk.userSet(new JSONObject(Map.of("b", 2)));
        sdk.userSetOnce("c", 3);
        sdk.userSetOnce(new JSONObject(Map.of("d", 4)));
        sdk.userAdd("e", 5);
        sdk.userAdd(Map.of("f", 6));
        sdk.userAppend("g", "x");
        sdk.userAppend("h", Set.of("y"));
        sdk.userUnset("i");
        sdk.userDelete();
        sdk.flush();
        // Waiting only for the last call's record before listing the profile records relies on
        // their arriving in call order.
        await(server, "profile_delete");
        List<String> profile = new ArrayList<>();
        for (JSONObject record : server.records) {
            if (record.getString("type").startsWith("profile_")) {
                profile.add(record.getString("type") + " " + record.getJSONObject("properties"));
            }
        }
        // Each call gives one record in call order. Key/value and map forms encode alike, a single
        // appended string becomes a one-element array, unset sends true for its key, and delete
        // sends empty properties.
        assertEquals(List.of("profile_set {\"a\":1}", "profile_set {\"b\":2}", "profile_set_once {\"c\":3}",
                "profile_set_once {\"d\":4}", "profile_increment {\"e\":5}", "profile_increment {\"f\":6}",
                "profile_append {\"g\":[\"x\"]}", "profile_append {\"h\":[\"y\"]}", "profile_unset {\"i\":true}",
                "profile_delete {}"), profile);
    }

    @Test
    public void commonAndPresetProperties() throws Exception {
        // The provider is called for the event's properties, so its "channel" appears on an event
        // tracked afterwards.
        sdk.registerCommonProperties(new ICommonProperties() {
            @Override
            public JSONObject getCommonProperties() {
                return new JSONObject(Map.of("channel", "store"));
            }
        });
        sdk.track("with-common");
        sdk.flush();
        assertEquals("store", await(server, "with-common").getJSONObject("properties").getString("channel"));
        assertEquals("Android", sdk.getPresetProperties().getString("$os"));
    }

    /** The 1/2/4/8 codes, read back from the SDK's answer to whether each event type is ignored. */
    @Test
    public void autoTrackCodes() {
        // Each step changes the SDK's set of auto-tracked types, and the expected states are those
        // SensorsDataAPI reports after the call. The last three calls pass a value outside the
        // four codes, null, and an empty list, and none of them changes the state.
        sdk.enableAutoTrackEventType(List.of(1));
        assertIgnored(false, false, false, false);
        sdk.disableAutoTrackEventType(List.of(4));
        assertIgnored(false, false, true, true);
        sdk.disableAutoTrackEventType(List.of(2));
        assertIgnored(false, true, true, true);
        sdk.enableAutoTrackEventType(List.of(8));
        assertIgnored(false, true, true, false);
        sdk.enableAutoTrackEventType(List.of(2));
        assertIgnored(false, false, false, false);
        sdk.disableAutoTrackEventType(List.of(8));
        assertIgnored(false, false, false, true);
        sdk.disableAutoTrackEventType(List.of(1));
        assertIgnored(true, true, true, true);
        sdk.enableAutoTrackEventType(List.of(3));
        sdk.enableAutoTrackEventType(null);
        sdk.enableAutoTrackEventType(List.of());
        assertIgnored(true, true, true, true);
    }

    /**
     * Compares all four flags as one list, so a failure shows the whole state at once.
     */
    private void assertIgnored(boolean start, boolean end, boolean click, boolean viewScreen) {
        assertEquals(List.of(start, end, click, viewScreen), List.of(
                api.isAutoTrackEventTypeIgnored(AutoTrackEventType.APP_START),
                api.isAutoTrackEventTypeIgnored(AutoTrackEventType.APP_END),
                api.isAutoTrackEventTypeIgnored(AutoTrackEventType.APP_CLICK),
                api.isAutoTrackEventTypeIgnored(AutoTrackEventType.APP_VIEW_SCREEN)));
    }

    @Test
    public void fragmentPageViews() {
        sdk.enableAutoTrackEventType(List.of(8));
        // Fragment page views are switched on first, since the later checks ask about fragment
        // auto-tracking.
        sdk.trackFragmentAppViewScreen();
        assertTrue(api.isTrackFragmentAppViewScreenEnabled());
        // Ignoring and then resuming the same fragment class must restore it. Enabling a list then
        // leaves a class outside it, here Fragment, untracked.
        sdk.ignoreAutoTrackFragments(List.of(PageFragment.class));
        assertFalse(api.isFragmentAutoTrackAppViewScreen(PageFragment.class));
        sdk.resumeIgnoredAutoTrackFragments(List.of(PageFragment.class));
        assertTrue(api.isFragmentAutoTrackAppViewScreen(PageFragment.class));
        sdk.enableAutoTrackFragments(List.of(PageFragment.class));
        assertTrue(api.isFragmentAutoTrackAppViewScreen(PageFragment.class));
        assertFalse(api.isFragmentAutoTrackAppViewScreen(Fragment.class));
    }

    @Test
    public void manualPageViewsAndClicks() throws Exception {
        // setup() takes the activity through create, start and resume before it is tracked by
        // hand.
        PageActivity activity = Robolectric.buildActivity(PageActivity.class).setup().get();
        sdk.trackViewScreen(activity);
        sdk.trackViewScreen(new PageFragment());
        Button button = new Button(activity);
        button.setText("Pay");
        sdk.setViewProperties(button, new JSONObject(Map.of("row", 1)));
        sdk.trackViewAppClick(button, new JSONObject(Map.of("amount", 2)));
        sdk.flush();
        JSONObject click = await(server, "$AppClick").getJSONObject("properties");
        JSONObject page = find(server, "$AppViewScreen").getJSONObject("properties");
        // $url and "step" come from PageActivity's IScreenAutoTracker methods, which
        // trackViewScreen reads.
        assertEquals(List.of("app://checkout", "pay"), List.of(page.get("$url"), page.get("step")));
        List<String> screens = new ArrayList<>();
        for (JSONObject record : server.records) {
            if ("$AppViewScreen".equals(record.optString("event"))) {
                screens.add(record.getJSONObject("properties").getString("$screen_name"));
            }
        }
        // The screen names are the canonical class names of the activity and fragment, in the
        // order trackViewScreen was called.
        assertEquals(List.of(PageActivity.class.getCanonicalName(), PageFragment.class.getCanonicalName()), screens);
        // $element_content is the button text, "row" comes from setViewProperties, and "amount"
        // from the click call itself, so both property sources are merged.
        assertEquals(List.of("Pay", 1, 2), List.of(click.get("$element_content"), click.get("row"), click.get("amount")));
        sdk.ignoreView(button);
        assertTrue(SAViewUtils.isViewIgnored(button));
        // ignoreView(view, false) undoes ignoreView(view), as SAViewUtils reports.
        sdk.ignoreView(button, false);
        assertFalse(SAViewUtils.isViewIgnored(button));
        // Ignoring by type covers this button without a per-view call.
        sdk.ignoreViewType(Button.class);
        assertTrue(SAViewUtils.isViewIgnored(button));
    }

    @Test
    public void location() throws Exception {
        // Each set of coordinates applies to the events tracked after it, until clearGPSLocation.
        sdk.setGPSLocation(31.2, 121.5);
        sdk.track("here");
        sdk.setGPSLocation(31.2, 121.5, "WGS84");
        sdk.track("here-wgs84");
        sdk.clearGPSLocation();
        sdk.track("nowhere");
        sdk.flush();
        JSONObject here = await(server, "here").getJSONObject("properties");
        // Degrees are sent as integers scaled by 1,000,000: 31.2 becomes 31200000, and 121.5
        // becomes 121500000.
        assertEquals(List.of(31200000, 121500000), List.of(here.get("$latitude"), here.get("$longitude")));
        assertEquals("WGS84", await(server, "here-wgs84").getJSONObject("properties").getString("$geo_coordinate_system"));
        assertFalse(await(server, "nowhere").getJSONObject("properties").has("$latitude"));
    }

    @Test
    public void otherSwitches() throws Exception {
        // Checks three builder switches from the setup: the log flag, the crash handler installed
        // as the default uncaught handler, and orientation tracking, which gives "portrait" here.
        assertTrue(SALog.isLogEnabled());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof SensorsDataExceptionHandler);
        sdk.track("turned");
        sdk.flush();
        assertEquals("portrait", await(server, "turned").getJSONObject("properties").getString("$screen_orientation"));
    }

    /**
     * Its two methods supply the $url and the custom properties that manualPageViewsAndClicks
     * expects on its page view.
     */
    public static class PageActivity extends Activity implements IScreenAutoTracker {
        @Override
        public String getPageUrl() {
            return "app://checkout";
        }

        @Override
        public JSONObject getPageCustomProperties() {
            return new JSONObject(Map.of("step", "pay"));
        }
    }

    /**
     * An empty subclass, used only as a fragment type for the ignore and enable lists and for
     * trackViewScreen.
     */
    public static class PageFragment extends Fragment {
    }
}
