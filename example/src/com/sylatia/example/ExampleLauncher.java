/*
 * Runs the example game in one process and prints what it sees. main hands the SDK key and theme
 * to a JUnit run of Game through system properties. Game starts a local backend, points the SDK's
 * CUSTOM environment at it and launches ExampleGameActivity. It then waits for pluginReady and
 * reports SDK state and the purchase dialog, pressing its act button when it shows. Last it stops
 * the game and lists the analytics events the backend accepted.
 */
package com.sylatia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sylatia.common.GenericPersistenceManager;
import com.sylatia.sdk.R;
import com.sylatia.sdk.Sylatia;
import com.sylatia.stubs.BackendStandIn;
import com.sylatia.stubs.MasterAppUserProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the example game under Robolectric, the Android host here, against the stand-ins in
 * stubs/, and prints what the game sees. Arguments: [sdk key] [theme index].
 */
public class ExampleLauncher {

    /**
     * The SDK logs every request's body; the example prints its own summary instead.
     */
    private static final Logger OKHTTP_LOG = Logger.getLogger("okhttp3.OkHttpClient");

    public static void main(String[] args) {
        // System properties carry the arguments because JUnitCore builds Game itself and cannot
        // pass it values; with no arguments the key is ExampleGameActivity.SDK_KEY and the theme
        // is "0".
        System.setProperty("example.sdkKey", args.length > 0 ? args[0] : ExampleGameActivity.SDK_KEY);
        System.setProperty("example.theme", args.length > 1 ? args[1] : "0");
        OKHTTP_LOG.setLevel(Level.WARNING);
        // Game runs under its own @RunWith runner, and each failure's stack trace is printed
        // before the exit code is chosen.
        Result result = JUnitCore.runClasses(Game.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The process exits with 0 only when every test in Game passed, and with 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Game {

        @Test
        public void play() throws Exception {
            BackendStandIn backend = new BackendStandIn().start();
            Context app = RuntimeEnvironment.getApplication();
            // the setting that points the SDK's CUSTOM environment at the stand-in on this machine
            GenericPersistenceManager.getInstance().initInstance(app);
            // The base URL must be stored before the activity is built: Sylatia.init runs in
            // onCreate, and CommonNetworkBroker reads this key at each request.
            GenericPersistenceManager.getInstance().putString(GenericPersistenceManager.KEY_ENVIRONMENT, backend.getBaseUrl());
            MasterAppUserProvider.install();
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");

            // Integer.parseInt throws on a non-numeric theme argument, which fails the run before
            // the game starts.
            Intent intent = new Intent(app, ExampleGameActivity.class)
                    .putExtra(ExampleGameActivity.EXTRA_SDK_KEY, System.getProperty("example.sdkKey"))
                    .putExtra(ExampleGameActivity.EXTRA_THEME, Integer.parseInt(System.getProperty("example.theme")));
            // setup() drives create, start and resume, so Sylatia.init and the visibility
            // callbacks run inside this call.
            ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class, intent).setup();
            // pluginReady is delivered on the main looper, so the looper must be pumped while the
            // status request completes.
            runMainLooperUntil(() -> game.get().ready);
            // Advances the looper clock by 3 seconds so the once-a-second pluginStateChanged calls
            // run; the count printed below comes from this window.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

            System.out.println("backend stand-in:        " + backend.getBaseUrl());
            System.out.println("sdk key:                 " + System.getProperty("example.sdkKey"));
            System.out.println("pluginReady:             " + game.get().ready);
            System.out.println("pluginStateChanged:      " + game.get().stateChanges + " calls in 3 s");
            System.out.println("hasActiveSubscription:   " + Sylatia.hasActiveSubscription());
            System.out.println("isInGameTrial:           " + Sylatia.isInGameTrial());
            System.out.println("inGameTrialAllowed:      " + Sylatia.inGameTrialAllowed());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog is null when no dialog was ever shown.
            boolean showing = dialog != null && dialog.isShowing();
            System.out.println("purchase dialog showing: " + showing);
            if (showing) {
                System.out.println("  title:                 " + text(dialog, R.id.purchase_title_tv));
                System.out.println("  act button:            " + text(dialog, R.id.act_btn));
                System.out.println("  benefits:              " + text(dialog, R.id.benefits_tv));
                // the player starts the trial
                dialog.findViewById(R.id.act_btn).performClick();
                // Runs the work the click posted, so the success text read next is already set.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("act button pressed:      " + text(dialog, R.id.success_trial_benefits_tv));
                System.out.println("isInGameTrial:           " + Sylatia.isInGameTrial());
            }

            // the player leaves the game: its play time is sent
            game.pause().stop();
            // One event is expected for the play time, plus one when the trial was started; with
            // the dialog showing the wait is for 2 events.
            runMainLooperUntil(() -> backend.getAcceptedEvents().size() >= 1 + (showing ? 1 : 0));
            List<JsonObject> events = backend.getAcceptedEvents();
            System.out.println("events at the Pinpoint stand-in: " + events.size());
            for (JsonObject event : events) {
                // Each line is the event's customevent attribute, followed by its Metrics object
                // when it has one, such as the play time's duration.
                System.out.println("  " + event.getAsJsonObject("Attributes").get("customevent").getAsString()
                        + (event.has("Metrics") ? " " + event.getAsJsonObject("Metrics") : ""));
            }
            backend.stop();
        }

        /**
         * Throws if the dialog has no view with this id, or if that view is not a TextView.
         */
        private static String text(Dialog dialog, int id) {
            return ((TextView) dialog.findViewById(id)).getText().toString();
        }

        /**
         * Polls the condition, idling the main looper and sleeping 20 ms between checks, for at
         * most 20 seconds. It returns quietly on timeout, so the caller then prints or reads the
         * unmet state.
         */
        private static void runMainLooperUntil(BooleanSupplier condition) throws InterruptedException {
            long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
            while (!condition.getAsBoolean() && System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
    }
}
