/*
 * Tests Sylatia's public entry points. It covers init fetching and caching the backend data, and
 * choosing the environment before init. It also checks that a subscription depends on the master
 * app user's access, and that the trial state outlives a simulated restart. The helper waits on
 * persisted icons and game images and on the in-memory price info, the signs that init's fetches
 * have landed.
 */
package com.sylatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sylatia.common.CommonNetworkBroker;
import com.sylatia.common.Environment;
import com.sylatia.common.GenericPersistenceManager;
import com.sylatia.common.retrofit.pinpoint.PinpointService;
import com.sylatia.sdk.Sylatia;
import com.sylatia.sdk.model.SDKServiceBroker;
import com.sylatia.sdk.model.TrialPeriod;

import org.junit.Test;

import java.time.Duration;

public class SylatiaTest extends SdkTestCase {

    /**
     * Both lists count as cached only once they are stored as strings in persistence.
     */
    private static void runMainLooperUntilTheBackendDataIsCached() {
        runMainLooperUntil(() -> GenericPersistenceManager.getInstance().getString(SDKServiceBroker.APP_ICONS, null) != null
                && GenericPersistenceManager.getInstance().getString(SDKServiceBroker.GAME_IMAGE_LIST, null) != null
                && SDKServiceBroker.getInstance().getShazingInfo() != null);
    }

    @Test
    public void initFetchesAndCachesTheBackendDataThenTicks() {
        init();
        SDKServiceBroker broker = SDKServiceBroker.getInstance();
        runMainLooperUntilTheBackendDataIsCached();

        // Init reported ready exactly once.
        assertEquals(1, ready);
        assertTrue(broker.isProjectActive());
        assertEquals("4,99 €", broker.getShazingInfo().getPrice());
        // Three icons come from the backend, against six placeholders when it cannot be reached.
        assertEquals(3, broker.getAppIcons().size());
        assertEquals(backend.getBaseUrl() + "images/game-1.png", broker.getGameImageList().get(0).getGameImageUrl());
        // Three seconds of looper time must bring the pluginStateChanged total, counting any calls
        // made during init, to exactly three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3, stateChanges);
    }

    @Test
    public void environmentChosenBeforeInitSetsTheBaseUrls() {
        // Chosen before init, this replaces the CUSTOM environment set in startGame.
        Sylatia.setEnvironment("TEST");
        init();

        // The persisted environment becomes the TEST constant, replacing the local backend's URL.
        assertEquals(CommonNetworkBroker.ENV_TEST,
                GenericPersistenceManager.getInstance().getString(GenericPersistenceManager.KEY_ENVIRONMENT, null));
        assertEquals(Environment.TEST, CommonNetworkBroker.getInstance().getEnvironment());
        assertTrue(PinpointService.getInstance().getPinpointBaseUrl().contains("TEST_PINPOINT_APP_ID"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownEnvironmentNameIsRefused() {
        // Only recognised environment names are accepted; any other throws.
        Sylatia.setEnvironment("STAGING");
    }

    @Test
    public void subscriptionNeedsAMasterAppUserWithAccess() {
        init();
        // The master app starts with no user, so there is no subscription.
        assertFalse(Sylatia.hasActiveSubscription());
        masterApp.setUser("user-1", "family-1", false);
        assertFalse(Sylatia.hasActiveSubscription());
        masterApp.setUser("user-1", "family-1", true);
        assertTrue(Sylatia.hasActiveSubscription());
        assertEquals("family-1", SDKServiceBroker.getInstance().getFamilyId());
    }

    @Test
    public void trialStatusIsKeptAcrossRestarts() throws Exception {
        init();
        assertFalse(Sylatia.isInGameTrial());
        assertFalse(Sylatia.isInGameTrialExpired());
        assertTrue(Sylatia.inGameTrialAllowed());
        // Activating the trial here is what the restart must preserve.
        SDKServiceBroker.getInstance().setTrialPeriod(TrialPeriod.getInstance());
        // the first run's fetches land before its process ends
        runMainLooperUntilTheBackendDataIsCached();

        // The restart clears the singletons, but the persisted trial remains.
        restartProcess();
        // CUSTOM is chosen again, as in startGame, so the second init still talks to the local
        // backend.
        Sylatia.setEnvironment("CUSTOM");
        // The second run is configured with no trial, yet the stored, activated trial still counts
        // as running and cannot be offered again.
        init(SDK_KEY, Sylatia.NO_GAME_TRIAL, DAY);
        assertTrue(Sylatia.isInGameTrial());
        assertFalse(Sylatia.inGameTrialAllowed());
    }
}
