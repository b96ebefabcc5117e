/*
 * Checks the SDK's analytics path against the backend from SdkTestCase. Events registered through
 * SDKServiceBroker must reach the backend's Pinpoint endpoint with the SDK key and triggering
 * package as attributes. The credentials they use are cached in GenericPersistenceManager. The
 * tests cover reuse of cached credentials, refetching revoked ones, resending an event lost to the
 * network with the next one, dropping a refused event and the play-time event. Each test calls
 * init() first and waits by pumping the main looper.
 */
package com.sylatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.sylatia.common.CommonServiceBroker;
import com.sylatia.common.GenericPersistenceManager;
import com.sylatia.sdk.model.SDKServiceBroker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalyticsTest extends SdkTestCase {

    /**
     * Waits for exactly count accepted events, not at least count, then returns their customevent
     * names in arrival order.
     */
    private List<String> acceptedEventNames(int count) {
        runMainLooperUntil(() -> backend.getAcceptedEvents().size() == count);
        List<String> names = new ArrayList<>();
        for (JsonObject event : backend.getAcceptedEvents()) {
            names.add(event.getAsJsonObject("Attributes").get("customevent").getAsString());
        }
        return names;
    }

    /**
     * Reads the access key id from the credentials cached under SDK_CREDENTIALS; a changed id
     * shows that credentials were fetched again.
     */
    private static String cachedAccessKeyId() {
        CommonServiceBroker.SDKCredentialsInfo credentials = GenericPersistenceManager.getInstance()
                .get(CommonServiceBroker.SDK_CREDENTIALS, CommonServiceBroker.SDKCredentialsInfo.class);
        return credentials.getAccessKeyId();
    }

    @Test
    public void eventsAreSignedWithCachedCredentials() {
        init();
        SDKServiceBroker.getInstance().registerEvent(CommonServiceBroker.EVENT_OPEN);
        assertEquals(List.of(CommonServiceBroker.EVENT_OPEN), acceptedEventNames(1));
        String accessKeyId = cachedAccessKeyId();

        SDKServiceBroker.getInstance().registerEvent(CommonServiceBroker.EVENT_SUBSCRIBE_FROM_GAME);
        assertEquals(CommonServiceBroker.EVENT_SUBSCRIBE_FROM_GAME, acceptedEventNames(2).get(1));
        // An unchanged key id after the second event means the cached credentials were reused
        // rather than fetched again for each event.
        assertEquals(accessKeyId, cachedAccessKeyId());
        JsonObject attributes = backend.getAcceptedEvents().get(0).getAsJsonObject("Attributes");
        assertEquals(SDK_KEY, attributes.get("sdkkey").getAsString());
        assertEquals(PACKAGE_ID, attributes.get("triggering_game").getAsString());
    }

    @Test
    public void rejectedCredentialsAreFetchedAgain() {
        init();
        // The cache now holds REVOKED_CREDENTIALS, whose key id is "REVOKED". The event must still
        // arrive once, and the cache must end up holding a different key.
        GenericPersistenceManager.getInstance().putString(CommonServiceBroker.SDK_CREDENTIALS, REVOKED_CREDENTIALS);
        SDKServiceBroker.getInstance().registerEvent(CommonServiceBroker.EVENT_OPEN);

        assertEquals(List.of(CommonServiceBroker.EVENT_OPEN), acceptedEventNames(1));
        assertNotEquals("REVOKED", cachedAccessKeyId());
    }

    private static long logCount(String tag, String messageStart) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.startsWith(messageStart)).count();
    }

    @Test
    public void eventLostToTheNetworkIsSentAgainWithTheNextOne() throws Exception {
        init();
        // the credentials' fetch fails first, then, with credentials cached, the send itself
        backend.stop();
        SDKServiceBroker.getInstance().registerEvent("FIRST");
        // Waits for the first log line starting FAILURE under the DEBUG::: tag, the failed
        // credentials fetch; FIRST must still arrive, and before SECOND.
        runMainLooperUntil(() -> logCount("DEBUG:::", "FAILURE") == 1);
        backend.start();
        SDKServiceBroker.getInstance().registerEvent("SECOND");
        assertEquals(List.of("FIRST", "SECOND"), acceptedEventNames(2));
        // Waits until both sends have logged under CommonServiceBroker, so neither is still
        // running when the backend stops again.
        runMainLooperUntil(() -> logCount("CommonServiceBroker", "PINPOINT:") == 2);

        backend.stop();
        SDKServiceBroker.getInstance().registerEvent("THIRD");
        // With credentials now cached, this failure is the Pinpoint send's networkFailure; THIRD
        // must then arrive before FOURTH.
        runMainLooperUntil(() -> logCount("CommonServiceBroker", "PINPOINT networkFailure") == 1);
        backend.start();
        SDKServiceBroker.getInstance().registerEvent("FOURTH");

        assertEquals(List.of("FIRST", "SECOND", "THIRD", "FOURTH"), acceptedEventNames(4));
    }

    @Test
    public void eventRefusedWithFreshCredentialsIsGivenUpForTheNextOne() throws Exception {
        // a backend whose Pinpoint answers an event named after a status code with that status;
        // every other request gets credentials
        List<String> accepted = new CopyOnWriteArrayList<>();
        // Binding port 0 on the loopback address lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Matcher name = Pattern.compile("\"customevent\":\"(\\w+)\"")
                    .matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Only the first customevent in a body counts. A body without one, such as a
            // credentials request, gets "", status 200 and the credentials.
            String event = name.find() ? name.group(1) : "";
            int status = 200;
            if (event.matches("\\d+")) {
                status = Integer.parseInt(event);
            } else if (!event.isEmpty()) {
                accepted.add(event);
            }
            // Every response carries this credentials body, refusals included.
            byte[] credentials = "{\"access_key_id\":\"K\",\"secret_key\":\"S\",\"session_token\":\"T\",\"id\":\"1\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, credentials.length);
            exchange.getResponseBody().write(credentials);
            exchange.close();
        });
        server.start();
        init();
        // Set after init(), because CommonNetworkBroker reads the base URL at each request and
        // every later request must go to this server.
        GenericPersistenceManager.getInstance().putString(GenericPersistenceManager.KEY_ENVIRONMENT,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            // 403 is refused as an auth failure and 400 as a plain failure. Numeric names are
            // never added to accepted, so only NEXT can land there.
            for (String event : List.of("403", "400", "NEXT")) {
                SDKServiceBroker.getInstance().registerEvent(event);
            }
            runMainLooperUntil(() -> accepted.size() == 1);
            assertEquals(List.of("NEXT"), accepted);
        } finally {
            // stop(0) frees the port at once, even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void playTimeIsSentWhenTheGameStops() throws Exception {
        init();
        ActivityController<Activity> level = Robolectric.buildActivity(Activity.class).setup();
        // The level stays started for at least 50 ms. Stopping it leaves no started activity, and
        // the TIMEUSAGE duration, in milliseconds, must be 50 or more.
        Thread.sleep(50);
        level.pause().stop();

        assertEquals(List.of("TIMEUSAGE"), acceptedEventNames(1));
        assertTrue(backend.getAcceptedEvents().get(0).getAsJsonObject("Metrics").get("duration").getAsLong() >= 50);
    }
}
