/*
 * Checks encrypted sending from start to finish, and the policy's string form of the secret key.
 * In the first test, the SDK fetches the server's public key once an activity comes up, then saves
 * it through the policy, and the server decrypts the batch. The other two tests call the policy's
 * saveSecretKey and loadSecretKey directly, with no SDK.
 */
package com.daldanor.analytics;

import static com.daldanor.analytics.Records.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import collection.CollectionServer;
import com.garbetec.wlyd_flutter_template.MainActivity;
import com.sensorsdata.analytics.android.sdk.encrypt.SecreteKey;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EncryptTest {

    /** Keeps the key config in memory, as an app would in its own storage. */
    static class Policy extends IEncryptPolicy {
        /**
         * Null until the SDK or a test saves a config, and the first test's wait loop relies on
         * that.
         */
        String config;

        @Override
        public void saveSecretKeyConfig(String config) {
            this.config = config;
        }

        @Override
        public String loadSecretKeyConfig() {
            return config;
        }
    }

    @Test
    public void eventsGoOutEncryptedWithTheServersKey() throws Exception {
        CollectionServer server = new CollectionServer(0);
        Policy policy = new Policy();
        new DaldaNorSDK.Builder().setServerUrl(server.url()).enableEncrypt(true).setEncryptPolicy(policy)
                .build(RuntimeEnvironment.getApplication());
        // The SDK asks the server for its key when the app comes to the foreground.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the main looper's pending tasks and waits 100 ms per pass, up to 100 passes, until
        // the policy holds a saved key config.
        for (int i = 0; i < 100 && policy.config == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        DaldaNorSDK.getInstance().track("paid", new JSONObject(Map.of("amount", 9)));
        DaldaNorSDK.getInstance().flush();
        // The server decodes the batch with its private key, so the plain "amount" value coming
        // back shows the encryption round-trips.
        assertEquals(9, await(server, "paid").getJSONObject("properties").getInt("amount"));
        server.stop();
        JSONObject saved = new JSONObject(policy.config);
        // The saved config is JSON with version 1, AES and RSA, plus a non-empty key.
        assertEquals(List.of(1, "AES", "RSA"), List.of(saved.get("version"),
                saved.get("symmetricEncryptType"), saved.get("asymmetricEncryptType")));
        assertFalse(saved.getString("key").isEmpty());
    }

    @Test
    public void policyLoadsBackTheKeyItSavedAndSavesNoNullKey() {
        Policy policy = new Policy();
        policy.saveSecretKey(new SecreteKey("k", 2, "AES", "RSA"));
        SecreteKey key = policy.loadSecretKey();
        assertEquals(List.of("k", 2, "AES", "RSA"),
                List.of(key.key, key.version, key.symmetricEncryptType, key.asymmetricEncryptType));
        String config = policy.config;
        // Saving null must leave the earlier config in place: assertSame checks it is the very
        // same string object.
        policy.saveSecretKey(null);
        assertSame(config, policy.config);
    }

    @Test
    public void policyLoadsNoKeyFromAnEmptyMalformedOrIncompleteConfig() {
        Policy policy = new Policy();
        // The cases are no config, an empty string, cut-off JSON, and JSON missing
        // asymmetricEncryptType. Each must load as null, and the failing config is used as the
        // assertion message.
        for (String config : new String[] {null, "", "{\"key\":", "{\"key\":\"k\",\"version\":1,\"symmetricEncryptType\":\"AES\"}"}) {
            policy.config = config;
            assertNull(config, policy.loadSecretKey());
        }
    }
}
