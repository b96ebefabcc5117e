package com.sylatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.sylatia.common.CommonServiceBroker;
import com.sylatia.common.GenericPersistenceManager;
import com.sylatia.sdk.model.SDKServiceBroker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsTest extends SdkTestCase {

    private List<String> acceptedEventNames(int count) {
        runMainLooperUntil(() -> backend.getAcceptedEvents().size() == count);
        List<String> names = new ArrayList<>();
        for (JsonObject event : backend.getAcceptedEvents()) {
            names.add(event.getAsJsonObject("Attributes").get("customevent").getAsString());
        }
        return names;
    }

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
        assertEquals(accessKeyId, cachedAccessKeyId());
        JsonObject attributes = backend.getAcceptedEvents().get(0).getAsJsonObject("Attributes");
        assertEquals(SDK_KEY, attributes.get("sdkkey").getAsString());
        assertEquals(PACKAGE_ID, attributes.get("triggering_game").getAsString());
    }

    @Test
    public void rejectedCredentialsAreFetchedAgain() {
        init();
        GenericPersistenceManager.getInstance().putString(CommonServiceBroker.SDK_CREDENTIALS,
                "{\"access_key_id\":\"REVOKED\",\"secret_key\":\"s\",\"session_token\":\"t\",\"id\":\"1\"}");
        SDKServiceBroker.getInstance().registerEvent(CommonServiceBroker.EVENT_OPEN);

        assertEquals(List.of(CommonServiceBroker.EVENT_OPEN), acceptedEventNames(1));
        assertNotEquals("REVOKED", cachedAccessKeyId());
    }

    @Test
    public void eventLostToTheNetworkIsSentAgainWithTheNextOne() throws Exception {
        init();
        SDKServiceBroker.getInstance().registerEvent("FIRST");
        acceptedEventNames(1);

        backend.stop();
        SDKServiceBroker.getInstance().registerEvent("SECOND");
        runMainLooperUntil(() -> ShadowLog.getLogsForTag("CommonServiceBroker").stream()
                .anyMatch(log -> log.msg.equals("PINPOINT networkFailure")));
        backend.start();
        SDKServiceBroker.getInstance().registerEvent("THIRD");

        assertEquals(List.of("FIRST", "SECOND", "THIRD"), acceptedEventNames(3));
    }

    @Test
    public void playTimeIsSentWhenTheGameStops() throws Exception {
        init();
        ActivityController<Activity> level = Robolectric.buildActivity(Activity.class).setup();
        Thread.sleep(50);
        level.pause().stop();

        assertEquals(List.of("TIMEUSAGE"), acceptedEventNames(1));
        assertTrue(backend.getAcceptedEvents().get(0).getAsJsonObject("Metrics").get("duration").getAsLong() >= 50);
    }
}
