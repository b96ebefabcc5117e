/*
 * Static entry point through which a host app starts the SDK, queries subscription and trial
 * state, and shows a purchase dialog. Most queries are forwarded to the shared SDKServiceBroker
 * instance, while startup and dialog building are posted to the main thread through one handler.
 * init stores the plugin callback, initializes the broker, fetches the app status, and starts a
 * tick that calls the callback's pluginStateChanged once per second. A single static field holds
 * the dialog, so each new request replaces it and dismiss can close it.
 */
package com.sylatia.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.sylatia.common.Callback;
import com.sylatia.common.Environment;
import com.sylatia.sdk.model.SDKServiceBroker;
import com.sylatia.sdk.presentation.PurchaseDialog;

public class Sylatia {

    /**
     * Intervals in milliseconds, e.g. 86400000 = 24 × 60 × 60 × 1000 for one day; the monthly
     * value is 30 days, 2592000000, which exceeds the int range and so needs the L suffix.
     */
    public static final long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_DAY = 86400000;
    public static final long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_3_DAYS = 259200000;
    public static final long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_WEEK = 604800000;
    public static final long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_MONTH = 2592000000L;

    /**
     * Trial lengths, also in milliseconds, for init's gameTrialDuration; NO_GAME_TRIAL is the only
     * negative value among them.
     */
    public static final long ONE_WEEK_GAME_TRIAL = 604800000;
    public static final long ONE_DAY_GAME_TRIAL = 86400000;
    public static final long ONE_HOUR_GAME_TRIAL = 3600000;
    public static final long ONE_MINUTE_GAME_TRIAL = 60000;
    public static final long ONE_SECOND_GAME_TRIAL = 1000;
    public static final long NO_GAME_TRIAL = -1;

    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread the caller is
     * on.
     */
    private static Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static final String PRODUCTION = "PRODUCTION";
    public static final String TEST = "TEST";

    private static PurchaseDialog sDialog;
    private static PluginCallback sPluginCallback;

    public enum ThemeColor {
        GOLD, PINK, GREEN, BLUE
    }

    public static void init(
            final Application app,
            final Context context,
            final long gameTrialDuration,
            final long benefitNotificationFrequency,
            final String appVersion,
            final String sdkKey,
            final String packageId,
            final PluginCallback callback) {

        // Stored before anything is posted, because the tick loop started below reads this field.
        sPluginCallback = callback;

        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                SDKServiceBroker.getInstance().init(
                        app,
                        context,
                        gameTrialDuration,
                        benefitNotificationFrequency,
                        appVersion,
                        sdkKey,
                        packageId
                );

                // pluginReady fires on both success and failure, so the host is told the SDK is
                // ready even when the status fetch fails; only success also calls appVisible.
                SDKServiceBroker.getInstance().fetchAppStatus(new Callback() {
                    @Override
                    public void success(Object result) {
                        SDKServiceBroker.getInstance().appVisible();
                        callback.pluginReady();
                    }

                    @Override
                    public void failure(String errorMessage) {
                        callback.pluginReady();
                    }
                });
            }
        });

        // Runs on the caller's thread after the post, so the first tick fires about one second
        // later on the main thread; each call to init starts one more chain.
        makeCallbackTick();
    }

    /**
     * Re-posts itself after every run, giving one pluginStateChanged call per second; the chain
     * has no stop condition.
     */
    private static void makeCallbackTick() {
        sMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sPluginCallback.pluginStateChanged();
                makeCallbackTick();
            }
        }, 1000);
    }

    public static void setEnvironment(@NonNull String environmentName) {
        // valueOf needs the exact constant name and throws IllegalArgumentException for any other
        // string.
        Environment env = Environment.valueOf(environmentName);
        SDKServiceBroker.getInstance().useEnvironment(env);
    }

    public static boolean hasActiveSubscription() {
        return SDKServiceBroker.getInstance().hasActiveSubscription();
    }

    public static boolean isInGameTrial() {
        return SDKServiceBroker.getInstance().getTrialPeriod().isTrialActivated() &&
                !SDKServiceBroker.getInstance().getTrialPeriod().hasExpired();
    }

    /**
     * Checks only expiry, not whether a trial was activated, unlike isInGameTrial.
     */
    public static boolean isInGameTrialExpired() {
        return SDKServiceBroker.getInstance().getTrialPeriod().hasExpired();
    }

    public static boolean inGameTrialAllowed() {
        return SDKServiceBroker.getInstance().inGameTrialAllowed();
    }

    public static void showPurchaseDialog(
            final Context ctx, final String appName, final String packageId, final String sdkKey, final int themeColorIndex) {
        // The active check runs on the calling thread before posting; when the project is inactive
        // nothing is shown and the call returns silently.
        if(!SDKServiceBroker.getInstance().isProjectActive()) return;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                ThemeColor themeColor;
                // Indexes 1, 2 and 3 pick PINK, GREEN and BLUE; 0 and any other value, negatives
                // included, fall back to GOLD.
                switch(themeColorIndex) {
                    case 1:
                        themeColor = ThemeColor.PINK;
                        break;
                    case 2:
                        themeColor = ThemeColor.GREEN;
                        break;
                    case 3:
                        themeColor = ThemeColor.BLUE;
                        break;
                    default:
                        themeColor = ThemeColor.GOLD;
                        break;
                }
                if (sDialog == null) {
                    sDialog = new PurchaseDialog(ctx, appName, packageId, sdkKey, themeColor);
                }
                // A showing dialog is dismissed first, and the finally block then builds a new
                // dialog from this call's arguments, so show always displays this call's content
                // even when dismiss throws.
                try {
                    if (sDialog.isShowing()) {
                        sDialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                    // the old dialog's window is already detached; a fresh dialog replaces it
                } finally {
                    sDialog = new PurchaseDialog(ctx, appName, packageId, sdkKey, themeColor);
                }
                sDialog.show();
            }
        });
    }

    public static void showPurchaseDialog(
            final Context ctx, final String appName, final String packageId, final String sdkKey, final ThemeColor themeColor) {
        if(!SDKServiceBroker.getInstance().isProjectActive()) return;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sDialog == null) {
                    sDialog = new PurchaseDialog(ctx, appName, packageId, sdkKey, themeColor);
                }
                // Same replacement order as the index overload: dismiss any showing dialog, then
                // always rebuild it with this theme before show.
                try {
                    if (sDialog.isShowing()) {
                        sDialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                    // the old dialog's window is already detached; a fresh dialog replaces it
                } finally {
                    sDialog = new PurchaseDialog(ctx, appName, packageId, sdkKey, themeColor);
                }
                sDialog.show();
            }
        });
    }

    public static void showPurchaseDialog(
            final Context ctx, final int appName, final String packageId, final String sdkKey, final int themeColorIndex) {
        // The string resource is resolved on the caller's thread, so an unknown ID throws before
        // the project-active check runs.
        String appNameString = ctx.getString(appName);
        showPurchaseDialog(ctx, appNameString, packageId, sdkKey, themeColorIndex);
    }

    public static void showPurchaseDialog(
            final Context ctx, final int appName, final String packageId, final String sdkKey, final ThemeColor themeColor) {
        String appNameString = ctx.getString(appName);
        showPurchaseDialog(ctx, appNameString, packageId, sdkKey, themeColor);
    }

    /**
     * Runs directly on the caller's thread without posting; does nothing if no dialog was made or
     * it is already hidden.
     */
    public static void dismiss() {
        if(sDialog != null && sDialog.isShowing()) {
            sDialog.dismiss();
        }
    }

}
