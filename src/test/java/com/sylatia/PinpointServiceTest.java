/*
 * Registers a push token through PinpointService against the local backend and inspects the
 * endpoint JSON the backend accepted. It also checks that failures surface through the returned
 * Future. The helper fixes the token, attributes, metrics and empty Location and User, so tests
 * differ only in the Demographic and in the backend's state.
 */
package com.sylatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.sylatia.common.CommonServiceBroker;
import com.sylatia.common.GenericPersistenceManager;
import com.sylatia.common.pinpoint.Demographic;
import com.sylatia.common.pinpoint.User;
import com.sylatia.common.retrofit.pinpoint.PinpointApiClient;
import com.sylatia.common.retrofit.pinpoint.PinpointService;
import com.sylatia.common.retrofit.pinpoint.model.Location;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PinpointServiceTest extends SdkTestCase {

    /**
     * Sends token push-token-1 with attribute level = [3] and metric score = 10; the Future yields
     * the response status as a string.
     */
    private static Future<String> registerPushToken(Demographic demographic) {
        return PinpointService.getInstance().registerPushToken("push-token-1", demographic,
                Map.of("level", List.of("3")), Map.of("score", "10"), new Location(), new User(), SDK_KEY);
    }

    @Test
    public void pushTokenUpdatesTheSignedEndpoint() throws Exception {
        Demographic demographic = new Demographic();
        demographic.setPlatform("Android");
        // The wait is capped at 10 seconds; a registration that never finishes fails with a
        // TimeoutException.
        String status = registerPushToken(demographic).get(10, TimeUnit.SECONDS);

        assertEquals("202", status);
        JsonObject endpoint = backend.getAcceptedEndpoints().get(0);
        assertEquals("push-token-1", endpoint.get("Address").getAsString());
        // The test supplies neither the channel type nor the opt-out value, so GCM and NONE come
        // from the service itself.
        assertEquals("GCM", endpoint.get("ChannelType").getAsString());
        assertEquals("NONE", endpoint.get("OptOut").getAsString());
        assertEquals("Android", endpoint.getAsJsonObject("Demographic").get("Platform").getAsString());
        assertEquals("3", endpoint.getAsJsonObject("Attributes").getAsJsonArray("level").get(0).getAsString());

        // a client built without credentials signs with the ones persisted
        Request request = new Request.Builder().url(backend.getBaseUrl() + "endpoints")
                .put(RequestBody.create(MediaType.get("application/json"), "{\"Item\":[]}")).build();
        assertEquals(202, new PinpointApiClient().getHttpClient().newCall(request).execute().code());
    }

    @Test
    public void failedRegistrationCompletesExceptionally() throws Exception {
        // With the backend down no credentials can be obtained, so the Future completes
        // exceptionally and get wraps the cause in an ExecutionException.
        backend.stop();
        Future<String> noCredentials = registerPushToken(new Demographic());
        assertThrows(ExecutionException.class, () -> noCredentials.get(10, TimeUnit.SECONDS));

        backend.start();
        // Stored credentials the backend refuses make the registration fail even though the
        // backend is up again.
        GenericPersistenceManager.getInstance().putString(CommonServiceBroker.SDK_CREDENTIALS, REVOKED_CREDENTIALS);
        Future<String> refused = registerPushToken(new Demographic());
        assertThrows(ExecutionException.class, () -> refused.get(10, TimeUnit.SECONDS));
        // Neither failed attempt left an endpoint behind.
        assertTrue(backend.getAcceptedEndpoints().isEmpty());
    }
}
