package com.sylatia.sdk;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

/**
 * Polls once per second until a launch intent for the target package exists, for at most
 * MONITOR_TIMEOUT_MS. It then opens that package in a new task, passing on the source package id
 * and SDK key from the incoming intent.
 */
public class MasterAppMonitorService extends IntentService {

    private PowerManager.WakeLock mWakeLock;
    public static final String SOURCE_SDK_KEY = "SOURCE_SDK_KEY";
    public static final String SOURCE_PACKAGE_ID = "SOURCE_PACKAGE_ID";
    /**
     * Ten minutes, long enough to install the master app from its store page.
     */
    private static final long MONITOR_TIMEOUT_MS = 10 * 60 * 1000L;

    public MasterAppMonitorService() {
        super("MasterAppMonitorService");
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onHandleIntent(Intent workIntent) {
        if(workIntent != null) {
            // The loop is started with run(), so it runs on the service's own worker thread.
            // onHandleIntent returns once the activity has been started or the deadline has passed.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    boolean bringToForeground = false;
                    long deadline = SystemClock.elapsedRealtime() + MONITOR_TIMEOUT_MS;

                    // Without a launch intent the loop ends at the deadline, so the service
                    // finishes and releases its wake lock. An interrupt is printed and polling
                    // continues.
                    while(!bringToForeground && SystemClock.elapsedRealtime() < deadline) {
                        try {
                            Thread.sleep(1000);
                            Log.d("DEBUG", "Test...");
                            PackageManager pm = getApplicationContext().getPackageManager();
                            Intent launchIntent = pm.getLaunchIntentForPackage("com.multiscription.app");
                            if (launchIntent != null) {
                                launchIntent.putExtra("MASTER_APP_OPENED_WITHIN_GAME", true);
                                launchIntent.putExtra("SOURCE_APPLICATION_PACKAGE_ID",
                                        workIntent.getStringExtra(SOURCE_PACKAGE_ID));
                                launchIntent.putExtra("SOURCE_APPLICATION_SDK_KEY",
                                        workIntent.getStringExtra(SOURCE_SDK_KEY));
                                // Starting an activity from the application context, which is not
                                // an activity, requires FLAG_ACTIVITY_NEW_TASK.
                                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getApplicationContext().startActivity(launchIntent);
                                bringToForeground = true;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }.run();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("DEBUG", "MasterAppMonitorService onCreate() method is invoked.");

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Keeps the screen on, dimmed, for the service's lifetime. ON_AFTER_RELEASE lets it stay
        // on briefly after release.
        mWakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK     |
                        PowerManager.ON_AFTER_RELEASE, "MasterAppMonitorService:WakeLock");
        mWakeLock.acquire();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("DEBUG", "MasterAppMonitorService onDestroy() method is invoked.");

        // Released only while still held, so onDestroy does not fail when the lock was already let
        // go.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

}
