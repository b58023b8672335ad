/*
 * Stand-in for the rides.example backend, which can't be had here: an HTTPS server on port 443
 * answering POST /api/native/driver-location as the app expects. It issues sessions, checks the
 * bearer token and the fix, and keeps each fix it takes, with its token, for the caller to read.
 */
package example.rides;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class RidesBackend implements AutoCloseable {
    /** A fix less accurate than this is taken but not counted as verified. */
    private static final double VERIFIED_ACCURACY_M = 50;
    private final Map<String, String> ownerOfToken = new ConcurrentHashMap<>();
    private final Map<String, Long> expiryOfToken = new ConcurrentHashMap<>();
    private final Map<String, String> newestTokenOfOwner = new ConcurrentHashMap<>();
    private final Set<String> blockedOwners = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    /** The fixes taken, each with the token that sent it. */
    public final List<JSONObject> fixes = new CopyOnWriteArrayList<>();

    /** Serves with the key in this PKCS12 key store. */
    public RidesBackend(String keyStore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/native/driver-location", exchange -> {
            exchange.sendResponseHeaders(answer(exchange), -1);
            exchange.close();
        });
        server.start();
    }

    /** Issues a session for the owner until the expiry; it replaces the owner's earlier session. */
    public String issue(String owner, long expiresAtMs) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        byte[] signature = new byte[32];
        random.nextBytes(signature);
        String token = base64.encodeToString("{\"typ\":\"session\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + base64.encodeToString(JSONObject.quote(owner).getBytes(StandardCharsets.UTF_8)) + "."
            + base64.encodeToString(signature);
        ownerOfToken.put(token, owner);
        expiryOfToken.put(token, expiresAtMs);
        newestTokenOfOwner.put(owner, token);
        return token;
    }

    public void block(String owner) { blockedOwners.add(owner); }

    private int answer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        String owner = ownerOfToken.get(token);
        if (!"POST".equals(exchange.getRequestMethod())) return 405;
        if (owner == null || expiryOfToken.get(token) <= System.currentTimeMillis()) return 401;
        if (!token.equals(newestTokenOfOwner.get(owner))) return 409;
        if (blockedOwners.contains(owner)) return 403;
        try {
            JSONObject fix = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            double lat = fix.getDouble("lat");
            double lng = fix.getDouble("lng");
            double accuracy = fix.getDouble("accuracyM");
            fix.getLong("sampledAtMs");
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180 || !(accuracy > 0)) return 422;
            fixes.add(fix.put("token", token));
            return accuracy > VERIFIED_ACCURACY_M ? 202 : 200;
        } catch (Exception unreadable) {
            return 400;
        }
    }

    @Override public void close() { server.stop(0); }
}
