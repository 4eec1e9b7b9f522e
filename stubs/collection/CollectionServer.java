// Stand-in for the analytics collection server, which can't be had here. An HTTP server on
// 127.0.0.1 that takes the SDK's batch POSTs, checks their crc, decodes them (decrypting encrypted
// ones with an RSA key pair made at start) and keeps and prints each record as one JSON line; it
// answers the SDK's remote config request with that key pair's public key.
package collection;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CollectionServer {
    /** The records received, in the order they came. */
    public final List<JSONObject> records = new CopyOnWriteArrayList<>();
    private final KeyPair keyPair;
    private final HttpServer server;

    /** Starts the server on 127.0.0.1 at the given port, 0 for a free one. */
    public CollectionServer(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL to give the SDK as its server URL; the remote config is asked for beside it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sa";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        boolean config = exchange.getRequestURI().getPath().endsWith("/config/Android.conf");
        byte[] answer = config ? remoteConfig().getBytes(UTF_8) : new byte[0];
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
        if (!config) {
            try {
                record(body);
            } catch (Exception e) {
                System.err.println("CollectionServer: batch not read: " + e);
            }
        }
    }

    private String remoteConfig() {
        try {
            JSONObject key = new JSONObject()
                    .put("public_key", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()))
                    .put("pkv", 1);
            return new JSONObject().put("v", "1").put("configs", new JSONObject().put("key", key)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void record(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
        }
        String data = form.get("data_list");
        if (!String.valueOf(data.hashCode()).equals(form.get("crc"))) {
            System.err.println("CollectionServer: crc mismatch, batch dropped");
            return;
        }
        List<JSONObject> batch = new ArrayList<>();
        if ("9".equals(form.get("gzip"))) {
            JSONArray groups = new JSONArray(data);
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(group.getString("ekey")));
                JSONArray payloads = group.getJSONArray("payloads");
                for (int j = 0; j < payloads.length(); j++) {
                    byte[] payload = Base64.getDecoder().decode(payloads.getString(j));
                    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(payload, 0, 16));
                    batch.add(new JSONObject(gunzip(aes.doFinal(payload, 16, payload.length - 16))));
                }
            }
        } else {
            JSONArray list = new JSONArray(gunzip(Base64.getDecoder().decode(data)));
            for (int i = 0; i < list.length(); i++) {
                batch.add(list.getJSONObject(i));
            }
        }
        for (JSONObject record : batch) {
            records.add(record);
            System.out.println(record);
        }
    }

    private static String gunzip(byte[] bytes) throws IOException {
        return new String(new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes(), UTF_8);
    }

    /** Runs the server on its own: the port from -Dcollection.port (0, the default, for a free one). */
    public static void main(String[] args) throws Exception {
        CollectionServer server = new CollectionServer(Integer.getInteger("collection.port", 0));
        System.out.println("CollectionServer listening: server URL " + server.url());
    }
}
