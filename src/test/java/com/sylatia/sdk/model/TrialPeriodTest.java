/*
 * Unit tests for TrialPeriod. They cover expiry and the formatted time left, and how init combines
 * a configured duration with a period stored under ENDING_TRIAL_TIME. The store helper writes the
 * JSON that init reads back. Persistence is initialised before each test so that init can read it.
 */
package com.sylatia.sdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sylatia.common.GenericPersistenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrialPeriodTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        GenericPersistenceManager.getInstance().initInstance(context);
    }

    /**
     * Writes the raw JSON straight into persistence, as if an earlier run had saved this period.
     */
    private static void store(String trialPeriodJson) {
        GenericPersistenceManager.getInstance().putString(SDKServiceBroker.ENDING_TRIAL_TIME, trialPeriodJson);
    }

    @Test
    public void expiryFollowsTheStoredEndTime() {
        // With nothing stored, neither a NO_GAME_TRIAL nor a one-day trial counts as expired.
        TrialPeriod.init(TrialPeriod.NO_GAME_TRIAL);
        assertFalse(TrialPeriod.getInstance().hasExpired());

        TrialPeriod.init(TrialPeriod.ONE_DAY_GAME_TRIAL);
        assertFalse(TrialPeriod.getInstance().hasExpired());

        // a stored period without a duration takes the configured one and keeps its end time
        store("{\"startTime\":0,\"endTime\":1000,\"trialActivated\":true,\"duration\":-2}");
        TrialPeriod.init(TrialPeriod.ONE_DAY_GAME_TRIAL);
        assertTrue(TrialPeriod.getInstance().isTrialActivated());
        // An end time of 1000 ms after the epoch is long past.
        assertTrue(TrialPeriod.getInstance().hasExpired());
    }

    @Test
    public void timeLeftShowsTheLargestUnitRoundedUpUnlessTruncated() {
        // Thirty-six hours is 1.5 days, shown truncated as 1 day and rounded up as 2 days.
        TrialPeriod.init(36 * TrialPeriod.ONE_HOUR_GAME_TRIAL);
        assertEquals("1 day", TrialPeriod.getInstance().getTimeLeftFormatted(context, true));
        assertEquals("2 days", TrialPeriod.getInstance().getTimeLeftFormatted(context, false));

        // Ninety minutes is 1.5 hours, giving 1 hour truncated and 2 hours rounded up.
        TrialPeriod.init(90 * TrialPeriod.ONE_MINUTE_GAME_TRIAL);
        assertEquals("1 hour", TrialPeriod.getInstance().getTimeLeftFormatted(context, true));
        assertEquals("2 hours", TrialPeriod.getInstance().getTimeLeftFormatted(context, false));

        // an activated period past its end has no time left
        store("{\"startTime\":0,\"endTime\":1000,\"trialActivated\":true,\"duration\":60000}");
        TrialPeriod.init(TrialPeriod.ONE_MINUTE_GAME_TRIAL);
        // With no time left, truncation gives 0 minutes, while rounding up still shows 1 minute.
        assertEquals("0 minutes", TrialPeriod.getInstance().getTimeLeftFormatted(context, true));
        assertEquals("1 minute", TrialPeriod.getInstance().getTimeLeftFormatted(context, false));
    }
}
