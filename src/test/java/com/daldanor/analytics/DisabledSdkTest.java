/*
 * Builds the SDK with disableSDK(true) and checks that a tracked and flushed event never reaches
 * the collection server.
 */
package com.daldanor.analytics;

import static org.junit.Assert.assertEquals;

import collection.CollectionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DisabledSdkTest {

    @Test
    public void disabledSdkSendsNothing() throws Exception {
        CollectionServer server = new CollectionServer(0);
        // A pend size of 1 would otherwise send at once, so an empty list after 1.5 s shows that
        // disabling the SDK stops the send.
        new DaldaNorSDK.Builder().setServerUrl(server.url()).setFlushPendSize(1).disableSDK(true)
                .build(RuntimeEnvironment.getApplication());
        DaldaNorSDK.getInstance().track("hidden");
        DaldaNorSDK.getInstance().flush();
        Thread.sleep(1500);
        assertEquals(List.of(), server.records);
    }
}
