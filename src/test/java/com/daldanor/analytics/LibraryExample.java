package com.daldanor.analytics;

import android.os.SystemClock;

import collection.CollectionServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * The library's example, run by the README's command (mvn -q test -Dtest=LibraryExample) only: what
 * a caller of the library does, against the collection stand-in started in-process on the port
 * that -Dcollection.port gives (0, the default, for a free one).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        CollectionServer server = new CollectionServer(Integer.getInteger("collection.port", 0));
        new DaldaNorSDK.Builder().setServerUrl(server.url()).build(RuntimeEnvironment.getApplication());
        DaldaNorSDK sdk = DaldaNorSDK.getInstance();
        sdk.registerCommonProperties(new ICommonProperties() {
            @Override
            public JSONObject getCommonProperties() {
                return new JSONObject(Map.of("app_channel", "example"));
            }
        });
        sdk.setUserUId("user-42");
        sdk.track("add_to_cart", new JSONObject(Map.of("item", "book", "price", 12.5)));
        sdk.trackTimerStart("read_article");
        SystemClock.sleep(500);
        sdk.trackTimerEnd("read_article");
        sdk.userSet("level", 3);
        sdk.flush();
        for (int i = 0; i < 100 && server.records.size() < 4; i++) {
            Thread.sleep(100);
        }
        server.stop();
        System.out.println("The collection stand-in received " + server.records.size() + " records:");
        for (JSONObject record : server.records) {
            System.out.println(record.getString("type") + " " + record.optString("event") + " "
                    + record.getString("distinct_id") + " " + record.getJSONObject("properties"));
        }
    }
}
