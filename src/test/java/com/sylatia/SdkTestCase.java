/*
 * Robolectric base class for SDK tests, which also acts as the PluginCallback the SDK reports to.
 * Before each test it clears the singletons through reflection and starts the local backend. It
 * then stores the backend's URL as the environment, installs a master app with no user, sets the
 * network country and builds a started Activity as the game. After each test it cancels the
 * broker's tick timer and stops the backend. init and show wrap the SDK calls and run the main
 * looper until their results are visible.
 */
package com.sylatia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.sylatia.common.CommonNetworkBroker;
import com.sylatia.common.GenericPersistenceManager;
import com.sylatia.common.retrofit.pinpoint.PinpointService;
import com.sylatia.sdk.PluginCallback;
import com.sylatia.sdk.R;
import com.sylatia.sdk.Sylatia;
import com.sylatia.sdk.model.SDKServiceBroker;
import com.sylatia.sdk.model.TrialPeriod;
import com.sylatia.stubs.BackendStandIn;
import com.sylatia.stubs.MasterAppUserProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * A game against the stand-ins: the SDK's singletons start afresh, the CUSTOM environment points
 * at the backend stand-in, and the master app has no user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase implements PluginCallback {

    protected static final String PACKAGE_ID = "com.sylatia.example.game";
    protected static final String SDK_KEY = "EXAMPLE-GAME-SDK-KEY";
    /**
     * WEEK and DAY are Sylatia's own constants, so tests use the same values the SDK compares
     * against.
     */
    protected static final long WEEK = Sylatia.ONE_WEEK_GAME_TRIAL;
    protected static final long DAY = Sylatia.BENEFIT_NOTIFICATION_FREQUENCY_EVERY_DAY;
    /**
     * Unexpired credentials in the persisted form that the stand-in never issued, so it refuses them.
     */
    protected static final String REVOKED_CREDENTIALS = "{\"access_key_id\":\"REVOKED\",\"secret_key\":\"s\","
            + "\"session_token\":\"t\",\"expiry\":\"2100-01-01T00:00:00Z\",\"id\":\"1\"}";

    protected BackendStandIn backend;
    protected MasterAppUserProvider masterApp;
    protected Application app;
    protected Activity game;
    /**
     * Counts pluginReady calls; init waits for this count to rise.
     */
    protected int ready;
    protected int stateChanges;

    @Before
    public void startGame() throws Exception {
        // Runs first so singletons from an earlier test cannot leak into this one.
        restartProcess();
        backend = new BackendStandIn().start();
        app = RuntimeEnvironment.getApplication();
        // Persistence must be initialised before the environment URL below can be stored.
        GenericPersistenceManager.getInstance().initInstance(app);
        // The CUSTOM environment chosen at the end of this method is expected to use this stored
        // base URL.
        GenericPersistenceManager.getInstance().putString(GenericPersistenceManager.KEY_ENVIRONMENT, backend.getBaseUrl());
        masterApp = MasterAppUserProvider.install();
        // Sets the network country to de for every test.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
        // setup() takes the activity through create, start and resume, so the SDK gets a live game
        // activity.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Sylatia.setEnvironment("CUSTOM");
    }

    @After
    public void stopGame() throws Exception {
        // The tick timer is a private field of the broker; cancelling it keeps its ticks from
        // running into the next test.
        Timer tickTimer = (Timer) field(SDKServiceBroker.class, "tickTimer").get(SDKServiceBroker.getInstance());
        if (tickTimer != null) {
            tickTimer.cancel();
        }
        backend.stop();
    }

    /**
     * Sylatia.init as the game calls it, then the main looper until pluginReady.
     */
    protected void init(String sdkKey, long trialDuration, long reminderInterval) {
        // Comparing against the count taken before the call means a second init in the same test
        // waits for its own pluginReady.
        int readyBefore = ready;
        Sylatia.init(app, game, trialDuration, reminderInterval, "1.0", sdkKey, PACKAGE_ID, this);
        runMainLooperUntil(() -> ready > readyBefore);
    }

    protected void init() {
        init(SDK_KEY, WEEK, DAY);
    }

    /**
     * Sylatia.showPurchaseDialog as the game calls it; the latest dialog, or null when none was
     * shown.
     */
    protected Dialog show(int themeIndex) {
        Sylatia.showPurchaseDialog(game, "Word Quest", PACKAGE_ID, SDK_KEY, themeIndex);
        // Idling runs the main-thread work that builds and shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the main looper until Glide has put a drawable in the carousel's first page, and
     * returns it.
     */
    protected static Drawable firstCarouselImage(Dialog dialog) {
        RecyclerView carousel = dialog.findViewById(R.id.game_image_rc);
        runMainLooperUntil(() -> {
            // Each round moves looper time 20 ms forward, so delayed main-thread work, such as the
            // image load, can complete.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return carousel.getChildCount() > 0 && ((ImageView) carousel.getChildAt(0)).getDrawable() != null;
        });
        return ((ImageView) carousel.getChildAt(0)).getDrawable();
    }

    /**
     * Forgets the SDK's singletons, as a new process would; stored values stay.
     */
    protected static void restartProcess() throws Exception {
        // Setting the static instances to null makes the next getInstance build a fresh object,
        // while SharedPreferences contents stay; mIsActive goes back to true.
        field(SDKServiceBroker.class, "INSTANCE").set(null, null);
        field(SDKServiceBroker.class, "mIsActive").set(null, true);
        field(TrialPeriod.class, "instance").set(null, null);
        field(GenericPersistenceManager.class, "INSTANCE").set(null, null);
        field(CommonNetworkBroker.class, "INSTANCE").set(null, null);
        field(PinpointService.class, "pinpointService").set(null, null);
        field(Sylatia.class, "sDialog").set(null, null);
    }

    protected static void runMainLooperUntil(BooleanSupplier condition) {
        // Allows 15 seconds of wall time, which is needed because network work runs on background
        // threads.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives background threads time to post their results to the main
                // looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checks once more after the loop, so a timeout fails with the message timed out.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Makes private fields readable and writable, for both the singleton reset and the test
     * inspections.
     */
    protected static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Override
    public void pluginReady() {
        ready++;
    }

    @Override
    public void pluginStateChanged() {
        stateChanges++;
    }
}
