/*
 * Checks how the SDK sends the player on to the master app package: through the store page and a
 * monitor service when the app is missing, or straight into its launcher activity once it is
 * installed. installMasterApp registers that package's launcher activity with Robolectric's
 * package manager. Each test reads the activities and services the application started, in the
 * order they were started. The last test runs the monitor on its own thread so it can move the
 * clock past the monitor's deadline from the test thread.
 */
package com.sylatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.sylatia.sdk.MasterAppMonitorService;
import com.sylatia.sdk.R;
import com.sylatia.sdk.model.SDKServiceBroker;
import com.sylatia.sdk.model.TrialPeriod;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.time.Duration;

public class MasterAppTest extends SdkTestCase {

    /**
     * The package whose store page, launcher entry and launch intents every test here checks.
     */
    private static final String MASTER_APP = "com.multiscription.app";

    /**
     * Until this runs, the package manager resolves no activity for the master app, so the SDK has
     * to treat it as not installed.
     */
    private void installMasterApp() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = MASTER_APP;
        launcher.activityInfo.name = MASTER_APP + ".MainActivity";
        // The intent is ACTION_MAIN with CATEGORY_LAUNCHER, restricted to the package, so a lookup
        // for the package's launcher activity resolves to MainActivity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(MASTER_APP), launcher);
    }

    private Dialog showDialog() {
        // The SDK must be initialised before the dialog can be shown; theme 0 is the default
        // colours.
        init();
        return show(0);
    }

    /**
     * Every launch of the master app must name its package and carry the same extras: a flag that
     * it was opened from within a game, plus the game's package id and SDK key.
     */
    private static void assertLaunchesMasterApp(Intent launch) {
        assertEquals(MASTER_APP, launch.getComponent().getPackageName());
        assertTrue(launch.getBooleanExtra("MASTER_APP_OPENED_WITHIN_GAME", false));
        assertEquals(PACKAGE_ID, launch.getStringExtra("SOURCE_APPLICATION_PACKAGE_ID"));
        assertEquals(SDK_KEY, launch.getStringExtra("SOURCE_APPLICATION_SDK_KEY"));
    }

    @Test
    public void usedTrialOpensTheStoreAndStartsTheMonitor() {
        Dialog dialog = showDialog();
        // A trial period is set before the click and the master app is not installed, so the act
        // button is expected to open the store page rather than start a trial.
        SDKServiceBroker.getInstance().setTrialPeriod(TrialPeriod.getInstance());
        dialog.findViewById(R.id.act_btn).performClick();

        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + MASTER_APP), store.getData());
        // The monitor receives the game's package id and SDK key so it can pass them on when it
        // launches the master app later.
        Intent monitor = shadowOf(app).getNextStartedService();
        assertEquals(MasterAppMonitorService.class.getName(), monitor.getComponent().getClassName());
        assertEquals(PACKAGE_ID, monitor.getStringExtra(MasterAppMonitorService.SOURCE_PACKAGE_ID));
        assertEquals(SDK_KEY, monitor.getStringExtra(MasterAppMonitorService.SOURCE_SDK_KEY));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void successLinkLaunchesTheInstalledMasterApp() {
        installMasterApp();
        Dialog dialog = showDialog();
        // This first click starts the trial, which brings up the success view holding the master
        // app link clicked next.
        dialog.findViewById(R.id.act_btn).performClick();
        dialog.findViewById(R.id.success_master_app_tv).performClick();

        assertLaunchesMasterApp(shadowOf(app).getNextStartedActivity());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void monitorLaunchesTheMasterAppOnceInstalled() {
        installMasterApp();
        Intent intent = new Intent(app, MasterAppMonitorService.class)
                .putExtra(MasterAppMonitorService.SOURCE_PACKAGE_ID, PACKAGE_ID)
                .putExtra(MasterAppMonitorService.SOURCE_SDK_KEY, SDK_KEY);
        // handleIntent runs the service's work on the test thread; the app is already installed,
        // so the monitor can launch it without waiting for the clock.
        Robolectric.buildIntentService(MasterAppMonitorService.class, intent).create().handleIntent();

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertLaunchesMasterApp(launch);
        // A service starts activities outside any activity task, so the new-task flag must be set;
        // masking checks only that bit and lets other flags be present.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void monitorGivesUpWhenTheMasterAppIsNeverInstalled() throws Exception {
        // No extras are needed because no launch is expected.
        Intent intent = new Intent(app, MasterAppMonitorService.class);
        MasterAppMonitorService monitor = Robolectric.buildIntentService(MasterAppMonitorService.class, intent).create().get();
        // onHandleIntent is called through reflection on a separate thread, because the call only
        // returns once polling gives up, and that needs the clock moved from this thread.
        Method onHandleIntent = MasterAppMonitorService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // polls on a worker thread, as an IntentService does, while the clock passes the deadline
        Thread polling = new Thread(() -> {
            try {
                onHandleIntent.invoke(monitor, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // Being a daemon, a thread that never ends cannot keep the test JVM alive.
        polling.setDaemon(true);
        polling.start();
        // The pause gives the polling time to begin before the clock jumps.
        Thread.sleep(500);
        // Moving Robolectric's system clock an hour ahead is expected to carry the monitor past
        // its deadline, so it stops polling.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // The wait is capped at 10 seconds; if the thread still lives, the next assertion fails
        // instead of the test hanging.
        polling.join(10000);

        assertFalse(polling.isAlive());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
