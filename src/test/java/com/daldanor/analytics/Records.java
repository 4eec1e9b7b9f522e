package com.daldanor.analytics;

import collection.CollectionServer;

import org.json.JSONObject;

public final class Records {

    /** The first record with that event, or type where it has no event. */
    public static JSONObject find(CollectionServer server, String name) {
        for (JSONObject record : server.records) {
            if (name.equals(record.optString("event", record.optString("type")))) {
                return record;
            }
        }
        return null;
    }

    /** Waits up to ten seconds for that record. */
    public static JSONObject await(CollectionServer server, String name) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            JSONObject record = find(server, name);
            if (record != null) {
                return record;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(name + " not received");
    }
}
