package com.sylatia.common.pinpoint;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An event's numeric values; duration is in milliseconds.
 */
public class Metrics {

    @SerializedName("duration")
    @Expose
    private long duration;

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
