package com.sylatia.sdk.model;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the game's started activities: the game becomes visible when the first one starts and
 * invisible when the last one stops. An activity started before registration is not counted, so
 * its stop counts as the last one's.
 */
public class ApplicationVisibilityMonitor implements Application.ActivityLifecycleCallbacks {

    private int mStartedActivities = 0;

    @Override
    public void onActivityStarted(Activity activity) {
        if (mStartedActivities++ == 0) {
            SDKServiceBroker.getInstance().appVisible();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedActivities = Math.max(0, mStartedActivities - 1);
        if (mStartedActivities == 0) {
            SDKServiceBroker.getInstance().appInvisible();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
