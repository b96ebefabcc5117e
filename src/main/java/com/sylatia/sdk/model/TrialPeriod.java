/*
 * Models a single persisted trial window. init loads the stored copy, or creates one that starts
 * now and ends after the given duration, and keeps it as a static instance. hasExpired compares
 * the clock to that end time, and two negative sentinels mean no trial or a duration not yet set.
 * getTimeLeftFormatted turns the remaining time into a localized plural string in days, hours or
 * minutes.
 */
package com.sylatia.sdk.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.sylatia.common.GenericPersistenceManager;
import com.sylatia.sdk.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TrialPeriod {
    public static final long NO_GAME_TRIAL_SET = -2;
    public static final long NO_GAME_TRIAL = -1;

    public static final long ONE_SECOND_GAME_TRIAL = 1000;
    public static final long ONE_MINUTE_GAME_TRIAL = 60 * ONE_SECOND_GAME_TRIAL;
    public static final long ONE_HOUR_GAME_TRIAL = 60 * ONE_MINUTE_GAME_TRIAL;
    public static final long ONE_DAY_GAME_TRIAL = 24 * ONE_HOUR_GAME_TRIAL;
    public static final long ONE_WEEK_GAME_TRIAL = 7 * ONE_DAY_GAME_TRIAL;

    private static long ONE_MINUTE = ONE_MINUTE_GAME_TRIAL;
    private static long ONE_HOUR = ONE_HOUR_GAME_TRIAL;
    private static long ONE_DAY = ONE_DAY_GAME_TRIAL;

    private static TrialPeriod instance;

    private long startTime;
    private long endTime;

    private boolean trialActivated;

    /**
     * A stored copy that still holds this sentinel takes its duration from the next init.
     */
    private long duration = NO_GAME_TRIAL_SET;

    private TrialPeriod() {
    }

    private long getEndTime() {
        return endTime;
    }

    public boolean hasExpired() {
        if (duration == NO_GAME_TRIAL || duration == NO_GAME_TRIAL_SET) {
            return false;
        }
        // Example: with endTime one hour ago, the current time is greater, so this returns true.
        return (new Date()).getTime() > getEndTime();
    }

    private long getDifferenceMilliseconds(Date start, Date finish) {
        long duration = finish.getTime() - start.getTime();
        return TimeUnit.MILLISECONDS.convert(duration, TimeUnit.MILLISECONDS);
    }

    @NonNull
    public String getTimeLeftFormatted(Context context, boolean truncation) {
        long timeLeftMillis = 0;
        if (!isTrialActivated()) {
            // Before activation, the full configured duration is shown. After activation, the time
            // until endTime is shown, and endTime was fixed when init created the object.
            timeLeftMillis = duration;
        } else {
            timeLeftMillis = getDifferenceMilliseconds(new Date(), new Date(getEndTime()));
        }

        if (timeLeftMillis < 0) {
            //the end time may already have passed
            timeLeftMillis = 0;
        }

        // The largest whole unit wins, and truncation false rounds up by one. For example, 25
        // hours gives 1 day, or 2 days without truncation, and 59 s gives 0 minutes, or 1.
        if (timeLeftMillis / ONE_DAY != 0) {
            int numberOfDays = (int) (timeLeftMillis / ONE_DAY);
            if (!truncation) {
                numberOfDays++;
            }
            return context.getResources().getQuantityString(R.plurals.trial_period_days_left, numberOfDays, numberOfDays);
        } else if (timeLeftMillis / ONE_HOUR != 0) {
            int numberOfHours = (int) (timeLeftMillis / ONE_HOUR);
            if (!truncation) {
                numberOfHours++;
            }
            return context.getResources().getQuantityString(R.plurals.trial_period_hours_left, numberOfHours, numberOfHours);
        } else {
            int numberOfMinutes = (int) (timeLeftMillis / ONE_MINUTE);
            if (!truncation) {
                numberOfMinutes++;
            }
            return context.getResources().getQuantityString(R.plurals.trial_period_minutes_left, numberOfMinutes, numberOfMinutes);
        }

    }

    static void init(long duration) {
        // A stored copy takes precedence, so a different duration on a later init does not move an
        // existing endTime. Only a NO_GAME_TRIAL_SET duration is replaced.
        TrialPeriod tp = GenericPersistenceManager.getInstance().get(SDKServiceBroker.ENDING_TRIAL_TIME, TrialPeriod.class);
        if (tp == null) {
            tp = new TrialPeriod();
            tp.startTime = new Date().getTime();
            tp.endTime = tp.startTime + duration;
            tp.duration = duration;

        } else if (tp.duration == NO_GAME_TRIAL_SET) {
            tp.duration = duration;
        }
        instance = tp;
    }

    public static TrialPeriod getInstance() {
        return instance;
    }

    public boolean isTrialActivated() {
        return trialActivated;
    }

    void setTrialActivated(boolean trialActivated) {
        this.trialActivated = trialActivated;
    }


}
